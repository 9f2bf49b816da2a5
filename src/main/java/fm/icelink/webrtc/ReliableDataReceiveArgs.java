package fm.icelink.webrtc;

import fm.icelink.BaseLinkArgs;

/**
 * Provides data for a receive event.
 */
public class ReliableDataReceiveArgs extends BaseLinkArgs {
	private ReliableDataChannel _channel;

	/**
	 * Gets the relevant channel.
	 */
	public ReliableDataChannel getChannel() {
		return _channel;
	}

	void setChannel(ReliableDataChannel value) {
		_channel = value;
	}

	private String _data;

	/**
	 * Gets the data.
	 */
	public String getData() {
		return _data;
	}

	void setData(String value) {
		_data = value;
	}

	public ReliableDataReceiveArgs() {
	}

	/**
	 * Serializes the ReliableDataReceiveArgs into JSON.
	 */
	public String toJson() {
		// This delegates to the static form, so both produce the same JSON.
		return ReliableDataReceiveArgs.toJson(this);
	}

	/**
	 * Constructs a ReliableDataReceiveArgs from JSON.
	 * @param json The JSON.
	 */
	public static ReliableDataReceiveArgs fromJson(String json) {
		return Serializer.deserializeReliableDataReceiveArgs(json);
	}

	/**
	 * Serializes a ReliableDataReceiveArgs into JSON.
	 * @param reliableDataReceiveArgs The ReliableDataReceiveArgs.
	 */
	public static String toJson(ReliableDataReceiveArgs reliableDataReceiveArgs) {
		return Serializer.serializeReliableDataReceiveArgs(reliableDataReceiveArgs);
	}
}
