package fm.icelink;

/**
 * The SCTP port of a data channel stream (RFC 8841): "a=sctp-port:5000".
 */
public class SDPSctpPortAttribute extends SDPAttribute
{
    private final int _port;

    public SDPSctpPortAttribute(int port)
    {
        super("sctp-port");
        _port = port;
    }

    public int getPort()
    {
        return _port;
    }

    @Override
    public String getValue()
    {
        return Integer.toString(_port);
    }
}
