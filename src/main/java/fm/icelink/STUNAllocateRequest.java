package fm.icelink;

/**
 * Asks a TURN server for a relayed address.
 */
public class STUNAllocateRequest extends STUNMessage
{
    public STUNAllocateRequest()
    {
        super(Request, Allocate);
    }

    public void setRequestedTransport(STUNRequestedTransportAttribute value)
    {
        setAttribute(0x0019, value);
    }

    public void setEvenPort(STUNEvenPortAttribute value)
    {
        setAttribute(0x0018, value);
    }
}
