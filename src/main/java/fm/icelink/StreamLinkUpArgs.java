package fm.icelink;

/**
 * A link connected: raised to each stream with what was negotiated for it (the formats both
 * sides share, with the payload types the offer gave them).
 */
public class StreamLinkUpArgs extends BaseLinkArgs
{
    private final int _streamIndex;
    private final Stream _negotiatedStream;

    StreamLinkUpArgs(Link link, int streamIndex, Stream negotiatedStream)
    {
        with(link);
        _streamIndex = streamIndex;
        _negotiatedStream = negotiatedStream;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }
}
