/*
 * Carries an SCTP message a link received to its receive-SCTP handlers. The setters are
 * package-private, so only this package fills the stream, stream index, channel index and message;
 * handlers read them through the getters.
 */
package fm.icelink;

/**
 * An SCTP message received on a channel of a link's stream.
 */
public class LinkReceiveSCTPArgs extends BaseLinkArgs
{
    private Stream _stream;
    private int _streamIndex;
    /**
     * Selects the SCTP channel within the stream, while _streamIndex selects the stream within the
     * link.
     */
    private int _channelIndex;
    private SCTPMessage _message;

    public Stream getStream()
    {
        return _stream;
    }

    void setStream(Stream value)
    {
        _stream = value;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    void setStreamIndex(int value)
    {
        _streamIndex = value;
    }

    public int getChannelIndex()
    {
        return _channelIndex;
    }

    void setChannelIndex(int value)
    {
        _channelIndex = value;
    }

    public SCTPMessage getMessage()
    {
        return _message;
    }

    void setMessage(SCTPMessage value)
    {
        _message = value;
    }
}
