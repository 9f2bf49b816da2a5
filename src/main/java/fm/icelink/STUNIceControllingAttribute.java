package fm.icelink;

/**
 * Sent by the controlling agent, with its tie breaker (RFC 8445).
 */
public class STUNIceControllingAttribute extends STUNAttribute
{
    public STUNIceControllingAttribute(long tieBreaker)
    {
        super(0x802A, number(tieBreaker, 8));
    }

    public long getTieBreaker()
    {
        return getNumber();
    }
}
