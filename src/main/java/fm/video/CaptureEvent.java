package fm.video;

/**
 * Receives video capture events.
 */
public interface CaptureEvent {
	/**
	 * Raised when a buffer has been captured by the video provider.
	 */
	void onBufferCaptured(Buffer buffer);
}
