package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Controls video WebRTC stream negotiation and connectivity.
 */
public class VideoStream extends BaseWebRTCStream
{
	/**
	 * Only the registrations that are already present when a VideoStream is constructed end up in
	 * its offered formats.
	 */
	private static String __jpegEncodingName = "JPEG";
	private static String __redEncodingName = "red";
	private static String __ulpFecEncodingName = "ulpfec";
	private static int __jpegPayloadType = 26;
	/**
	 * Maps registration.getKey() to its registration. Each registration also sits in exactly one
	 * of the two lists below, chosen by its preferred flag.
	 */
	private static HashMap _registrationsHash = new HashMap();
	private static ArrayList _registrationsList = new ArrayList();
	private static ArrayList _preferredRegistrationsList = new ArrayList();
	/**
	 * Guards the hash and both lists together, so readers never see a registration in the hash but
	 * not yet in a list.
	 */
	private static Object _registrationsLock = new Object();

	/**
	 * RED and ULPFEC are always registered, at 90000 Hz, as non-preferred and with static payload
	 * type -1. JPEG is registered only when registerJpegCodec is called.
	 */
	static
	{
		try
		{
			// The factory swallows creation errors and returns null instead of throwing.
			registerCodec(__redEncodingName, 90000, new EmptyFunction() { public VideoCodec invoke() { VideoCodec codec = null; try { codec = createRedCodec(); } catch (Exception ex) {} return codec; } }, false);
			registerCodec(__ulpFecEncodingName, 90000, new EmptyFunction() { public VideoCodec invoke() { VideoCodec codec = null; try { codec = createUlpFecCodec(); } catch (Exception ex) {} return codec; } }, false);
		}
		catch (Exception ex)
		{
			Log.fatal("Could not register default video stream formats.", ex);
		}
	}

	/**
	 * Runs before link-up. Any provider stored here is initialized and attached later, in
	 * onStreamLinkUp.
	 */
	final void onStreamLinkInit(StreamLinkInitArgs args)
	{
		SingleFunction createVideoRenderProvider = _localStream.getCreateVideoRenderProvider();
		// A null factory means the local stream was stopped. The link then gets no local render
		// provider, and link-up skips local rendering.
		if (createVideoRenderProvider == null)
		{
			Log.error("Video stream initialized for a new peer link, but local media stream has been stopped!");
		}
		else
		{
			CreateVideoRenderProviderArgs mediaArgs = new CreateVideoRenderProviderArgs();
			mediaArgs.setPeerId(args.getPeerId());
			mediaArgs.setPeerState(args.getPeerState());
			VideoRenderProvider videoRenderProvider = (VideoRenderProvider)createVideoRenderProvider.invoke(mediaArgs);
			if (videoRenderProvider == null)
			{
				Log.warn("Video stream initialized for a new peer link, but no video render provider could be found. Incoming video will be discarded. GetMediaArgs.CreateVideoRenderProvider must be set to render video media (no default exists for this platform).");
			}
			else
			{
				LinkExtensions.setLocalVideoRenderProvider(args.getLink(), videoRenderProvider, args.getStreamIndex());
			}
		}
	}
	
