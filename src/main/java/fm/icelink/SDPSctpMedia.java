package fm.icelink;

/**
 * SCTP media for data channels: the format is the SCTP protocol.
 */
public class SDPSctpMedia extends SDPMedia
{
    public SDPSctpMedia(String mediaType, int transportPort, String transportProtocol, String sctpProtocol)
    {
        super(mediaType, transportPort, transportProtocol, sctpProtocol);
    }

    /**
     * SCTP over DTLS over UDP (RFC 8841).
     */
    public static String getDtlsSctpTransportProtocol()
    {
        return "UDP/DTLS/SCTP";
    }
}
