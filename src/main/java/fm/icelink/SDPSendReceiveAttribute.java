package fm.icelink;

/**
 * The stream sends and receives: "a=sendrecv".
 */
public class SDPSendReceiveAttribute extends SDPAttribute
{
    public SDPSendReceiveAttribute()
    {
        super("sendrecv");
    }
}