	final void onStreamLinkUp(StreamLinkUpArgs args)
	{
		// Without a negotiated video stream, nothing is wired for this link. No remote stream or
		// track is created.
		if (args.getNegotiatedStream() == null) 
		{ 
			Log.error("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer."); 
			return; 
		}

		ArrayList streamFormats = new ArrayList();
		ArrayList videoRegistrations = new ArrayList();
		// Pairs every negotiated format with every registration that matches it. The two lists
		// stay index-aligned. The outer loop keeps the peer's format order, and preferred
		// registrations come before the rest for each format.
		for (StreamFormat streamFormat : args.getNegotiatedStream().getFormats())
		{
			for (VideoRegistration registration : VideoStream.getRegistrations(streamFormat.getEncodingName()))
			{
				String encodingParameters = registration.getEncodingParameters();
				// The encoding name is matched case-insensitively. Clock rate and encoding
				// parameters must match exactly, and null parameters match only null.
				if (registration.getClockRate() == streamFormat.getClockRate() && (encodingParameters == null ? encodingParameters == streamFormat.getEncodingParameters() : encodingParameters.equals(streamFormat.getEncodingParameters())))
				{
					streamFormats.add(streamFormat);
					videoRegistrations.add(registration);
				}
			}
		}

		if (ArrayListExtensions.getCount(videoRegistrations) > 0)
		{
			// The first matched pair that is not RED or ULPFEC is the primary format. Its clock
			// rate is used to initialize both render providers.
			int primary = 0;
			while (primary < ArrayListExtensions.getCount(videoRegistrations) - 1 && (((VideoRegistration)ArrayListExtensions.getItem(videoRegistrations).get(primary)).getEncodingName().equalsIgnoreCase(__redEncodingName) || ((VideoRegistration)ArrayListExtensions.getItem(videoRegistrations).get(primary)).getEncodingName().equalsIgnoreCase(__ulpFecEncodingName))) { primary++; }
			StreamFormat negotiatedStreamFormat = (StreamFormat)ArrayListExtensions.getItem(streamFormats).get(primary);
			VideoRegistration videoRegistration = (VideoRegistration)ArrayListExtensions.getItem(videoRegistrations).get(primary);
			MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(args.getLink());

			RemoteVideoRenderProvider remoteVideoRenderProvider = null;
			// Remote rendering needs a local video track. Without one, the capture provider
			// receives a null render provider.
			if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
			{
				remoteVideoRenderProvider = new RemoteVideoRenderProvider(args.getConference(), args.getLink(), this, negotiatedStreamFormat, (StreamFormat[])streamFormats.toArray(new StreamFormat[0]), videoRegistration);
				remoteVideoRenderProvider.setDropPacketProbability(this.getDropPacketProbability());
				remoteVideoRenderProvider.setPercentLossToTriggerFEC(this.getPercentLossToTriggerFEC());
				remoteVideoRenderProvider.setRandomizePacketOrder(this.getRandomizePacketOrder());
				// The provider is stored on the link before initialization. A failed
				// initialization is only logged, and the provider is still attached to the track.
				LinkExtensions.setRemoteVideoRenderProvider(args.getLink(), remoteVideoRenderProvider, args.getStreamIndex());
				try
				{
					VideoRenderInitializeArgs renderArgs = new VideoRenderInitializeArgs();
					renderArgs.setLocalStream(_localStream);
					renderArgs.setRemoteStream(remoteStream);
					renderArgs.setClockRate(videoRegistration.getClockRate());
					remoteVideoRenderProvider.initializeInternal(renderArgs);
				}
				catch (Exception ex) { Log.error("Could not initialize remote video render provider.", ex); }
				// Only the first local video track receives the remote render provider.
				// onStreamLinkDown detaches it from the same track.
				_localStream.getVideoTracks()[0].addVideoRender(remoteVideoRenderProvider);
			}

			ArrayList videoCodecs = new ArrayList();
			// One decoder is created per matched pair. The payload type comes from the negotiated
			// format, not the registration's static payload type. A failed creation is logged and
			// skipped, so videoCodecs can be shorter than streamFormats.
			for (int i = 0; i < ArrayListExtensions.getCount(videoRegistrations); i++)
			{
				Log.infoFormat("Creating video decoder: {0}", new String[] { ((VideoRegistration)ArrayListExtensions.getItem(videoRegistrations).get(i)).getKey() });
				try
				{
					VideoCodec videoCodec = ((VideoRegistration)ArrayListExtensions.getItem(videoRegistrations).get(i)).createCodec(CodecUsage.Decoder, args.getConference(), args.getLink(), args.getLink().getPeerId(), args.getLink().getPeerState());
					videoCodec.setPayloadType(((StreamFormat)ArrayListExtensions.getItem(streamFormats).get(i)).getPayloadType());
					videoCodecs.add(videoCodec);
				}
				catch (Exception ex) { Log.error(StringExtensions.format("Could not create video decoder: {0}", ((VideoRegistration)ArrayListExtensions.getItem(videoRegistrations).get(i)).getKey()), ex); }
			}

			// The capture provider is started even when no decoder could be created. A start
			// failure is logged, and the track is still added.
			RemoteVideoCaptureProvider videoCaptureProvider = new RemoteVideoCaptureProvider(args.getLink(), args.getNegotiatedStream(), this, args.getStreamIndex(), (VideoCodec[])videoCodecs.toArray(new VideoCodec[0]), remoteVideoRenderProvider);
			try
			{
				videoCaptureProvider.startInternal();
			}
			catch (Exception ex) { Log.error("Could not start remote video capture provider.", ex); }

			// This is the provider stored by onStreamLinkInit, if any. It is initialized with the
			// same arguments as the remote one.
			VideoRenderProvider localVideoRenderProvider = LinkExtensions.getLocalVideoRenderProvider(args.getLink(), args.getStreamIndex());
			if (localVideoRenderProvider != null)
			{
				try
				{
					VideoRenderInitializeArgs renderArgs = new VideoRenderInitializeArgs();
					renderArgs.setLocalStream(_localStream);
					renderArgs.setRemoteStream(remoteStream);
					renderArgs.setClockRate(videoRegistration.getClockRate());
					localVideoRenderProvider.initializeInternal(renderArgs);
				}
				catch (Exception ex) { Log.error("Could not initialize local video render provider.", ex); }
			}

			MediaStreamTrack track = MediaStreamTrack.fromVideoCapture(videoCaptureProvider, false);
			if (localVideoRenderProvider != null) { track.addVideoRender(localVideoRenderProvider); }
			// The remote stream for this link was obtained through getInsertRemoteStream.
			// onStreamLinkDown ends it and removes it.
			remoteStream.addVideoTrack(track);
		}
	}
	
