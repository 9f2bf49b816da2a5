package fm.icelink;

import fm.SingleAction;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Datagrams for a DTLS connection: sent through the sender, received from what the network hands
 * in. The receive queue is bounded (datagrams past it are dropped, as a network would); after the
 * handshake, received datagrams go to the connection instead.
 */
public class DTLSUdpTransport
{
    private final int _mtu;
    private final SingleAction<byte[]> _sender;
    private final ArrayBlockingQueue<byte[]> _received = new ArrayBlockingQueue<byte[]>(128);
    private volatile DTLSTransport _connection;
    private volatile boolean _closed;

    public DTLSUdpTransport(int mtu, SingleAction<byte[]> sender)
    {
        _mtu = mtu;
        _sender = sender;
    }

    public void deliverReceivedPacket(byte[] packet)
    {
        DTLSTransport connection = _connection;
        if (connection != null)
        {
            connection.handle(packet);
        }
        else
        {
            _received.offer(packet);
        }
    }

    /**
     * The next datagram, or null when none comes within the wait. Throws once closed.
     */
    byte[] receive(long waitMillis) throws Exception
    {
        if (_closed)
        {
            throw new Exception("DTLS transport is closed.");
        }
        byte[] packet = _received.poll(Math.max(0, waitMillis), TimeUnit.MILLISECONDS);
        if (_closed)
        {
            throw new Exception("DTLS transport is closed.");
        }
        return packet;
    }

    void send(byte[] datagram)
    {
        if (!_closed)
        {
            _sender.invoke(datagram);
        }
    }

    /**
     * The largest datagram to send: the MTU less IPv6 and UDP headers.
     */
    int getSendLimit()
    {
        return _mtu - 48;
    }

    void setConnection(DTLSTransport connection)
    {
        _connection = connection;
        for (byte[] packet; (packet = _received.poll()) != null; )
        {
            connection.handle(packet);
        }
    }

    public void close()
    {
        _closed = true;
        _received.offer(new byte[0]);
    }
}
