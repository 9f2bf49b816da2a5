package fm.icelink;

/**
 * The stream only sends: "a=sendonly".
 */
public class SDPSendOnlyAttribute extends SDPAttribute
{
    public SDPSendOnlyAttribute()
    {
        super("sendonly");
    }
}
