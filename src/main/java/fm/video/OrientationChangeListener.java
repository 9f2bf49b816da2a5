package fm.video;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the frame rotation in step with the display as the device turns.
 */
class OrientationChangeListener extends OrientationEventListener {
	private final AndroidCapturer capturer;

	OrientationChangeListener(AndroidCapturer capturer, Context context, int rate) {
		super(context, rate);
		this.capturer = capturer;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		capturer.setRotation(capturer.display);
	}
}
