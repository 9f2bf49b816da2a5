package fm.icelink;

/**
 * The nonce a server hands out for long-term credentials.
 */
public class STUNNonceAttribute extends STUNAttribute
{
    public STUNNonceAttribute(String value)
    {
        super(0x0015, value);
    }

    public String getValue()
    {
        return getText();
    }
}