	/**
	 * Preferred registrations are listed first, so they lead the offered formats. Registrations
	 * without a static payload type carry -1.
	 */
	private static StreamFormat[] getStreamFormats()
	{
		ArrayList streamFormats = new ArrayList();
		for (VideoRegistration registration : VideoStream.getRegistrations())
		{
			streamFormats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
		}
		return (StreamFormat[])streamFormats.toArray(new StreamFormat[0]);
	}
	
	/**
	 * Gets the RED (Redundant encoding) encoding name.
	 * 
	 * @return The encoding name.
	 */
	public static String getRedEncodingName() { return __redEncodingName; }
	
	/**
	 * Gets the Forward Error Correction ULP (Uneven Level Protection) encoding name.
	 * 
	 * @return The encoding name.
	 */
	public static String getUlpFecEncodingName() { return __ulpFecEncodingName; }
	
	/**
	 * Gets an array of all registrations.
	 * @return All registrations.
	 */
	static VideoRegistration[] getRegistrations()
	{
		// Returns a snapshot copied under the lock. Later registrations do not change an array
		// that has already been returned.
		ArrayList registrations = new ArrayList();
		synchronized(_registrationsLock)
		{
			for (VideoRegistration preferredRegistration : (ArrayList<VideoRegistration>)_preferredRegistrationsList)
			{
				registrations.add(preferredRegistration);
			}
			for (VideoRegistration registration : (ArrayList<VideoRegistration>)_registrationsList)
			{
				registrations.add(registration);
			}
		}
		return (VideoRegistration[])registrations.toArray(new VideoRegistration[0]);
	}
	
