package fm.icelink;

/**
 * Asks for an even relayed port, and with reserve for the next one to be kept too.
 */
public class STUNEvenPortAttribute extends STUNAttribute
{
    public STUNEvenPortAttribute(boolean reserve)
    {
        super(0x0018, new byte[] { (byte)(reserve ? 0x80 : 0) });
    }
}
