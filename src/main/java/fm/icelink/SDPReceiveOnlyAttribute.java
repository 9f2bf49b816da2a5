package fm.icelink;

/**
 * The stream only receives: "a=recvonly".
 */
public class SDPReceiveOnlyAttribute extends SDPAttribute
{
    public SDPReceiveOnlyAttribute()
    {
        super("recvonly");
    }
}
