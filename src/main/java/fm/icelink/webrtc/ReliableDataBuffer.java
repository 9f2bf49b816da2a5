package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Represents a sequence of data input or output across the stream.
 */
class ReliableDataBuffer extends Dynamic {
	private int _channelIndex;

	/**
	 * Gets the channel index for this buffer.
	 */
	public int getChannelIndex() {
		return _channelIndex;
	}

	/**
	 * The array is kept by reference. Changes made to it by the caller after construction show
	 * through getPayload.
	 */
	private byte[] _payload;

	/**
	 * Gets the payload of the buffer.
	 */
	public byte[] getPayload() {
		return _payload;
	}

	private long _payloadType;

	/**
	 * Gets the payload type for the buffer.
	 */
	public long getPayloadType() {
		return _payloadType;
	}

	private boolean _unordered;

	/**
	 * Gets a value indicating whether the buffer is unordered.
	 */
	public boolean getUnordered() {
		return _unordered;
	}

	/**
	 * Represents a sequence of data input or output across the stream.
	 * @param channelIndex The channel index.
	 * @param payload The payload.
	 * @param payloadType The payload type.
	 * @param unordered Whether the data is unordered.
	 */
	public ReliableDataBuffer(int channelIndex, byte[] payload, long payloadType, boolean unordered) {
		// The setters are used here so a subclass sees the same assignment path as later updates.
		setChannelIndex(channelIndex);
		setPayload(payload);
		setPayloadType(payloadType);
		setUnordered(unordered);
	}

	/**
	 * Sets the channel index for this buffer.
	 */
	public void setChannelIndex(int value) {
		_channelIndex = value;
	}

	/**
	 * Sets the payload of the buffer.
	 */
	public void setPayload(byte[] value) {
		_payload = value;
	}

	/**
	 * Sets the payload type for the buffer.
	 */
	public void setPayloadType(long value) {
		_payloadType = value;
	}

	/**
	 * Sets a value indicating whether the buffer is unordered.
	 */
	public void setUnordered(boolean value) {
		_unordered = value;
	}
}
