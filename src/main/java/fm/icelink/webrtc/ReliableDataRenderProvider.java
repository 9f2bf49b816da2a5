package fm.icelink.webrtc;

/**
 * Represents a source for rendering reliable data.
 */
abstract class ReliableDataRenderProvider extends RenderProvider {
	private boolean __initialized = false;
	private boolean __destroyed = false;
	private Object __initializedLock = new Object();
	private Object __destroyedLock = new Object();

	/**
	 * Gets whether the provider is initialized.
	 */
	public boolean getIsInitialized() {
		synchronized (__initializedLock) {
			return this.__initialized;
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

	protected ReliableDataRenderProvider() {
	}

	/**
	 * Initializes the provider.
	 */
	public abstract void initialize(ReliableDataRenderInitializeArgs args);

	/**
	 * Render the supplied buffer.
	 */
	public abstract void render(ReliableDataBuffer buffer);

	/**
	 * Destroys the provider.
	 */
	public abstract void destroy();

	boolean initializeInternal(ReliableDataRenderInitializeArgs args) {
		boolean doInitialize = true;

		// synchronize initialize.
		synchronized (__initializedLock) {
			if (this.__initialized) {
				doInitialize = false;
			}
			else {
				// The flag is set before initialize runs, so a throwing initialize is still never
				// retried. Concurrent callers wait on the lock.
				this.__initialized = true;
				initialize(args);
			}
		}

		return doInitialize;
	}

	boolean destroyInternal() {
		boolean doDestroy = true;

		// synchronize destroy.
		synchronized (__destroyedLock) {
			// Later calls return false and do not call destroy again.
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
