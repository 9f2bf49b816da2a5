/*
 * Wraps the local capture providers as a media stream with one track per provider present. start
 * must run before media flows, initializing each provider and then starting it. A device change
 * restarts its provider in place and then notifies listeners. The render-provider factories are
 * held here for callers that build per-peer render providers, and stop clears them after ending
 * the tracks.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;

/**
 * The local microphone and camera (either may be null), and how the media of each peer is played:
 * the render providers made for each link.
 */
public class LocalMediaStream extends MediaStream
{
    private final AudioCaptureProvider _audioCaptureProvider;
    private final VideoCaptureProvider _videoCaptureProvider;
    private SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> _createVideoRenderProvider;
    private SingleFunction<CreateVideoRenderProviderArgs, AudioRenderProvider> _createAudioRenderProvider;
    private SingleAction<MediaStream> _onAudioDeviceNumberChanged, _onVideoDeviceNumberChanged;

    public LocalMediaStream(AudioCaptureProvider audioCaptureProvider, VideoCaptureProvider videoCaptureProvider)
    {
        _audioCaptureProvider = audioCaptureProvider;
        _videoCaptureProvider = videoCaptureProvider;
        // A null provider leaves that kind of track out, and the device getters below then report
        // -1 and no names.
        if (audioCaptureProvider != null)
        {
            addAudioTrack(MediaStreamTrack.fromAudioCapture(audioCaptureProvider, true));
        }
        if (videoCaptureProvider != null)
        {
            addVideoTrack(MediaStreamTrack.fromVideoCapture(videoCaptureProvider, true));
        }
    }

    /**
     * Initializes and starts the capture providers.
     */
    public void start(AudioCaptureInitializeArgs audioArgs, VideoCaptureInitializeArgs videoArgs)
    {
        if (_audioCaptureProvider != null)
        {
            // Each provider is initialized before it starts; either args object is passed on as
            // given and is unused when its provider is null.
            _audioCaptureProvider.initialize(audioArgs);
            _audioCaptureProvider.startInternal();
        }
        if (_videoCaptureProvider != null)
        {
            _videoCaptureProvider.initialize(videoArgs);
            _videoCaptureProvider.startInternal();
        }
    }

    /**
     * Ends the tracks; new links then get no render providers.
     */
    public void stop()
    {
        end();
        _createVideoRenderProvider = null;
        _createAudioRenderProvider = null;
    }

    public SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> getCreateVideoRenderProvider()
    {
        return _createVideoRenderProvider;
    }

    public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> value)
    {
        _createVideoRenderProvider = value;
    }

    public SingleFunction<CreateVideoRenderProviderArgs, AudioRenderProvider> getCreateAudioRenderProvider()
    {
        return _createAudioRenderProvider;
    }

    /**
     * The audio factory takes the same per-peer args type as the video one, so both are built from
     * the peer id and state.
     */
    public void setCreateAudioRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, AudioRenderProvider> value)
    {
        _createAudioRenderProvider = value;
    }

    public int getAudioDeviceNumber()
    {
        // -1 stands for no microphone; otherwise this is the device the provider opened.
        return _audioCaptureProvider == null ? -1 : _audioCaptureProvider.getDeviceNumber();
    }

    public int getVideoDeviceNumber()
    {
        return _videoCaptureProvider == null ? -1 : _videoCaptureProvider.getDeviceNumber();
    }

    public String[] getAudioDeviceNames()
    {
        // An empty array rather than null, so callers can iterate without a check.
        return _audioCaptureProvider == null ? new String[0] : _audioCaptureProvider.getDeviceNames();
    }

    public String[] getVideoDeviceNames()
    {
        return _videoCaptureProvider == null ? new String[0] : _videoCaptureProvider.getDeviceNames();
    }

    /**
     * Captures from another microphone: the provider restarts on it.
     */
    public void setAudioDeviceNumber(int value)
    {
        // Capture stops before the desired number changes so that a fresh initialize opens the new
        // device; default initialize args are used here, not the ones given to start.
        _audioCaptureProvider.stopInternal();
        _audioCaptureProvider.setDesiredDeviceNumber(new NullableInteger(value));
        _audioCaptureProvider.initialize(new AudioCaptureInitializeArgs());
        _audioCaptureProvider.startInternal();
        // Listeners run only after the provider has been restarted on the new device.
        raise(_onAudioDeviceNumberChanged);
    }

    public void setVideoDeviceNumber(int value)
    {
        _videoCaptureProvider.stopInternal();
        _videoCaptureProvider.setDesiredDeviceNumber(new NullableInteger(value));
        _videoCaptureProvider.initialize(new VideoCaptureInitializeArgs());
        _videoCaptureProvider.startInternal();
        raise(_onVideoDeviceNumberChanged);
    }

    public void addOnAudioDeviceNumberChanged(SingleAction<MediaStream> value)
    {
        // Each call adds a handler to those already registered.
        _onAudioDeviceNumberChanged = Delegate.combine(_onAudioDeviceNumberChanged, value);
    }

    public void addOnVideoDeviceNumberChanged(SingleAction<MediaStream> value)
    {
        _onVideoDeviceNumberChanged = Delegate.combine(_onVideoDeviceNumberChanged, value);
    }
}
