/*
 * Binds an array of ReliableDataChannel objects to an SCTP application stream and moves UTF-8 text
 * between them and each connected link. The constructor gives every non-null channel a back
 * reference and its array index, then registers link init, up and down handlers. On link up, a
 * capture provider routes incoming buffers to the channel at the buffer's channel index, and a
 * render provider is stored per link for outgoing sends. On link down both are stopped or
 * destroyed and removed, so send works only between up and down for that link.
 */
package fm.icelink.webrtc;

import fm.DoubleAction;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Represents a data stream.
 */
public class ReliableDataStream extends BaseWebRTCStream {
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
				// This checked exception is caught below and rethrown unchecked through
				// sneakyThrow, so the constructor needs no throws clause.
				throw new Exception("Channel descriptions cannot be null.");
			}

			super.setSctpChannelCount(65536);
			// This is 2^31, one past the int maximum, hence the long literal.
			super.setSctpMaxMessageSize(2147483648L);
			super.setSctpPort(5000);
			super.setSctpProtocol("webrtc-datachannel");

			// Must run before any link comes up, since the up handler reads _channels.
			setChannels(channels);

			// An exception from a handler is caught and dropped inside each of these listeners, so
			// it never reaches whatever raises the event.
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
		// The single channel gets index 0.
		this(new ReliableDataChannel[] { channel });
	}

	private void setChannels(ReliableDataChannel[] value) {
		_channels = value;
		// Each channel's index is its array position, and null entries are skipped but keep their
		// slot; for example {a, null, b} gives a index 0 and b index 2.
		for (int i = 0; i < value.length; i++) {
			if (value[i] != null) {
				value[i]._stream = this;
				value[i]._index = i;
			}
		}
	}

	/**
	 * The render provider that sends on each link that is up.
	 */
	private final HashMap<Link, RemoteReliableDataRenderProvider> _renderProviders = new HashMap<Link, RemoteReliableDataRenderProvider>();

	final void onStreamLinkInit(StreamLinkInitArgs args) {
	}

	/**
	 * Messages received on the link reach the channel of their index as text; a render provider
	 * sends what the channels send.
	 */
	final void onStreamLinkUp(final StreamLinkUpArgs args) {
		RemoteReliableDataCaptureProvider captureProvider = new RemoteReliableDataCaptureProvider(args.getLink(), args.getStreamIndex());
		captureProvider.addOnFrame(new DoubleAction<Object, ReliableDataBuffer>() {
			@Override
			public void invoke(Object provider, ReliableDataBuffer buffer) {
				// Buffers whose index is past the array or lands on a null slot are dropped; with
				// 2 channels, index 5 is ignored.
				if (buffer.getChannelIndex() < _channels.length && _channels[buffer.getChannelIndex()] != null) {
					_channels[buffer.getChannelIndex()].raiseOnReceive(args.getLink(), new String(buffer.getPayload(), StandardCharsets.UTF_8));
				}
			}
		});
		// The internal calls set the initialized and running flags first, so repeating them does
		// nothing.
		captureProvider.initializeInternal(new ReliableDataCaptureInitializeArgs());
		captureProvider.startInternal();
		// Keyed by link and stream index so onStreamLinkDown can find and clear this provider.
		LinkExtensions.set(args.getLink(), "reliabledatacapture", args.getStreamIndex(), captureProvider);
		RemoteReliableDataRenderProvider renderProvider = new RemoteReliableDataRenderProvider(args.getConference(), args.getLink(), this);
		ReliableDataRenderInitializeArgs renderArgs = new ReliableDataRenderInitializeArgs();
		renderArgs.setChannels(_channels);
		renderProvider.initializeInternal(renderArgs);
		// The map is locked here, in onStreamLinkDown and in send.
		synchronized (_renderProviders) {
			_renderProviders.put(args.getLink(), renderProvider);
		}
	}

	final void onStreamLinkDown(StreamLinkDownArgs args) {
		RemoteReliableDataCaptureProvider captureProvider = (RemoteReliableDataCaptureProvider)LinkExtensions.get(args.getLink(), "reliabledatacapture", args.getStreamIndex());
		if (captureProvider != null) {
			// Stop comes before destroy, and the entry is set to null so a second link-down finds
			// nothing.
			captureProvider.stopInternal();
			captureProvider.destroyInternal();
			LinkExtensions.set(args.getLink(), "reliabledatacapture", args.getStreamIndex(), null);
		}
		RemoteReliableDataRenderProvider renderProvider;
		synchronized (_renderProviders) {
			// After removal, send on this link throws IllegalStateException.
			renderProvider = _renderProviders.remove(args.getLink());
		}
		if (renderProvider != null) {
			renderProvider.destroyInternal();
		}
	}

	/**
	 * Sends text on the channel of that index to the peer of a link that is up (PPID 51, UTF-8).
	 */
	void send(Link link, int channelIndex, String data) {
		RemoteReliableDataRenderProvider renderProvider;
		synchronized (_renderProviders) {
			renderProvider = _renderProviders.get(link);
		}
		if (renderProvider == null) {
			throw new IllegalStateException("The stream is not up on this link.");
		}
		// The payload is marked ordered, and render is called outside the map lock.
		renderProvider.render(new ReliableDataBuffer(channelIndex, data.getBytes(StandardCharsets.UTF_8), 51, false));
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so the cast never fails and any Throwable is thrown unchanged; the method
		// never returns normally.
		throw (T) thrown;
	}
}
