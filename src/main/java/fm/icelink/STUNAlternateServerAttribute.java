package fm.icelink;

/**
 * The server to try instead.
 */
public class STUNAlternateServerAttribute extends STUNAddressAttribute
{
    public STUNAlternateServerAttribute(String ipAddress, int port)
    {
        super(0x8023, false, ipAddress, port);
    }
}
