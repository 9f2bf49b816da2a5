package fm.icelink;

/**
 * The stream neither sends nor receives: "a=inactive".
 */
public class SDPInactiveAttribute extends SDPAttribute
{
    public SDPInactiveAttribute()
    {
        super("inactive");
    }
}
