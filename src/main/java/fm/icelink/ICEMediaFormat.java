/*
 * Holds one RTP payload format of a media stream: the payload type number, plus the encoding name,
 * clock rate and encoding parameters that an rtpmap line pairs with it. All four values are set
 * once in the constructor and have no setters.
 */
package fm.icelink;

/**
 * An RTP payload format of a media stream, as an rtpmap attribute gives it.
 */
class ICEMediaFormat
{
    private final int _rtpPayloadType;
    private final String _encodingName;
    private final int _clockRate;
    private final String _encodingParameters;

    public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters)
    {
        _rtpPayloadType = rtpPayloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    public int getRtpPayloadType()
    {
        return _rtpPayloadType;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public String getEncodingParameters()
    {
        return _encodingParameters;
    }
}