	/**
	 * Gets an array of video registrations by encoding name.
	 * @param encodingName The encoding name.
	 * @return An array of video registrations.
	 */
	static VideoRegistration[] getRegistrations(String encodingName)
	{
		// Matching is case-insensitive. Preferred matches come before non-preferred ones, and
		// onStreamLinkUp relies on this when choosing its first pair.
		ArrayList matchingRegistrations = new ArrayList();
		synchronized (_registrationsLock)
		{
			for (VideoRegistration preferredRegistration : (ArrayList<VideoRegistration>)_preferredRegistrationsList)
			{
				String lowerEncodingName = StringExtensions.toLower(preferredRegistration.getEncodingName());
				if (lowerEncodingName == null ? lowerEncodingName == StringExtensions.toLower(encodingName) : lowerEncodingName.equals(StringExtensions.toLower(encodingName)))
				{
					matchingRegistrations.add(preferredRegistration);
				}
			}
			for (VideoRegistration registration : (ArrayList<VideoRegistration>)_registrationsList)
			{
				String lowerEncodingName = StringExtensions.toLower(registration.getEncodingName());
				if (lowerEncodingName == null ? lowerEncodingName == StringExtensions.toLower(encodingName) : lowerEncodingName.equals(StringExtensions.toLower(encodingName)))
				{
					matchingRegistrations.add(registration);
				}
			}
		}
		return (VideoRegistration[])matchingRegistrations.toArray(new VideoRegistration[0]);
	}
	
	/**
	 * Gets the default JPEG encoding name.
	 * 
	 * @return The encoding name.
	 */
	public static String getJpegEncodingName() { return __jpegEncodingName; }
	
	/**
	 * Gets the default JPEG payload type (26).
	 * 
	 * @return The payload type.
	 */
	public static int getJpegPayloadType() { return __jpegPayloadType; }
	
	/**
	 * Registers a video codec supplied for decoding.
	 * @param encodingName The encoding name.
	 * @param clockRate The clock rate.
	 * @param staticPayloadType The static payload type.
	 * @param createCodecCallback A method that will be called when a corresponding codec needs to be created.
	 * @param preferred Whether the codec should be preferred.
	 */
	public static void registerCodec(String encodingName, final int clockRate, final int staticPayloadType, EmptyFunction createCodecCallback, final boolean preferred)
	{
		try
		{
			// Checks run before any state changes, so a rejected call leaves the registrations
			// untouched.
			if (encodingName == null) { throw new Exception("Encoding name cannot be null."); }
			// A clock rate of 0 is accepted. Negative static payload types are accepted too, and
			// the overloads pass -1.
			if (clockRate < 0) { throw new Exception("Clock rate cannot be negative."); }
			if (staticPayloadType > 127) { throw new Exception("Static payload types cannot be greater than 127."); }
			// For example, 72 is rejected even though it is below 127.
			if (staticPayloadType >= 72 && staticPayloadType <= 76) { throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance."); }

			VideoRegistration registration = new VideoRegistration();
			registration.setEncodingName(encodingName);
			registration.setClockRate(clockRate);
			registration.setStaticPayloadType(staticPayloadType);
			registration.setCreateCodecCallback(createCodecCallback);
			registration.setPreferred(preferred);
			synchronized(_registrationsLock)
			{
				Holder holder = new Holder(null);
				// A duplicate key replaces the earlier registration. The new entry goes to the end
				// of its list, so re-registering moves a codec to the back of the match order.
				if (HashMapExtensions.tryGetValue(_registrationsHash, registration.getKey(), holder))
				{
					VideoRegistration existing = (VideoRegistration)holder.getValue();
					Log.warnFormat("Overwriting existing video codec registration ({0}).", new String[] { registration.getKey() });
					_registrationsList.remove(existing);
					_preferredRegistrationsList.remove(existing);
				}
				HashMapExtensions.getItem(_registrationsHash).put(registration.getKey(), registration);
				if (registration.getPreferred())
				{
					_preferredRegistrationsList.add(registration);
				}
				else
				{
					_registrationsList.add(registration);
				}
			}
		}
		catch (Throwable thrown)
		{
			// Rethrows the original throwable unwrapped, even a checked Exception. The surrounding
			// throw only satisfies the compiler and never runs.
			throw rethrow(thrown);
		}
	}

	/**
	 * Registers a video codec supplied for decoding.
	 * @param encodingName The encoding name.
	 * @param clockRate The clock rate.
	 * @param createCodecCallback A method that will be called when a corresponding codec needs to be created.
	 * @param preferred Whether the codec should be preferred.
	 */
	public static void registerCodec(String encodingName, int clockRate, EmptyFunction createCodecCallback, boolean preferred)
	{
		// -1 is used when no static payload type is given.
		registerCodec(encodingName, clockRate, -1, createCodecCallback, preferred);
	}

	/**
	 * Registers a video codec supplied for decoding.
	 * @param encodingName The encoding name.
	 * @param createCodecCallback A method that will be called when a corresponding codec needs to be created.
	 */
	public static void registerCodec(String encodingName, EmptyFunction createCodecCallback)
	{
		registerCodec(encodingName, createCodecCallback, false);
	}

	/**
	 * Registers a video codec supplied for decoding.
	 * @param encodingName The encoding name.
	 * @param createCodecCallback A method that will be called when a corresponding codec needs to be created.
	 * @param preferred Whether the codec should be preferred.
	 */
	public static void registerCodec(String encodingName, EmptyFunction createCodecCallback, boolean preferred)
	{
		// 90000 Hz is the standard RTP clock rate for video.
		registerCodec(encodingName, 90000, createCodecCallback, preferred);
	}

	/**
	 * Registers a video codec supplied for decoding.
	 * @param encodingName The encoding name.
	 * @param clockRate The clock rate.
	 * @param createCodecCallback A method that will be called when a corresponding codec needs to be created.
	 */
	public static void registerCodec(String encodingName, int clockRate, EmptyFunction createCodecCallback)
	{
		registerCodec(encodingName, clockRate, createCodecCallback, false);
	}

	/**
	 * Registers a video codec supplied for decoding.
	 * @param encodingName The encoding name.
	 * @param clockRate The clock rate.
	 * @param staticPayloadType The static payload type.
	 * @param createCodecCallback A method that will be called when a corresponding codec needs to be created.
	 */
	public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction createCodecCallback)
	{
		registerCodec(encodingName, clockRate, staticPayloadType, createCodecCallback, false);
	}
	
