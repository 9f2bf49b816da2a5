package fm.icelink;

/**
 * Sent by the controlled agent, with its tie breaker (RFC 8445).
 */
public class STUNIceControlledAttribute extends STUNAttribute
{
    public STUNIceControlledAttribute(long tieBreaker)
    {
        super(0x8029, number(tieBreaker, 8));
    }

    public long getTieBreaker()
    {
        return getNumber();
    }
}
