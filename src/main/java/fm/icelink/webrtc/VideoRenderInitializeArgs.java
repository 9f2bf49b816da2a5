package fm.icelink.webrtc;

/**
 * Provides data to initialize video rendering: the local stream, the peer's stream (null for a
 * local view) and the clock rate.
 */
public class VideoRenderInitializeArgs
{
    private LocalMediaStream _localStream;
    private MediaStream _remoteStream;
    private int _clockRate;

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    public MediaStream getRemoteStream()
    {
        return _remoteStream;
    }

    public void setRemoteStream(MediaStream value)
    {
        _remoteStream = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }
}
