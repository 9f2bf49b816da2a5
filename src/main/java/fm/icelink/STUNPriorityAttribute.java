package fm.icelink;

/**
 * The priority of the candidate a connectivity check comes from (RFC 8445).
 */
public class STUNPriorityAttribute extends STUNAttribute
{
    public STUNPriorityAttribute(long priority)
    {
        super(0x0024, number(priority, 4));
    }

    public long getPriority()
    {
        return getNumber();
    }
}
