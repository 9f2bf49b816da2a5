package fm.icelink;

/**
 * A link to a peer was made: raised to each of the conference's streams, with its index.
 */
public class StreamLinkInitArgs extends BaseLinkArgs
{
    private final int _streamIndex;

    StreamLinkInitArgs(Link link, int streamIndex)
    {
        with(link);
        _streamIndex = streamIndex;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }
}
