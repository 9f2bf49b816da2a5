package fm.icelink;

/**
 * The largest SCTP message a data channel stream takes (RFC 8841): "a=max-message-size:65536".
 */
public class SDPSctpMaxMessageSizeAttribute extends SDPAttribute
{
    private final long _maxMessageSize;

    public SDPSctpMaxMessageSizeAttribute(long maxMessageSize)
    {
        super("max-message-size");
        _maxMessageSize = maxMessageSize;
    }

    public long getMaxMessageSize()
    {
        return _maxMessageSize;
    }

    @Override
    public String getValue()
    {
        return Long.toString(_maxMessageSize);
    }
}
