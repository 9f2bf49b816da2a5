package fm.icelink.webrtc;

/**
 * A whole RTP packet, as received or recovered.
 */
class FecRawPacket
{
    private final byte[] _data;

    FecRawPacket(byte[] data)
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
