package fm.video;

/**
 * A task for the UI thread that keeps the exception it ended with.
 */
abstract class UiTask implements Runnable {
	protected Exception exception;

	public Exception getException() {
		return exception;
	}
}
