package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * RED (RFC 2198): offered so the peer can send it; RED packets are unwrapped by FecReceiver
 * before any codec, so it codes nothing itself.
 */
public class RedCodec extends VideoCodec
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
