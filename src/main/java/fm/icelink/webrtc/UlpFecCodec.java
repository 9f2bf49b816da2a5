package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * ULPFEC (RFC 5109): offered so the peer can send it; FEC travels inside RED and is used by
 * FecReceiver, so it codes nothing itself.
 */
public class UlpFecCodec extends VideoCodec
{
    @Override
    protected byte[] encodeInternal(VideoBuffer frame)
    {
        return null;
    }

    @Override
    protected VideoBuffer decodeInternal(byte[] encodedFrame)
    {
        return null;
    }

    @Override
    public RTPPacket[] packetize(byte[] encodedFrame)
    {
        return null;
    }

    @Override
    public byte[] depacketize(RTPPacket packet)
    {
        return null;
    }
}
