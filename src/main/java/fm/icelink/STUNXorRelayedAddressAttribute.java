package fm.icelink;

/**
 * The relayed address a TURN server allocated, XOR-mixed.
 */
public class STUNXorRelayedAddressAttribute extends STUNAddressAttribute
{
    public STUNXorRelayedAddressAttribute(String ipAddress, int port)
    {
        super(0x0016, true, ipAddress, port);
    }
}
