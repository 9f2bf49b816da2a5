package fm.icelink;

/**
 * A local candidate a link gathered, to signal to its peer.
 */
public class LinkCandidateArgs extends BaseLinkArgs
{
    private final Candidate _candidate;

    LinkCandidateArgs(Link link, Candidate candidate)
    {
        with(link);
        _candidate = candidate;
    }

    public Candidate getCandidate()
    {
        return _candidate;
    }
}
