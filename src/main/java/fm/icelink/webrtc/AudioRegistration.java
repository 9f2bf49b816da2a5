package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * An audio codec AudioStream can offer: its encoding name, clock rate, channels, static payload
 * type and the callback that creates an instance.
 */
class AudioRegistration
{
    private String _encodingName;
    private int _clockRate;
    private int _channels;
    private int _staticPayloadType = -1;
    private EmptyFunction _createCodecCallback;
    private boolean _preferred;

    /**
     * The name, clock rate and channels ("opus/48000/2"); buffers cache encoded data under it.
     */
    public String getKey()
    {
        return _encodingName + "/" + _clockRate + "/" + _channels;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public void setEncodingName(String value)
    {
        _encodingName = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public int getChannels()
    {
        return _channels;
    }

    public void setChannels(int value)
    {
        _channels = value;
    }

    /**
     * The channel count when there are two or more, as rtpmap gives it (RFC 8866 §6.6).
     */
    public String getEncodingParameters()
    {
        return _channels > 1 ? Integer.toString(_channels) : null;
    }

    public int getStaticPayloadType()
    {
        return _staticPayloadType;
    }

    public void setStaticPayloadType(int value)
    {
        _staticPayloadType = value;
    }

    public void setCreateCodecCallback(EmptyFunction value)
    {
        _createCodecCallback = value;
    }

    public boolean getPreferred()
    {
        return _preferred;
    }

    public void setPreferred(boolean value)
    {
        _preferred = value;
    }

    /**
     * A new codec of this registration, for the usage; the conference, link and peer are those it
     * serves. Throws when the callback makes none.
     */
    public AudioCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState)
    {
        AudioCodec codec = (AudioCodec)_createCodecCallback.invoke();
        if (codec == null)
        {
            throw new IllegalStateException("No " + getKey() + " codec could be created.");
        }
        codec.initialize(getKey(), _encodingName, _clockRate, _channels);
        return codec;
    }
}
