package fm.icelink;

import java.util.HashMap;

/**
 * A network adapter in memory: virtual sockets bound on its address reach each other, and the
 * sockets of other adapters, without the operating system.
 */
class VirtualAdapter
{
    /**
     * Every bound virtual socket, UDP and TCP, by "udp|tcp ip:port".
     */
    private static final HashMap<String, Object> _sockets = new HashMap<String, Object>();
    private static int _nextPort = 49152;
    private final String _ipAddress;

    public VirtualAdapter(String ipAddress)
    {
        _ipAddress = ipAddress;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    /**
     * Binds a socket; port 0 takes a free one. Returns the port, or -1 when it is taken.
     */
    static synchronized int bind(String protocol, String ipAddress, int port, Object socket)
    {
        while (port == 0 && _sockets.containsKey(protocol + " " + new TransportAddress(ipAddress, _nextPort)))
        {
            _nextPort = _nextPort == 65535 ? 49152 : _nextPort + 1;
        }
        port = port == 0 ? _nextPort : port;
        return _sockets.putIfAbsent(protocol + " " + new TransportAddress(ipAddress, port), socket) == null ? port : -1;
    }

    static synchronized Object find(String protocol, String ipAddress, int port)
    {
        return _sockets.get(protocol + " " + new TransportAddress(ipAddress, port));
    }

    static synchronized void unbind(String protocol, String ipAddress, int port, Object socket)
    {
        _sockets.remove(protocol + " " + new TransportAddress(ipAddress, port), socket);
    }
}
