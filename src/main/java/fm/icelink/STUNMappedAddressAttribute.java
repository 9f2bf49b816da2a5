package fm.icelink;

/**
 * The address a server saw a request come from.
 */
public class STUNMappedAddressAttribute extends STUNAddressAttribute
{
    public STUNMappedAddressAttribute(String ipAddress, int port)
    {
        super(0x0001, false, ipAddress, port);
    }
}
