/*
 * Stores the ICE password as the attribute value. getPassword returns it through getValue.
 */
package fm.icelink;

/**
 * The ICE password: "a=ice-pwd:value".
 */
public class SDPIcePasswordAttribute extends SDPAttribute
{
    public SDPIcePasswordAttribute(String password)
    {
        super("ice-pwd", password);
    }

    public String getPassword()
    {
        return getValue();
    }
}
