package fm.icelink;

/**
 * An RTP packet received on a link, with the stream it belongs to.
 */
public class LinkReceiveRTPArgs extends BaseLinkArgs
{
    private Stream _stream;
    private int _streamIndex;
    private RTPPacket _packet;

    public Stream getStream()
    {
        return _stream;
    }

    void setStream(Stream value)
    {
        _stream = value;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    void setStreamIndex(int value)
    {
        _streamIndex = value;
    }

    public RTPPacket getPacket()
    {
        return _packet;
    }

    void setPacket(RTPPacket value)
    {
        _packet = value;
    }
}
