/*
 * Callback invoked with each chunk the capture loop reads.
 */
package fm.audio;

public interface CaptureEvent {
	public void onBufferCaptured(Buffer buffer);
}
