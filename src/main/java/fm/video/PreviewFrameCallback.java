/*
 * Throttles camera preview frames: a frame arriving within capturer.frameInterval of the last one
 * taken is dropped, and otherwise it becomes capturer.pendingFrame and the thread waiting on
 * frameLock is woken.
 */
package fm.video;

import android.hardware.Camera;
import android.os.SystemClock;

/**
 * Hands preview frames to the delivery thread, at most one each frame interval.
 */
class PreviewFrameCallback implements Camera.PreviewCallback {
	private final AndroidCapturer capturer;

	PreviewFrameCallback(AndroidCapturer capturer) {
		this.capturer = capturer;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long now = SystemClock.elapsedRealtime();
		// A negative lastTimestamp lets the first frame through unchecked.
		if (capturer.lastTimestamp >= 0 && now - capturer.lastTimestamp < capturer.frameInterval) {
			return;
		}
		capturer.lastTimestamp = now;
		synchronized (capturer.frameLock) {
			capturer.pendingFrame = data;
			capturer.frameLock.notify();
		}
	}
}
