/*
 * Stores the ICE username fragment as the attribute value. getUfrag returns it through getValue.
 */
package fm.icelink;

/**
 * The ICE username fragment: "a=ice-ufrag:value".
 */
public class SDPIceUfragAttribute extends SDPAttribute
{
    public SDPIceUfragAttribute(String ufrag)
    {
        super("ice-ufrag", ufrag);
    }

    public String getUfrag()
    {
        return getValue();
    }
}
