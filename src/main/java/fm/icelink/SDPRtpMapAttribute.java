/*
 * Holds one rtpmap attribute's payload type, encoding name, clock rate and optional parameters,
 * read from split text by parseValue and written back by getValue.
 */
package fm.icelink;

/**
 * What an RTP payload type stands for: "a=rtpmap:96 opus/48000/2".
 */
public class SDPRtpMapAttribute extends SDPAttribute
{
    private final int _payloadType;
    private final String _encodingName;
    private final int _clockRate;
    private final String _encodingParameters;

    public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        super("rtpmap");
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    static SDPRtpMapAttribute parseValue(String[] parts)
    {
        // parts[0] is the payload type and parts[1] the encoding: "opus/48000/2" gives name opus,
        // rate 48000 and parameters "2", and without a third piece the parameters are null. A
        // missing rate or a non-number throws.
        String[] encoding = parts[1].split("/");
        return new SDPRtpMapAttribute(Integer.parseInt(parts[0]), encoding[0], Integer.parseInt(encoding[1]), encoding.length > 2 ? encoding[2] : null);
    }

    public int getPayloadType()
    {
        return _payloadType;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    /**
     * Gets the channel count for audio; null when not given.
     */
    public String getEncodingParameters()
    {
        return _encodingParameters;
    }

    @Override
    public String getValue()
    {
        // Null parameters drop the last slash, so 0, PCMU, 8000, null gives "0 PCMU/8000".
        return _payloadType + " " + _encodingName + "/" + _clockRate + (_encodingParameters == null ? "" : "/" + _encodingParameters);
    }
}
