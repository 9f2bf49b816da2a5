/*
 * Bundles a stream, a channel index on that stream and an SCTP message into one value for a send.
 * All three fields are final and set once in the constructor.
 */
package fm.icelink;

/**
 * A message to send on a channel of an SCTP stream.
 */
public class SendSCTPArgs
{
    private final Stream _stream;
    private final int _channelIndex;
    private final SCTPMessage _message;

    public SendSCTPArgs(Stream stream, int channelIndex, SCTPMessage message)
    {
        _stream = stream;
        _channelIndex = channelIndex;
        _message = message;
    }

    public Stream getStream()
    {
        return _stream;
    }

    public int getChannelIndex()
    {
        return _channelIndex;
    }

    public SCTPMessage getMessage()
    {
        return _message;
    }
}
