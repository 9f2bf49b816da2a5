package fm.icelink;

/**
 * Asks a server what address a request comes from.
 */
public class STUNBindingRequest extends STUNMessage
{
    public STUNBindingRequest()
    {
        super(Request, Binding);
    }
}
