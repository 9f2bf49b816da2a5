package fm.icelink;

/**
 * A message on an SCTP stream: its payload, payload protocol identifier and ordering.
 */
public class SCTPMessage
{
    private final byte[] _payload;
    private long _payloadType;
    private boolean _unordered;

    public SCTPMessage(byte[] payload)
    {
        _payload = payload;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    public long getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(long value)
    {
        _payloadType = value;
    }

    public boolean getUnordered()
    {
        return _unordered;
    }

    public void setUnordered(boolean value)
    {
        _unordered = value;
    }
}
