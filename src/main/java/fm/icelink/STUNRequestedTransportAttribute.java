package fm.icelink;

/**
 * The transport a TURN client wants relayed, by IP protocol number.
 */
public class STUNRequestedTransportAttribute extends STUNAttribute
{
    public STUNRequestedTransportAttribute(int protocol)
    {
        super(0x0019, new byte[] { (byte)protocol, 0, 0, 0 });
    }

    public static int getUdpProtocol()
    {
        return 17;
    }
}
