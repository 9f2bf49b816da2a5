package fm.icelink.webrtc;

import fm.AsyncException;
import fm.Delegate;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.UnhandledExceptionArgs;

/**
 * Represents a reliable data channel.
 */
public class ReliableDataChannel {
	private String _label;

	/**
	 * Gets the label associated with the reliable data channel.
	 */
	public String getLabel() {
		return _label;
	}

	private SingleAction _onReceive;

	/**
	 * Gets the handler that receives messages sent on the reliable data channel.
	 */
	public SingleAction getOnReceive() {
		return _onReceive;
	}

	/**
	 * Sets the handler that receives messages sent on the reliable data channel.
	 */
	public void setOnReceive(SingleAction value) {
		_onReceive = value;
	}

	/**
	 * Represents a reliable data channel.
	 * @param label The label.
	 */
	public ReliableDataChannel(String label) {
		setLabel(label);
	}

	/**
	 * Sets the label associated with the reliable data channel.
	 */
	public void setLabel(String value) {
		_label = value;
	}

	/**
	 * The handler receives the exception. Setting Handled on its args stops the default async
	 * rethrow.
	 */
	private SingleAction _onUnhandledException;

	/**
	 * Adds an event handler to programmatically handle any unhandled exceptions that occur while
	 * processing received data. If the exception is handled, set the Handled property to true to prevent it from being
	 * re-thrown.
	 */
	public void addOnUnhandledException(SingleAction value) {
		_onUnhandledException = Delegate.combine(_onUnhandledException, value);
	}

	/**
	 * Removes an event handler to programmatically handle any unhandled exceptions that occur while
	 * processing received data. If the exception is handled, set the Handled property to true to prevent it from being
	 * re-thrown.
	 */
	public void removeOnUnhandledException(SingleAction value) {
		_onUnhandledException = Delegate.remove(_onUnhandledException, value);
	}

	/**
	 * Raises the OnUnhandledException event.
	 */
	private boolean raiseUnhandledException(Exception rawException) {
		// This returns true only when a handler ran and set Handled. With no handler, it returns
		// false.
		boolean throwException = false;
		SingleAction onUnhandledException = _onUnhandledException;
		if (onUnhandledException != null) {
			UnhandledExceptionArgs args = new UnhandledExceptionArgs();
			args.setException(rawException);

			try {
				onUnhandledException.invoke(args);
			}
			catch (Exception ex) {
				// A failure inside the handler is reported on its own. Handled is still read
				// afterwards.
				AsyncException.asyncThrow(ex, "ReliableDataChannel -> OnUnhandledException");
			}

			throwException = args.getHandled();
		}
		return throwException;
	}

	/**
	 * Set by the stream the channel is on, with the channel's index there.
	 */
	ReliableDataStream _stream;
	int _index;

	/**
	 * Sends text to the peer of a link on which the channel's stream is up.
	 */
	public void sendData(Link link, String data) {
		_stream.send(link, _index, data);
	}

	void raiseOnReceive(Link link, String data) {
		// The handler is read once, so a concurrent setOnReceive cannot change it mid-call. With
		// no handler, the data is dropped.
		SingleAction onReceive = getOnReceive();
		if (onReceive != null) {
			
			try {
				// The args are built inside the try, so a null link also ends up in the
				// unhandled-exception path.
				ReliableDataReceiveArgs receiveArgs = new ReliableDataReceiveArgs();
				receiveArgs.setLink(link);
				receiveArgs.setConference(link.getConference());
				receiveArgs.setChannel(this);
				receiveArgs.setData(data);
				receiveArgs.setDynamicProperties(link.getDynamicProperties());

				onReceive.invoke(receiveArgs);
			}
			catch (Exception ex) {
				boolean throwException = raiseUnhandledException(ex);
				// An exception is rethrown asynchronously unless a handler marked it handled.
				if (!throwException) {
					AsyncException.asyncThrow(ex, "ReliableDataChannel -> OnReceive");
				}
			}
		}
	}

	/**
	 * Constructs a ReliableDataChannel from JSON.
	 * @param json The JSON.
	 */
	public static ReliableDataChannel fromJson(String json) {
		// All JSON forms go through Serializer, so the field layout is defined there.
		return Serializer.deserializeReliableDataChannel(json);
	}

	/**
	 * Constructs multiple ReliableDataChannel instances from JSON.
	 * @param json The JSON.
	 */
	public static ReliableDataChannel[] fromJsonMultiple(String json) {
		return Serializer.deserializeReliableDataChannelArray(json);
	}

	/**
	 * Serializes the ReliableDataChannel into JSON.
	 * @param reliableDataChannel The ReliableDataChannel.
	 */
	public static String toJson(ReliableDataChannel reliableDataChannel) {
		return Serializer.serializeReliableDataChannel(reliableDataChannel);
	}

	/**
	 * Serializes multiple ReliableDataChannel instances into JSON.
	 * @param reliableDataChannels The ReliableDataChannel array.
	 */
	public static String toJsonMultiple(ReliableDataChannel[] reliableDataChannels) {
		return Serializer.serializeReliableDataChannelArray(reliableDataChannels);
	}

	/**
	 * Serializes the ReliableDataChannel into JSON.
	 */
	public String toJson() {
		return ReliableDataChannel.toJson(this);
	}
}
