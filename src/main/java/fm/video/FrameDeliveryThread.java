/*
 * Waits on the capturer's frameLock for preview frames and raises each one through the
 * CaptureEvent. Each frame is wrapped in a single-plane Buffer with the capture width, height and
 * current rotation. On each wake-up the thread takes whatever pendingFrame holds and clears it.
 * The loop ends once capturing is false, and its last act sets captureStopped so that
 * stopCaptureThread can return.
 */
package fm.video;

import android.os.Process;
import android.util.Log;

import java.util.Arrays;

class FrameDeliveryThread extends Thread {
	final AndroidCapturer capturer;
	final int width;
	final int height;
	final CaptureEvent event;
	FrameDeliveryThread(AndroidCapturer capturer, int width, int height, CaptureEvent event) {
		this.capturer = capturer;
		this.width = width;
		this.height = height;
		this.event = event;
	}

	@Override
	public void run() {
		// Increase thread priority.
		if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_MORE_FAVORABLE) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
		}
		
		byte[] data = null;

		while (capturer.capturing) {
			
			if (data != null) {
				try {
					Plane yPlane = new Plane();
					yPlane.setData(data);
					yPlane.setLength(data.length);
					// A stride equal to the width matches the NV21 luma rows, which have no
					// padding.
					yPlane.setStride(width);
	
					Buffer buffer = new Buffer();
					buffer.setWidth(width);
					buffer.setHeight(height);
					buffer.setPlanes(new Plane[] { yPlane });
					
					// Apply the preview mute state to the preview control.
					if (capturer.getIsPreviewMuted()) {
						capturer.preview.setMuted(true);
					} else {
						capturer.preview.setMuted(false);
					}
					
					if (capturer.getIsMuted()) {
						// Simplest method: set all pixels to black, which requires zero chrominance planes.
						int half = data.length * 2 / 3;
						int other = data.length - half;
						Arrays.fill(data, 0, half, (byte) 0);
						Arrays.fill(data, half, half + other, (byte) 128);
					}
					
					buffer.setRotate(capturer.rotation);
					
					event.onBufferCaptured(buffer);
				} catch(Exception ex) {
					Log.e("fm.android.video", "Could not raise frame.", ex);
				}
			}

			synchronized (capturer.frameLock) {
    				// A frame that arrived during the last delivery is taken without waiting.
    				if (capturer.pendingFrame == null) {
	    				try {
	        				capturer.frameLock.wait();
	        			} catch (Exception ex) { }
				}
    				
    				data = capturer.pendingFrame;
    				
    				capturer.pendingFrame = null;
    			}
		}

		capturer.captureStopped = true;
	}
}