	/**
	 * Registers a default JPEG video codec supplied for decoding.
	 */
	public static void registerJpegCodec()
	{
		// JPEG is registered with the static payload type 26 and a 90000 Hz clock rate.
		// Registering it again replaces the existing entry, with a warning.
		registerCodec(__jpegEncodingName, 90000, __jpegPayloadType, new EmptyFunction() { public VideoCodec invoke() { VideoCodec codec = null; try { codec = createJpegCodec(); } catch (Exception ex) {} return codec; } }, false);
	}
	
	static VideoCodec createJpegCodec()
	{
		return new JpegCodec();
	}
	
	static VideoCodec createRedCodec()
	{
		return new RedCodec();
	}
	
	static VideoCodec createUlpFecCodec()
	{
		return new UlpFecCodec();
	}
	
	private boolean _bypassCodec;
	/**
	 * Indicates whether compatible codecs should be bypassed, allowing some video formats to be transmitted more efficiently.
	 * 
	 * @return Whether compatible codecs should be bypassed.
	 */
	public boolean getBypassCodec() { return _bypassCodec; }
	
	/**
	 * Indicates whether compatible codecs should be bypassed in order to allow some video formats to be transmitted more efficiently.
	 * 
	 * @param value Whether compatible codecs should be bypassed.
	 */
	public void setBypassCodec(boolean value) { _bypassCodec = value; }

	/**
	 * Clamped to 0..100 by the setter. For example, 150 becomes 100 and -5 becomes 0.
	 */
	private int __dropPacketProbability = 0;
	/**
	 * Indicates the probability that individual video packets will be randomly dropped per 100 packets.
	 * 
	 * @return The probability that individual video packets will be randomly dropped per 100 packets.
	 */
	public int getDropPacketProbability() { return __dropPacketProbability; }
	
