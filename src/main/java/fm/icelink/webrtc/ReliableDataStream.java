package fm.icelink.webrtc;

import fm.SingleAction;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * Represents a data stream.
 */
class ReliableDataStream extends BaseWebRTCStream {
	private ReliableDataChannel[] _channels;

	/**
	 * Gets the channels.
	 */
	public ReliableDataChannel[] getChannels() {
		return _channels;
	}

	/**
	 * Represents a data stream.
	 */
	public ReliableDataStream(ReliableDataChannel[] channels) {
		super(StreamType.Application, StreamProtocol.Sctp, new StreamFormat[] {}, true);

		try {
			if (channels == null) {
				// A checked exception is raised here and leaves through sneakyThrow, so the
				// constructor needs no throws clause.
				throw new Exception("Channel descriptions cannot be null.");
			}

			// The channel count is 65536, which is 2^16. The message size is 2147483648, which is
			// 2^31, one past Integer.MAX_VALUE, so it needs a long literal.
			super.setSctpChannelCount(65536);
			super.setSctpMaxMessageSize((long)2147483648l);
			super.setSctpPort(5000);
			super.setSctpProtocol("webrtc-datachannel");

			setChannels(channels);

			// Exceptions thrown by the link handlers are dropped here, so they never reach the
			// caller that raised the event.
			super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
				@Override
				public void invoke(StreamLinkInitArgs container) {
					try {
						onStreamLinkInit(container);
					} catch (Exception ex) {
					}
				}
			});
			super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
				@Override
				public void invoke(StreamLinkUpArgs container) {
					try {
						onStreamLinkUp(container);
					} catch (Exception ex) {
					}
				}
			});
			super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
				@Override
				public void invoke(StreamLinkDownArgs container) {
					try {
						onStreamLinkDown(container);
					} catch (Exception ex) {
					}
				}
			});
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Represents a data stream.
	 */
	public ReliableDataStream(ReliableDataChannel channel) {
		// A null channel becomes a one-element array holding null, which passes the null check
		// above.
		this(new ReliableDataChannel[] { channel });
	}

	private void setChannels(ReliableDataChannel[] value) {
		_channels = value;
	}

	final void onStreamLinkInit(StreamLinkInitArgs args) {
	}

	final void onStreamLinkUp(StreamLinkUpArgs args) {
	}

	final void onStreamLinkDown(StreamLinkDownArgs args) {
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
