package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * A video codec VideoStream can offer: its encoding name, clock rate, static payload type and the
 * callback that creates an instance.
 */
class VideoRegistration
{
    private String _encodingName;
    private int _clockRate;
    private int _staticPayloadType = -1;
    private EmptyFunction _createCodecCallback;
    private boolean _preferred;

    /**
     * The name and clock rate ("VP8/90000"); frames cache encoded data under it.
     */
    public String getKey()
    {
        return _encodingName + "/" + _clockRate;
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

    /**
     * Video formats take no encoding parameters.
     */
    public String getEncodingParameters()
    {
        return null;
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
    public VideoCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState)
    {
        VideoCodec codec = (VideoCodec)_createCodecCallback.invoke();
        if (codec == null)
        {
            throw new IllegalStateException("No " + getKey() + " codec could be created.");
        }
        codec.initialize(getKey(), _encodingName, _clockRate);
        return codec;
    }
}
