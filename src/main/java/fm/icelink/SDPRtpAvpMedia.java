/*
 * Builds media lines whose format list is RTP payload types, and maps between transport profile
 * strings and RtpMode.
 */
package fm.icelink;

/**
 * RTP media: the formats are payload types.
 */
public class SDPRtpAvpMedia extends SDPMedia
{
    private final int[] _payloadTypes;

    public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes)
    {
        super(mediaType, transportPort, transportProtocol, join(payloadTypes));
        _payloadTypes = payloadTypes;
    }

    private static String join(int[] payloadTypes)
    {
        StringBuilder sb = new StringBuilder();
        for (int payloadType : payloadTypes)
        {
            // Spaces go only between numbers: {111, 0, 8} gives "111 0 8", and an empty array
            // gives an empty list.
            sb.append(sb.length() > 0 ? " " : "").append(payloadType);
        }
        return sb.toString();
    }

    public int[] getPayloadTypes()
    {
        // Returns the array stored at construction, not a copy.
        return _payloadTypes;
    }

    /**
     * AVPF profiles (with feedback) are Extended, others Basic.
     */
    public static RtpMode toRtpMode(String transportProtocol)
    {
        return transportProtocol.endsWith("AVPF") ? RtpMode.Extended : RtpMode.Basic;
    }

    public static String fromRtpMode(RtpMode rtpMode, boolean encrypted)
    {
        // Extended with encryption gives "RTP/SAVPF"; Basic without it gives "RTP/AVP".
        return (encrypted ? "RTP/SAVP" : "RTP/AVP") + (rtpMode == RtpMode.Extended ? "F" : "");
    }
}
