package fm.icelink;

/**
 * A link ended: raised to each stream.
 */
public class StreamLinkDownArgs extends BaseLinkArgs
{
    private final int _streamIndex;

    StreamLinkDownArgs(Link link, int streamIndex)
    {
        with(link);
        _streamIndex = streamIndex;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }
}
