package fm.video;

import android.view.View;

/**
 * Takes up the display rotation when the camera view is attached to a window.
 */
class ViewAttachListener implements View.OnAttachStateChangeListener {
	private final AndroidCapturer capturer;

	ViewAttachListener(AndroidCapturer capturer) {
		this.capturer = capturer;
	}

	@Override
	public void onViewAttachedToWindow(View view) {
		capturer.setRotation(capturer.display);
	}

	@Override
	public void onViewDetachedFromWindow(View view) {
		// Nothing to follow while detached.
	}
}
