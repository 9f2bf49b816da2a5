package fm.icelink.webrtc;

/**
 * The peer a render provider for incoming video is made for.
 */
public class CreateVideoRenderProviderArgs
{
    private String _peerId;
    private Object _peerState;

    public String getPeerId()
    {
        return _peerId;
    }

    public void setPeerId(String value)
    {
        _peerId = value;
    }

    public Object getPeerState()
    {
        return _peerState;
    }

    public void setPeerState(Object value)
    {
        _peerState = value;
    }
}