	/**
	 * Indicates the probability that individual video packets will be randomly dropped per 100 packets.
	 * 
	 * @param value The probability that individual video packets will be randomly dropped per 100 packets.
	 */
	public void setDropPacketProbability(int value) { __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0); }

	/**
	 * Clamped to 0..100, the same way as the drop probability.
	 */
	private int __percentLossToTriggerFEC = 10;
	/**
	 * Indicates the percentage of packet loss that will trigger enabling of forward error correction (FEC).
	 * 
	 * @return The percentage of packet loss that will trigger enabling of forward error correction (FEC).
	 */
	public int getPercentLossToTriggerFEC() { return __percentLossToTriggerFEC; }
	
	/**
	 * Indicates the percentage of packet loss that will trigger enabling of forward error correction (FEC).
	 * 
	 * @param value The percentage of packet loss that will trigger enabling of forward error correction (FEC).
	 */
	public void setPercentLossToTriggerFEC(int value) { __percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0); }

	private boolean _randomizePacketOrder;
	/**
	 * Indicates whether packets should be randomly delayed and reordered, simulating real-world internet connections.
	 * 
	 * @return Whether packets should be randomly delayed and reordered.
	 */
	public boolean getRandomizePacketOrder() { return _randomizePacketOrder; }
	
	/**
	 * Indicates whether packets should be randomly delayed and reordered, simulating real-world internet connections.
	 * 
	 * @param value Whether packets should be randomly delayed and reordered.
	 */
	public void setRandomizePacketOrder(boolean value) { _randomizePacketOrder = value; }

	private LocalMediaStream _localStream;
	/**
	 * Constructs a new VideoStream.
	 * 
	 * @param localStream The local media stream.
	 * @param allowBypassCodec Whether compatible codecs should be bypassed, allowing some video formats to be transmitted more efficiently.
	 */
	public VideoStream(LocalMediaStream localStream, boolean allowBypassCodec)
	{
		// getStreamFormats runs once, here. Codecs registered after construction are not offered
		// by this stream.
		super(StreamType.Video, StreamProtocol.Rtp, getStreamFormats(), allowBypassCodec);
		try
		{
			// This check runs after super(), so the base class is already constructed when a null
			// localStream is rejected.
			if (localStream == null) { throw new Exception("localStream cannot be null."); }
			_localStream = localStream;
			_bypassCodec = allowBypassCodec;

			super.setMaxQueuedPackets(30);
			super.setJitterBufferDelay(100);
			// Each handler discards its own exceptions without logging them, so a failure never
			// reaches the code raising the link event.
			super.addOnLinkInit(new SingleAction() { public void invoke(Object o) { invoke((StreamLinkInitArgs)o); } public void invoke(StreamLinkInitArgs args) { try { onStreamLinkInit(args); } catch (Exception ex) {} } });
			super.addOnLinkUp(new SingleAction() { public void invoke(Object o) { invoke((StreamLinkUpArgs)o); } public void invoke(StreamLinkUpArgs args) { try { onStreamLinkUp(args); } catch (Exception ex) {} } });
			super.addOnLinkDown(new SingleAction() { public void invoke(Object o) { invoke((StreamLinkDownArgs)o); } public void invoke(StreamLinkDownArgs args) { try { onStreamLinkDown(args); } catch (Exception ex) {} } });
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Undoes link-up for this link and stream index. It ends the remote stream and detaches the
	 * remote render provider from the first local video track.
	 */
	final void onStreamLinkDown(StreamLinkDownArgs args)
	{
		MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(args.getLink());
		if (remoteStream != null) { remoteStream.end(); }

		// If the local stream has no video track, the remote provider is neither detached nor
		// unset. The local provider is always unset.
		if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
		{
			MediaStreamTrack track = _localStream.getVideoTracks()[0];
			RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(args.getLink(), args.getStreamIndex());
			if (remoteVideoRenderProvider != null)
			{
				track.removeVideoRender(remoteVideoRenderProvider);
				LinkExtensions.unsetRemoteVideoRenderProvider(args.getLink(), args.getStreamIndex());
			}
		}
		LinkExtensions.unsetLocalVideoRenderProvider(args.getLink(), args.getStreamIndex());
	}
	
	/**
	 * Constructs a new VideoStream.
	 * @param localStream The local media stream.
	 */
	public VideoStream(LocalMediaStream localStream)
	{
		this(localStream, true);
	}

	// Rethrows any throwable, including checked exceptions, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
