package fm.icelink;

/**
 * The RTCP port, with its address when given (RFC 3605): "a=rtcp:port IN IP4 address".
 */
public class SDPRtcpAttribute extends SDPAttribute
{
    private final int _port;
    private final String _address;

    public SDPRtcpAttribute(int port, String address)
    {
        super("rtcp");
        _port = port;
        _address = address;
    }

    public int getPort()
    {
        return _port;
    }

    public String getAddress()
    {
        return _address;
    }

    @Override
    public String getValue()
    {
        return _port + (_address == null ? "" : " " + SDPConnectionData.network(_address));
    }
}
