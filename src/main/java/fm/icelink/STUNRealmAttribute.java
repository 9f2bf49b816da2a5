/*
 * Wraps a realm string as STUN attribute type 0x0014 and reads it back as text.
 */
package fm.icelink;

/**
 * The realm of long-term credentials.
 */
public class STUNRealmAttribute extends STUNAttribute
{
    public STUNRealmAttribute(String value)
    {
        super(0x0014, value);
    }

    public String getValue()
    {
        return getText();
    }
}
