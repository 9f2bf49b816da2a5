package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * A video codec: encodes local frames, decodes a peer's, and packetizes for RTP. Its registration
 * names it and gives its key, under which frames cache what it encodes.
 */
public abstract class VideoCodec
{
    private String _key;
    private String _encodingName;
    private int _clockRate;
    private int _payloadType = -1;

    void initialize(String key, String encodingName, int clockRate)
    {
        _key = key;
        _encodingName = encodingName;
        _clockRate = clockRate;
    }

    public String getKey()
    {
        return _key;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public int getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(int value)
    {
        _payloadType = value;
    }

    /**
     * The encoded frame; null when there is none to send for this input.
     */
    protected abstract byte[] encodeInternal(VideoBuffer frame);

    /**
     * The decoded frame; null when it cannot be decoded.
     */
    protected abstract VideoBuffer decodeInternal(byte[] encodedFrame);

    public abstract RTPPacket[] packetize(byte[] encodedFrame);

    /**
     * An encoded frame once its packets have come; null before.
     */
    public abstract byte[] depacketize(RTPPacket packet);

    /**
     * Whether decoding has to wait for a key frame, which a PLI then asks for.
     */
    public boolean decoderNeedsKeyFrame()
    {
        return false;
    }

    /**
     * RTCP from the peer, such as a PLI for an encoder.
     */
    public void processRTCP(RTCPPacket[] packets)
    {
    }

    protected void destroyInternal()
    {
    }
}
