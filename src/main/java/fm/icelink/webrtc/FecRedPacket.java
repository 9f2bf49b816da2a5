package fm.icelink.webrtc;

/**
 * A whole RTP packet with a RED payload (RFC 2198).
 */
class FecRedPacket
{
    private final byte[] _data;

    FecRedPacket(byte[] data)
    {
        _data = data;
    }

    public byte[] getData()
    {
        return _data;
    }

    public int getLength()
    {
        return _data.length;
    }
}
