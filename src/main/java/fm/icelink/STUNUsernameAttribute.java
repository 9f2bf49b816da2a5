package fm.icelink;

/**
 * The user name of a request.
 */
public class STUNUsernameAttribute extends STUNAttribute
{
    public STUNUsernameAttribute(String value)
    {
        super(0x0006, value);
    }

    public String getValue()
    {
        return getText();
    }
}
