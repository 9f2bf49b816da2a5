package fm.icelink;

/**
 * The address a server saw a request come from, XOR-mixed.
 */
public class STUNXorMappedAddressAttribute extends STUNAddressAttribute
{
    public STUNXorMappedAddressAttribute(String ipAddress, int port)
    {
        super(0x0020, true, ipAddress, port);
    }
}
