package fm.icelink;

import fm.Holder;
import fm.IntegerHolder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A UDP socket on a virtual adapter, with the members of fm.UdpSocket.
 */
class VirtualUdpSocket
{
    private static final Object[] _closed = new Object[0];
    private final VirtualAdapter _adapter;
    private final LinkedBlockingQueue<Object[]> _received = new LinkedBlockingQueue<Object[]>();
    private String _ipAddress;
    private int _port = -1;

    public VirtualUdpSocket(VirtualAdapter adapter)
    {
        _adapter = adapter;
    }

    /**
     * Port 0 takes a free port; a taken port throws.
     */
    public void bind(String ipAddress, int port)
    {
        int bound = VirtualAdapter.bind("udp", ipAddress, port, this);
        if (bound < 0)
        {
            throw new IllegalStateException("Virtual port " + port + " is in use.");
        }
        _ipAddress = ipAddress;
        _port = bound;
    }

    public String getLocalIPAddress()
    {
        return _ipAddress;
    }

    public int getLocalPort()
    {
        return _port;
    }

    /**
     * Hands the datagram to the socket bound there, if any (like a network, it is lost if none);
     * -1 once closed.
     */
    public int sendTo(byte[] data, String ipAddress, int port)
    {
        if (_port < 0)
        {
            return -1;
        }
        Object target = VirtualAdapter.find("udp", ipAddress, port);
        if (target instanceof VirtualUdpSocket)
        {
            ((VirtualUdpSocket)target)._received.offer(new Object[] { data.clone(), _ipAddress, _port });
        }
        return data.length;
    }

    /**
     * Waits for the next datagram; null once closed.
     */
    public byte[] receive(Holder<String> ipAddress, IntegerHolder port)
    {
        try
        {
            Object[] datagram = _received.take();
            if (datagram == _closed)
            {
                _received.offer(_closed);
                return null;
            }
            ipAddress.setValue((String)datagram[1]);
            port.setValue((Integer)datagram[2]);
            return (byte[])datagram[0];
        }
        catch (InterruptedException ex)
        {
            return null;
        }
    }

    public void close()
    {
        VirtualAdapter.unbind("udp", _ipAddress, _port, this);
        _port = -1;
        _received.offer(_closed);
    }
}
