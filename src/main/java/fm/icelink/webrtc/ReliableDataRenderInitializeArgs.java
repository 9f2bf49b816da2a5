package fm.icelink.webrtc;

/**
 * Provides data to initialize reliable data rendering.
 */
class ReliableDataRenderInitializeArgs {
	/**
	 * This is stored by reference and may be null if it is never set.
	 */
	private ReliableDataChannel[] _channels;

	/**
	 * Gets the channels.
	 */
	public ReliableDataChannel[] getChannels() {
		return _channels;
	}

	public ReliableDataRenderInitializeArgs() {
	}

	/**
	 * Sets the channels.
	 */
	public void setChannels(ReliableDataChannel[] value) {
		_channels = value;
	}
}
