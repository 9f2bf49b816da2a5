package fm.video;

import android.graphics.Rect;

/**
 * How a frame fills a view: Contain fits all of it, Cover fills the view and crops, Stretch fills
 * the view and distorts.
 */
public enum Scale {
	Contain, Cover, Stretch;

	/**
	 * The frame's place in the container, centred; with Cover it reaches past the edges.
	 */
	public static Rect getScaledFrame(Scale scale, int containerWidth, int containerHeight, int frameWidth, int frameHeight) {
		if (scale == Stretch) {
			return new Rect(0, 0, containerWidth, containerHeight);
		}
		float fit = (float)containerWidth / frameWidth, fitHeight = (float)containerHeight / frameHeight;
		fit = scale == Contain ? Math.min(fit, fitHeight) : Math.max(fit, fitHeight);
		int width = Math.round(frameWidth * fit), height = Math.round(frameHeight * fit);
		int left = (containerWidth - width) / 2, top = (containerHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}
