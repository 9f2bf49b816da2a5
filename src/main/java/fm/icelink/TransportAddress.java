/*
 * Holds an immutable IP address and port. equals and hashCode use both, so equal addresses work as
 * map and set keys. toString gives the host:port text that virtual adapters build their socket
 * keys from.
 */
package fm.icelink;

/**
 * An IP address and port, equal to another with the same two.
 */
public class TransportAddress
{
    private final String _ipAddress;
    private final int _port;

    public TransportAddress(String ipAddress, int port)
    {
        _ipAddress = ipAddress;
        _port = port;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    /**
     * Whether the address is the wildcard, 0.0.0.0 or ::.
     */
    public static boolean isAny(String ipAddress)
    {
        // This is a plain string comparison, so other spellings of the wildcard, such as "::0",
        // return false.
        return "0.0.0.0".equals(ipAddress) || "::".equals(ipAddress) || "0:0:0:0:0:0:0:0".equals(ipAddress);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TransportAddress && ((TransportAddress)o)._port == _port && java.util.Objects.equals(((TransportAddress)o)._ipAddress, _ipAddress);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(_ipAddress, _port);
    }

    @Override
    public String toString()
    {
        return (_ipAddress != null && _ipAddress.indexOf(':') >= 0 ? "[" + _ipAddress + "]" : _ipAddress) + ":" + _port;
    }
}
