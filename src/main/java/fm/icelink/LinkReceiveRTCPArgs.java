/*
 * Carries RTCP packets a link received to its receive-RTCP handlers. The setters are
 * package-private, so only this package fills the stream, index and packets; handlers read them
 * through the getters.
 */
package fm.icelink;

/**
 * RTCP packets received on a link, with the stream they belong to.
 */
public class LinkReceiveRTCPArgs extends BaseLinkArgs
{
    private Stream _stream;
    private int _streamIndex;
    private RTCPPacket[] _packets;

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

    public RTCPPacket[] getPackets()
    {
        return _packets;
    }

    void setPackets(RTCPPacket[] value)
    {
        _packets = value;
    }
}
