package fm.icelink;

/**
 * The peer a TURN client sends to or hears from through its relay, XOR-mixed (RFC 8656 §18.3).
 */
public class STUNXorPeerAddressAttribute extends STUNAddressAttribute
{
    public STUNXorPeerAddressAttribute(String ipAddress, int port)
    {
        super(0x0012, true, ipAddress, port);
    }
}
