package fm.icelink;

/**
 * Which side starts DTLS (RFC 4145): active, passive or actpass: "a=setup:value".
 */
public class SDPSetupAttribute extends SDPAttribute
{
    public SDPSetupAttribute(String setup)
    {
        super("setup", setup);
    }

    public String getSetup()
    {
        return getValue();
    }
}
