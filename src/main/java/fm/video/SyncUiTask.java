package fm.video;

/**
 * Runs a method, keeps its exception, and with requiresSync wakes the caller waiting on the lock.
 */
class SyncUiTask extends UiTask {
	private final Runnable method;
	private final boolean requiresSync;
	private final Object completingLock;

	SyncUiTask(Runnable method, boolean requiresSync, Object completingLock) {
		this.method = method;
		this.requiresSync = requiresSync;
		this.completingLock = completingLock;
	}

	@Override
	public void run() {
		try {
			method.run();
		} catch (Exception ex) {
			exception = ex;
		}
		if (requiresSync) {
			synchronized (completingLock) {
				completingLock.notify();
			}
		}
	}
}
