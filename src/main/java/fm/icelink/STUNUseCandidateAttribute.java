package fm.icelink;

/**
 * Asks the controlled agent to use the pair a check went over (RFC 8445).
 */
public class STUNUseCandidateAttribute extends STUNAttribute
{
    public STUNUseCandidateAttribute()
    {
        super(0x0025, new byte[0]);
    }
}
