/*
 * Holds an SDP media line's media type, port, transport protocol and format text, and parses such
 * a line into the matching class. parse picks the SCTP media class when the protocol contains
 * "SCTP" and the RTP class with numeric payload types when it contains "RTP/". Any other line uses
 * this class.
 */
package fm.icelink;

/**
 * A media line: "m=type port protocol formats".
 */
public class SDPMedia
{
    private final String _mediaType;
    private final int _transportPort;
    private final String _transportProtocol;
    private final String _formatDescription;

    public SDPMedia(String mediaType, int transportPort, String transportProtocol, String formatDescription)
    {
        _mediaType = mediaType;
        _transportPort = transportPort;
        _transportProtocol = transportProtocol;
        _formatDescription = formatDescription;
    }

    public String getMediaType()
    {
        return _mediaType;
    }

    public int getTransportPort()
    {
        return _transportPort;
    }

    public String getTransportProtocol()
    {
        return _transportProtocol;
    }

    public String getFormatDescription()
    {
        return _formatDescription;
    }

    /**
     * Reads the text after "m=": SCTP and RTP media get their own classes.
     */
    static SDPMedia parse(String text)
    {
        // A limit of 4 keeps all formats in the last field, so "audio 9 RTP/SAVPF 111 0" gives the
        // formats "111 0".
        String[] parts = text.trim().split("\\s+", 4);
        if (parts.length < 4)
        {
            throw new IllegalArgumentException("Not an SDP media line: " + text);
        }
        // Drops any "/count" suffix, so "9/2" gives port 9.
        int port = Integer.parseInt(parts[1].split("/")[0]);
        // SCTP is tested first, so a protocol containing both "SCTP" and "RTP/" is taken as SCTP.
        if (parts[2].indexOf("SCTP") >= 0)
        {
            return new SDPSctpMedia(parts[0], port, parts[2], parts[3]);
        }
        if (parts[2].indexOf("RTP/") >= 0)
        {
            String[] formats = parts[3].split("\\s+");
            int[] payloadTypes = new int[formats.length];
            for (int i = 0; i < formats.length; i++)
            {
                // Every format must be an integer for RTP media, or parseInt throws
                // NumberFormatException.
                payloadTypes[i] = Integer.parseInt(formats[i]);
            }
            return new SDPRtpAvpMedia(parts[0], port, parts[2], payloadTypes);
        }
        return new SDPMedia(parts[0], port, parts[2], parts[3]);
    }

    @Override
    public String toString()
    {
        return "m=" + _mediaType + " " + _transportPort + " " + _transportProtocol + " " + _formatDescription;
    }
}
