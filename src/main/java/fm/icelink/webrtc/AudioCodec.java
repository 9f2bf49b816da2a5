package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * An audio codec; a library caller writes the codecs and registers them with AudioStream. Its
 * registration names it and gives its key, under which buffers cache what it encodes.
 */
public abstract class AudioCodec
{
    private String _key;
    private String _encodingName;
    private int _clockRate;
    private int _channels;
    private int _payloadType = -1;

    void initialize(String key, String encodingName, int clockRate, int channels)
    {
        _key = key;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _channels = channels;
    }

    /**
     * Gets the key that encoded output is cached under.
     */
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

    public int getChannels()
    {
        return _channels;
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
     * Encodes a buffer into one or more frames.
     */
    protected abstract byte[][] encodeInternal(AudioBuffer buffer);

    /**
     * The decoded buffer; null when it cannot be decoded.
     */
    protected abstract AudioBuffer decodeInternal(byte[] encodedFrame);

    public abstract RTPPacket[] packetize(byte[] encodedFrame);

    public abstract byte[] depacketize(RTPPacket packet);

    public void processRTCP(RTCPPacket[] packets)
    {
    }

    protected void destroyInternal()
    {
    }
}
