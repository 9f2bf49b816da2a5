package fm.icelink;

import fm.SingleAction;
import fm.UdpSocket;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A relay a TURN server holds for a client (RFC 8656 §5): its id, the client's credentials and a
 * lifetime, at whose end the expiry callback runs unless the allocation was closed.
 */
class TURNAllocation
{
    private final byte[] _id;
    private final UdpSocket _relaySocket;
    private final TransportAddress _serverAddress;
    private final String _username;
    private final String _password;
    private final ScheduledFuture<?> _expiry;
    private volatile boolean _expired;
    private volatile boolean _closed;

    /**
     * The relay socket is null for allocations that relay over their own TCP sockets.
     */
    public TURNAllocation(byte[] id, UdpSocket relaySocket, TransportAddress serverAddress, String username, String password, int lifetime, final SingleAction<TURNAllocation> onExpired)
    {
        _id = id;
        _relaySocket = relaySocket;
        _serverAddress = serverAddress;
        _username = username;
        _password = password;
        _expiry = ICEUdpMessageBroker._scheduler.schedule(new Runnable()
        {
            public void run()
            {
                if (!_closed)
                {
                    _expired = true;
                    if (onExpired != null)
                    {
                        onExpired.invoke(TURNAllocation.this);
                    }
                }
            }
        }, lifetime, TimeUnit.SECONDS);
    }

    public byte[] getId()
    {
        return _id;
    }

    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getPassword()
    {
        return _password;
    }

    public boolean getIsExpired()
    {
        return _expired;
    }

    public boolean getIsClosed()
    {
        return _closed;
    }

    public String getLocalIPAddress()
    {
        return _relaySocket.getLocalIPAddress();
    }

    public int getLocalPort()
    {
        return _relaySocket.getLocalPort();
    }

    public void close()
    {
        _closed = true;
        _expiry.cancel(false);
        _relaySocket.close();
    }
}
