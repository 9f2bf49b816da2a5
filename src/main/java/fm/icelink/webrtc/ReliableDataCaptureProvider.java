package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Represents a source for capturing reliable data.
 */
abstract class ReliableDataCaptureProvider extends CaptureProvider {
	private boolean __initialized = false;
	private boolean __running = false;
	private boolean __destroyed = false;
	private Object __initializedLock = new Object();
	private Object __runningLock = new Object();
	/**
	 * Destroy has its own lock and flag, so destroying does not clear the running flag.
	 */
	private Object __destroyedLock = new Object();

	private DoubleAction _onFrame;

	protected ReliableDataCaptureProvider() {
	}

	/**
	 * Gets the label.
	 */
	public abstract String getLabel();

	/**
	 * Gets whether the provider is initialized.
	 */
	public boolean getIsInitialized() {
		synchronized (__initializedLock) {
			return this.__initialized;
		}
	}

	/**
	 * Gets whether the provider is running.
	 */
	public boolean getIsRunning() {
		synchronized (__runningLock) {
			return this.__running;
		}
	}

	/**
	 * Gets whether the provider is destroyed.
	 */
	public boolean getIsDestroyed() {
		synchronized (__destroyedLock) {
			return this.__destroyed;
		}
	}

	/**
	 * Add a new OnFrame event listener.
	 */
	public void addOnFrame(DoubleAction value) {
		_onFrame = Delegate.combine(_onFrame, value);
	}

	/**
	 * Remove an existing OnFrame event listener.
	 */
	public void removeOnFrame(DoubleAction value) {
		_onFrame = Delegate.remove(_onFrame, value);
	}

	/**
	 * Raises the OnFrame event.
	 */
	protected void raiseFrame(ReliableDataBuffer buffer) {
		// The listener is copied to a local first, so a removal between the null check and the
		// call cannot make it null.
		DoubleAction onFrame = _onFrame;
		if (onFrame != null) {
			onFrame.invoke(this, buffer);
		}
	}

	/**
	 * Initializes the provider.
	 */
	public abstract void initialize(ReliableDataCaptureInitializeArgs args);

	/**
	 * Starts the provider.
	 */
	public abstract void start();

	/**
	 * Stops the provider.
	 */
	public abstract void stop();

	/**
	 * Destroys the provider.
	 */
	public abstract void destroy();

	/**
	 * The flag is set before initialize runs, so if initialize throws, later calls still return
	 * false. Because the abstract call runs inside the lock, concurrent callers wait for it to
	 * finish.
	 */
	boolean initializeInternal(ReliableDataCaptureInitializeArgs args) {
		boolean doInitialize = true;

		// synchronize initialize.
		synchronized (__initializedLock) {
			if (this.__initialized) {
				doInitialize = false;
			}
			else {
				this.__initialized = true;
				initialize(args);
			}
		}

		return doInitialize;
	}

	boolean startInternal() {
		boolean doStart = true;

		// synchronize start.
		synchronized (__runningLock) {
			if (this.__running) {
				doStart = false;
			}
			else {
				this.__running = true;
				start();
			}
		}

		return doStart;
	}

	/**
	 * This returns true only when the provider was running. Start and stop share one lock, so they
	 * cannot interleave.
	 */
	boolean stopInternal() {
		boolean doStop = false;

		// synchronize stop.
		synchronized (__runningLock) {
			if (this.__running) {
				doStop = true;
				this.__running = false;
				stop();
			}
		}

		return doStop;
	}

	/**
	 * This returns false on every call after the first, without calling destroy again.
	 */
	boolean destroyInternal() {
		boolean doDestroy = true;

		// synchronize destroy.
		synchronized (__destroyedLock) {
			if (this.__destroyed) {
				doDestroy = false;
			}
			else {
				this.__destroyed = true;
				destroy();
			}
		}

		return doDestroy;
	}
}
