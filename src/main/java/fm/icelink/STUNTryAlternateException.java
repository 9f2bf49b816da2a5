package fm.icelink;

/**
 * 300, Try Alternate: the request goes to another server.
 */
public class STUNTryAlternateException extends STUNErrorException
{
    public STUNTryAlternateException(STUNMessage response)
    {
        super(response);
    }

    public STUNAlternateServerAttribute getAlternateServer()
    {
        return (STUNAlternateServerAttribute)getResponse().getAttribute(0x8023);
    }
}
