/*
 * Wraps exactly one capture provider and forwards each frame it raises to render(), which walks
 * the attached render providers. On a local track, each remote render provider gets the encoder
 * for its registration key from encoder(). That encoder first takes the RTCP the provider has
 * queued, then encodes the frame into the frame's own cache, before the provider renders it.
 * Encoders are shared by key across all remote providers. end() destroys the capture provider
 * first and then removes and destroys every render provider.
 */
package fm.icelink.webrtc;

import fm.DoubleAction;
import fm.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media of one capture provider, handed to each render provider attached to it. On a local
 * track each frame is first encoded for every peer's codec that is not bypassed (once per codec,
 * cached on the frame), and the RTCP the peers sent back reaches those encoders.
 */
public class MediaStreamTrack
{
    private final VideoCaptureProvider _videoCaptureProvider;
    private final AudioCaptureProvider _audioCaptureProvider;
    private final boolean _local;
    /**
     * Holds video and audio render providers alike as Object, and render() and end() tell them
     * apart with instanceof. Being copy-on-write, the list lets end() remove entries while
     * iterating.
     */
    private final CopyOnWriteArrayList<Object> _renders = new CopyOnWriteArrayList<Object>();
    /**
     * One encoder per registration key. Two peers that negotiate the same key share one codec
     * instance, and each frame is encoded only once for both. Only touched inside the synchronized
     * encoder().
     */
    private final HashMap<String, Object> _encoders = new HashMap<String, Object>();

    private MediaStreamTrack(VideoCaptureProvider videoCaptureProvider, AudioCaptureProvider audioCaptureProvider, boolean local)
    {
        _videoCaptureProvider = videoCaptureProvider;
        _audioCaptureProvider = audioCaptureProvider;
        _local = local;
        // The factories pass exactly one non-null provider. Video is chosen when present;
        // otherwise the audio provider is used.
        if (videoCaptureProvider != null)
        {
            videoCaptureProvider.addOnFrame(new DoubleAction<VideoCaptureProvider, VideoBuffer>()
            {
                public void invoke(VideoCaptureProvider provider, VideoBuffer frame)
                {
                    render(frame);
                }
            });
        }
        else
        {
            audioCaptureProvider.addOnFrame(new DoubleAction<AudioCaptureProvider, AudioBuffer>()
            {
                public void invoke(AudioCaptureProvider provider, AudioBuffer buffer)
                {
                    // Muted audio is dropped here, so no render provider, local or remote, sees
                    // it.
                    if (!provider.getIsMuted())
                    {
                        render(buffer);
                    }
                }
            });
        }
    }

    /**
     * A track of the provider's frames; a local one encodes them for its peers.
     */
    public static MediaStreamTrack fromVideoCapture(VideoCaptureProvider provider, boolean local)
    {
        return new MediaStreamTrack(provider, null, local);
    }

    public static MediaStreamTrack fromAudioCapture(AudioCaptureProvider provider, boolean local)
    {
        return new MediaStreamTrack(null, provider, local);
    }

    public VideoCaptureProvider getVideoCaptureProvider()
    {
        return _videoCaptureProvider;
    }

    public AudioCaptureProvider getAudioCaptureProvider()
    {
        return _audioCaptureProvider;
    }

    public void addVideoRender(VideoRenderProvider render)
    {
        _renders.add(render);
    }

    /**
     * Detaches the render provider and destroys it.
     */
    public void removeVideoRender(VideoRenderProvider render)
    {
        _renders.remove(render);
        render.destroyInternal();
    }

    public void addAudioRender(AudioRenderProvider render)
    {
        _renders.add(render);
    }

    public void removeAudioRender(AudioRenderProvider render)
    {
        _renders.remove(render);
        render.destroyInternal();
    }

    private void render(Object frame)
    {
        for (Object render : _renders)
        {
            try
            {
                // Only a local track encodes. On a remote track, remote providers fall through to
                // the plain render below.
                if (render instanceof RemoteVideoRenderProvider && _local)
                {
                    RemoteVideoRenderProvider remote = (RemoteVideoRenderProvider)render;
                    VideoCodec encoder = (VideoCodec)encoder(remote.getRegistration().getKey(), remote, null);
                    // Drains the RTCP that the peer sent back into the encoder before this frame
                    // is encoded, so the encoder acts on it for this frame.
                    encoder.processRTCP(remote.dequeueRtcpPackets());
                    // With the codec bypassed, the RTCP is still consumed but nothing is encoded;
                    // the provider still gets the raw frame below.
                    if (!remote.getStream().getBypassCodec())
                    {
                        ((VideoBuffer)frame).encode(encoder);
                    }
                }
                else if (render instanceof RemoteAudioRenderProvider && _local)
                {
                    RemoteAudioRenderProvider remote = (RemoteAudioRenderProvider)render;
                    AudioCodec encoder = (AudioCodec)encoder(remote.getRegistration().getKey(), null, remote);
                    encoder.processRTCP(remote.dequeueRtcpPackets());
                    if (!remote.getStream().getBypassCodec())
                    {
                        ((AudioBuffer)frame).encode(encoder);
                    }
                }
                // Every provider renders the frame, and remote ones do so after the encoding for
                // their key has been cached on it.
                if (render instanceof VideoRenderProvider)
                {
                    ((VideoRenderProvider)render).render((VideoBuffer)frame);
                }
                else
                {
                    ((AudioRenderProvider)render).render((AudioBuffer)frame);
                }
            }
            catch (Exception ex)
            {
                // A failure is logged and the loop moves on, so one bad provider does not stop the
                // others getting the frame.
                Log.error("Could not render a frame.", ex);
            }
        }
    }

    /**
     * The encoder of the registration with that key, made on first use.
     */
    private synchronized Object encoder(String key, RemoteVideoRenderProvider video, RemoteAudioRenderProvider audio)
    {
        // Synchronized so that two renders with the same key cannot each create an encoder.
        Object encoder = _encoders.get(key);
        if (encoder == null)
        {
            // The codec is made with the conference, link, peer id and peer state of the first
            // remote provider that asks for this key. Later providers with the same key reuse it.
            encoder = video != null ? video.getRegistration().createCodec(CodecUsage.Encoder, video.getConference(), video.getLink(), video.getLink().getPeerId(), video.getLink().getPeerState())
                : audio.getRegistration().createCodec(CodecUsage.Encoder, audio.getConference(), audio.getLink(), audio.getLink().getPeerId(), audio.getLink().getPeerState());
            _encoders.put(key, encoder);
        }
        return encoder;
    }

    /**
     * Stops and destroys the capture provider and every render provider.
     */
    public void end()
    {
        // The capture provider is destroyed first so no new frame reaches render() while the
        // providers are being torn down.
        if (_videoCaptureProvider != null)
        {
            _videoCaptureProvider.destroyInternal();
        }
        else
        {
            _audioCaptureProvider.destroyInternal();
        }
        // Iterates a snapshot, so removing each entry inside the loop is allowed; each remove call
        // also destroys the provider.
        for (Object render : _renders)
        {
            if (render instanceof VideoRenderProvider)
            {
                removeVideoRender((VideoRenderProvider)render);
            }
            else
            {
                removeAudioRender((AudioRenderProvider)render);
            }
        }
    }
}
