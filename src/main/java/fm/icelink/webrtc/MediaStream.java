/*
 * Keeps one side's audio and video tracks in two lists, plus one mute flag for each kind. Setting
 * a mute flag passes it to the capture provider of every track of that kind, then invokes the
 * muted or unmuted listener chain. Listeners can only be added; each add call chains the new
 * listener onto its field through Delegate.combine. end() ends each track but leaves it in its
 * list.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio and video tracks of one side of a link, with their mute state.
 */
public class MediaStream
{
    /**
     * Copy-on-write lists, so the loops in the mute setters iterate a snapshot while tracks are
     * added from another thread.
     */
    private final CopyOnWriteArrayList<MediaStreamTrack> _audioTracks = new CopyOnWriteArrayList<MediaStreamTrack>();
    private final CopyOnWriteArrayList<MediaStreamTrack> _videoTracks = new CopyOnWriteArrayList<MediaStreamTrack>();
    private boolean _audioIsMuted;
    private boolean _videoIsMuted;
    private SingleAction<MediaStream> _onAudioMuted, _onAudioUnmuted, _onVideoMuted, _onVideoUnmuted;

    public MediaStreamTrack[] getAudioTracks()
    {
        // toArray builds a new array on each call, so callers cannot change the list through the
        // result.
        return _audioTracks.toArray(new MediaStreamTrack[0]);
    }

    public MediaStreamTrack[] getVideoTracks()
    {
        return _videoTracks.toArray(new MediaStreamTrack[0]);
    }

    public void addAudioTrack(MediaStreamTrack track)
    {
        _audioTracks.add(track);
    }

    public void addVideoTrack(MediaStreamTrack track)
    {
        _videoTracks.add(track);
    }

    public boolean getAudioIsMuted()
    {
        return _audioIsMuted;
    }

    /**
     * Mutes the tracks' capture providers and tells the listeners.
     */
    public void setAudioIsMuted(boolean value)
    {
        // The flag is stored before the providers are told, so getAudioIsMuted already shows the
        // new value during those calls and inside the listeners. Every track in the audio list
        // must come from fromAudioCapture, because getAudioCaptureProvider is null on a video
        // track.
        _audioIsMuted = value;
        for (MediaStreamTrack track : _audioTracks)
        {
            track.getAudioCaptureProvider().setIsMuted(value);
        }
        // Raised on every call, even when the value did not change.
        raise(value ? _onAudioMuted : _onAudioUnmuted);
    }

    public boolean getVideoIsMuted()
    {
        return _videoIsMuted;
    }

    public void setVideoIsMuted(boolean value)
    {
        // Same order as the audio setter: flag, then each video provider, then the listeners.
        // Every track here must have a video capture provider.
        _videoIsMuted = value;
        for (MediaStreamTrack track : _videoTracks)
        {
            track.getVideoCaptureProvider().setIsMuted(value);
        }
        raise(value ? _onVideoMuted : _onVideoUnmuted);
    }

    /**
     * A field stays null until its first listener is added, so the null check is what lets a
     * setter run with no listeners.
     */
    void raise(SingleAction<MediaStream> handler)
    {
        if (handler != null)
        {
            handler.invoke(this);
        }
    }

    public void addOnAudioMuted(SingleAction<MediaStream> value)
    {
        // The combined chain replaces the field, and raise invokes it as one action.
        _onAudioMuted = Delegate.combine(_onAudioMuted, value);
    }

    public void addOnAudioUnmuted(SingleAction<MediaStream> value)
    {
        _onAudioUnmuted = Delegate.combine(_onAudioUnmuted, value);
    }

    public void addOnVideoMuted(SingleAction<MediaStream> value)
    {
        _onVideoMuted = Delegate.combine(_onVideoMuted, value);
    }

    public void addOnVideoUnmuted(SingleAction<MediaStream> value)
    {
        _onVideoUnmuted = Delegate.combine(_onVideoUnmuted, value);
    }

    /**
     * Ends every track: their providers stop and are destroyed.
     */
    public void end()
    {
        // Loops over the copies from the getters; ended tracks stay in the lists.
        for (MediaStreamTrack track : getAudioTracks())
        {
            track.end();
        }
        for (MediaStreamTrack track : getVideoTracks())
        {
            track.end();
        }
    }
}
