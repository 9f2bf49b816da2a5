/*
 * Keeps a static registry of audio codecs, guarded by locking the list, and each stream reacts to
 * three link events. The constructor turns the registry into the formats the stream offers, so
 * only codecs registered before it are offered. On link init, the media's render callback makes a
 * local render provider, stored on the link under "localaudiorender" and the stream index. On link
 * up, negotiated formats are matched to registrations, a sender is attached to the first local
 * audio track, and a receiving track with decoders joins the peer's remote stream; link down
 * undoes both.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.util.ArrayList;

/**
 * Controls audio WebRTC stream negotiation and connectivity, as VideoStream does for video: the
 * codecs a caller registers are offered, and on link up the local audio goes to the peer through
 * the first one both sides share while the peer's is decoded and played.
 */
public class AudioStream extends BaseWebRTCStream
{
    /**
     * Preferred registrations first, each in the order registered.
     */
    private static final ArrayList<AudioRegistration> _registrations = new ArrayList<AudioRegistration>();
    /**
     * How many registrations are preferred; they sit at the front of the list, so this is also the
     * index where the next preferred one goes.
     */
    private static int _preferredCount;
    private final LocalMediaStream _localStream;
    private boolean _bypassCodec;

    /**
     * Registers an audio codec; a registration with the same key is replaced.
     */
    public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction createCodecCallback, boolean preferred)
    {
        AudioRegistration registration = new AudioRegistration();
        registration.setEncodingName(encodingName);
        registration.setClockRate(clockRate);
        registration.setChannels(channels);
        registration.setCreateCodecCallback(createCodecCallback);
        registration.setPreferred(preferred);
        synchronized (_registrations)
        {
            // Removes an earlier registration with the same key and lowers the count if that one
            // was preferred, so replacing a codec keeps the count right.
            for (int i = 0; i < _registrations.size(); i++)
            {
                if (_registrations.get(i).getKey().equals(registration.getKey()))
                {
                    _preferredCount -= _registrations.remove(i).getPreferred() ? 1 : 0;
                }
            }
            // Preferred ones go at the current count, which then grows; others go last. With [A
            // (preferred), B], a preferred D goes to index 1, giving [A, D, B] and a count of 2,
            // while a plain D gives [A, B, D].
            _registrations.add(preferred ? _preferredCount++ : _registrations.size(), registration);
        }
    }

    public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction createCodecCallback)
    {
        registerCodec(encodingName, clockRate, channels, createCodecCallback, false);
    }

    private static StreamFormat[] getStreamFormats()
    {
        synchronized (_registrations)
        {
            StreamFormat[] formats = new StreamFormat[_registrations.size()];
            for (int i = 0; i < formats.length; i++)
            {
                AudioRegistration registration = _registrations.get(i);
                // The static payload type stays -1 unless one was set, and mono registrations give
                // null parameters.
                formats[i] = new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters());
            }
            return formats;
        }
    }

    /**
     * The registration matching a negotiated format: the name in any case, the clock rate and
     * the parameters.
     */
    private static AudioRegistration getRegistration(StreamFormat format)
    {
        synchronized (_registrations)
        {
            for (AudioRegistration registration : _registrations)
            {
                // Objects.equals lets two null parameter values match, so a mono PCM/8000
                // registration matches a negotiated "pcm" at 8000 with no parameters; the first
                // match in registry order wins.
                if (registration.getEncodingName().equalsIgnoreCase(format.getEncodingName()) && registration.getClockRate() == format.getClockRate() && java.util.Objects.equals(registration.getEncodingParameters(), format.getEncodingParameters()))
                {
                    return registration;
                }
            }
            return null;
        }
    }

    /**
     * Indicates whether codecs are bypassed: buffers are packetized as they were captured.
     */
    public boolean getBypassCodec()
    {
        return _bypassCodec;
    }

    public void setBypassCodec(boolean value)
    {
        _bypassCodec = value;
    }

    public AudioStream(LocalMediaStream localStream, boolean allowBypassCodec)
    {
        super(StreamType.Audio, StreamProtocol.Rtp, getStreamFormats(), allowBypassCodec);
        if (localStream == null)
        {
            throw new IllegalArgumentException("localStream cannot be null.");
        }
        _localStream = localStream;
        // allowBypassCodec also sets the starting bypass state, which setBypassCodec can change
        // later.
        _bypassCodec = allowBypassCodec;
        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs args) { onStreamLinkInit(args); } });
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs args) { onStreamLinkUp(args); } });
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs args) { onStreamLinkDown(args); } });
    }

    public AudioStream(LocalMediaStream localStream)
    {
        this(localStream, true);
    }

    final void onStreamLinkInit(StreamLinkInitArgs args)
    {
        SingleFunction<CreateVideoRenderProviderArgs, AudioRenderProvider> create = _localStream.getCreateAudioRenderProvider();
        if (create != null)
        {
            CreateVideoRenderProviderArgs createArgs = new CreateVideoRenderProviderArgs();
            createArgs.setPeerId(args.getPeerId());
            createArgs.setPeerState(args.getPeerState());
            // Stored even when the callback returns null; link up checks for null before using it.
            LinkExtensions.set(args.getLink(), "localaudiorender", args.getStreamIndex(), create.invoke(createArgs));
        }
    }

    final void onStreamLinkUp(StreamLinkUpArgs args)
    {
        // Parallel lists in the negotiated order, so index i pairs a format's payload type with
        // its registration; formats with no registration are skipped.
        ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
        ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
        for (StreamFormat format : args.getNegotiatedStream().getFormats())
        {
            AudioRegistration registration = getRegistration(format);
            if (registration != null)
            {
                formats.add(format);
                registrations.add(registration);
            }
        }
        // With no shared codec the link gets no audio: nothing is sent and no track is added to
        // the remote stream.
        if (registrations.isEmpty())
        {
            Log.error("Could not find a registered codec for the negotiated audio stream.");
            return;
        }
        // The first shared codec in negotiated order is the one used for sending and the one both
        // render providers are initialized for.
        AudioRegistration registration = registrations.get(0);
        MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(args.getLink());
        RemoteAudioRenderProvider remoteRenderProvider = null;
        // Only the first local audio track is sent. With no local track nothing is sent, and the
        // capture provider gets a null render provider.
        if (_localStream.getAudioTracks().length > 0)
        {
            remoteRenderProvider = new RemoteAudioRenderProvider(args.getConference(), args.getLink(), this, formats.get(0), registration);
            LinkExtensions.set(args.getLink(), "remoteaudiorender", args.getStreamIndex(), remoteRenderProvider);
            // Initialized before it joins the track, so it has the clock rate and channels before
            // the track is given it.
            remoteRenderProvider.initializeInternal(renderArgs(registration));
            _localStream.getAudioTracks()[0].addAudioRender(remoteRenderProvider);
        }
        ArrayList<AudioCodec> decoders = new ArrayList<AudioCodec>();
        for (int i = 0; i < registrations.size(); i++)
        {
            // Each decoder is created on its own, so a failing codec is logged and skipped while
            // the others can still decode; each decoder's payload type comes from its negotiated
            // format.
            try
            {
                AudioCodec decoder = registrations.get(i).createCodec(CodecUsage.Decoder, args.getConference(), args.getLink(), args.getLink().getPeerId(), args.getLink().getPeerState());
                decoder.setPayloadType(formats.get(i).getPayloadType());
                decoders.add(decoder);
            }
            catch (Exception ex)
            {
                Log.error("Could not create audio decoder: " + registrations.get(i).getKey(), ex);
            }
        }
        RemoteAudioCaptureProvider captureProvider = new RemoteAudioCaptureProvider(args.getLink(), args.getNegotiatedStream(), this, args.getStreamIndex(), decoders.toArray(new AudioCodec[0]), remoteRenderProvider);
        // Started before it becomes a track; startInternal starts it only once.
        captureProvider.startInternal();
        MediaStreamTrack track = MediaStreamTrack.fromAudioCapture(captureProvider, false);
        AudioRenderProvider localRenderProvider = (AudioRenderProvider)LinkExtensions.get(args.getLink(), "localaudiorender", args.getStreamIndex());
        if (localRenderProvider != null)
        {
            // The local render provider gets the sending codec's clock rate and channels, such as
            // 8000 and 1 for PCM/8000/1.
            localRenderProvider.initializeInternal(renderArgs(registration));
            track.addAudioRender(localRenderProvider);
        }
        remoteStream.addAudioTrack(track);
    }

    private static AudioRenderInitializeArgs renderArgs(AudioRegistration registration)
    {
        AudioRenderInitializeArgs renderArgs = new AudioRenderInitializeArgs();
        renderArgs.setClockRate(registration.getClockRate());
        renderArgs.setChannels(registration.getChannels());
        return renderArgs;
    }

    /**
     * Ends the peer's stream and takes the sender off the local track.
     */
    final void onStreamLinkDown(StreamLinkDownArgs args)
    {
        MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(args.getLink());
        if (remoteStream != null)
        {
            remoteStream.end();
        }
        RemoteAudioRenderProvider remoteRenderProvider = (RemoteAudioRenderProvider)LinkExtensions.get(args.getLink(), "remoteaudiorender", args.getStreamIndex());
        // Uses the same condition as link up, which added the provider to a track only when a
        // local track existed.
        if (remoteRenderProvider != null && _localStream.getAudioTracks().length > 0)
        {
            _localStream.getAudioTracks()[0].removeAudioRender(remoteRenderProvider);
        }
        // Clearing both entries drops the link's references to this stream's providers, keyed by
        // the stream index.
        LinkExtensions.set(args.getLink(), "remoteaudiorender", args.getStreamIndex(), null);
        LinkExtensions.set(args.getLink(), "localaudiorender", args.getStreamIndex(), null);
    }
}
