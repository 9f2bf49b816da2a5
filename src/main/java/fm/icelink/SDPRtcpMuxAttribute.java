package fm.icelink;

/**
 * RTP and RTCP share one port (RFC 5761): "a=rtcp-mux".
 */
public class SDPRtcpMuxAttribute extends SDPAttribute
{
    public SDPRtcpMuxAttribute()
    {
        super("rtcp-mux");
    }
}
