/*
 * Emulates TCP in memory between sockets on virtual adapters. A listener binds its port in
 * VirtualAdapter. connectAsync looks the listener up, makes an accepted socket for it, pairs the
 * two as peers and queues the accepted socket on the listener. acceptAsync then takes it from that
 * queue on its own thread. send copies bytes into the peer's incoming queue and receive drains its
 * own. An empty chunk marks end of stream, and close queues such markers, plus a closed
 * placeholder for listeners, to wake any blocked reader or accept.
 */
package fm.icelink;

import fm.Log;
import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A TCP socket on a virtual adapter, with the members of fm.TcpSocket: a listener that accepts,
 * or a stream socket that connects or was accepted. Callbacks run on worker threads.
 */
class VirtualTcpSocket
{
    private final VirtualAdapter _adapter;
    private final LinkedBlockingQueue<VirtualTcpSocket> _pending = new LinkedBlockingQueue<VirtualTcpSocket>();
    private String _ipAddress;
    private int _port;
    private boolean _listening;
    private volatile boolean _closed;
    private final LinkedBlockingQueue<byte[]> _incoming = new LinkedBlockingQueue<byte[]>();
    /**
     * Holds what is left of a chunk that was larger than the last receive buffer.
     */
    private byte[] _rest = new byte[0];
    /**
     * Set on both sides by connectAsync; stays null until the socket is connected.
     */
    private VirtualTcpSocket _peer;

    /**
     * A listener on the adapter's address and the port (0 for a free one).
     */
    public VirtualTcpSocket(VirtualAdapter adapter, int port)
    {
        _adapter = adapter;
        _ipAddress = adapter.getIPAddress();
        // Port 0 takes the next free port. A taken port returns -1, which is checked below after
        // the fields are set.
        _port = VirtualAdapter.bind("tcp", _ipAddress, port, this);
        _listening = true;
        if (_port < 0)
        {
            throw new IllegalStateException("Virtual port " + port + " is in use.");
        }
    }

    /**
     * A stream socket, not yet connected.
     */
    public VirtualTcpSocket(VirtualAdapter adapter)
    {
        _adapter = adapter;
        _ipAddress = adapter.getIPAddress();
    }

    public void acceptAsync(final TcpAcceptArgs args)
    {
        worker(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Blocks this worker thread until a connect queues a socket or close queues
                    // its closed placeholder. Each acceptAsync call consumes exactly one entry.
                    VirtualTcpSocket accepted = _pending.take();
                    // A closed entry, such as the placeholder from close, is reported as a
                    // failure.
                    if (accepted._closed)
                    {
                        throw new Exception("Virtual socket is closed.");
                    }
                    // No real socket exists, so none is passed. The virtual one rides in a dynamic
                    // value that TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket reads back.
                    TcpAcceptSuccessArgs success = new TcpAcceptSuccessArgs(null, args.getState());
                    success.setDynamicValue(TcpAcceptSuccessArgsExtensions._virtualAcceptSocketKey, accepted);
                    call(args.getOnSuccess(), success);
                }
                catch (Exception ex)
                {
                    call(args.getOnFailure(), new TcpAcceptFailureArgs(ex, args.getState()));
                }
                // onComplete runs after either success or failure.
                call(args.getOnComplete(), new TcpAcceptCompleteArgs(args.getState()));
            }
        });
    }

    public void connectAsync(final TcpConnectArgs args)
    {
        worker(new Runnable()
        {
            public void run()
            {
                try
                {
                    Object listener = VirtualAdapter.find("tcp", args.getIPAddress(), args.getPort());
                    // instanceof also rejects null, which is what find returns when nothing is
                    // bound on that address.
                    if (!(listener instanceof VirtualTcpSocket) || ((VirtualTcpSocket)listener)._closed)
                    {
                        throw new Exception("Virtual connection refused.");
                    }
                    // The accepted socket is built as a stream socket and is never bound in the
                    // adapter. It reports the listener's port as its local port.
                    VirtualTcpSocket accepted = new VirtualTcpSocket(((VirtualTcpSocket)listener)._adapter);
                    accepted._port = ((VirtualTcpSocket)listener)._port;
                    // The connecting side gets an ephemeral port only now, when it connects.
                    _port = VirtualAdapter.bind("tcp", _ipAddress, 0, VirtualTcpSocket.this);
                    // The peers are linked before the socket is queued, so the accepted side can
                    // send as soon as an accept takes it.
                    accepted._peer = VirtualTcpSocket.this;
                    _peer = accepted;
                    ((VirtualTcpSocket)listener)._pending.offer(accepted);
                    call(args.getOnSuccess(), args);
                }
                catch (Exception ex)
                {
                    call(args.getOnFailure(), args);
                }
                call(args.getOnComplete(), args);
            }
        });
    }

    /**
     * Writes all the bytes; -1 once closed.
     */
    public int send(byte[] data)
    {
        if (_closed || _peer == null || _peer._closed)
        {
            return -1;
        }
        // Cloned so the caller may reuse its array. Each send becomes one chunk, and a zero-length
        // send queues an empty chunk that the peer's receive treats as end of stream.
        _peer._incoming.offer(data.clone());
        return data.length;
    }

    /**
     * Reads what has come, up to the buffer's length; -1 once closed.
     */
    public int receive(byte[] buffer)
    {
        try
        {
            if (_rest.length == 0)
            {
                _rest = _incoming.take();
            }
            // An empty chunk is the end marker. It is put back so that every later receive also
            // returns -1 instead of blocking.
            if (_rest.length == 0)
            {
                _incoming.offer(_rest);
                return -1;
            }
            // Example: with a 10-byte chunk and a 4-byte buffer, receive returns 4 and keeps 6
            // bytes, then returns 4, then 2.
            int length = Math.min(buffer.length, _rest.length);
            System.arraycopy(_rest, 0, buffer, 0, length);
            _rest = java.util.Arrays.copyOfRange(_rest, length, _rest.length);
            return length;
        }
        catch (InterruptedException ex)
        {
            // An interrupted wait is reported as -1, the same as a closed socket.
            return -1;
        }
    }

    public void close()
    {
        _closed = true;
        // The two-argument remove drops the entry only if it still maps to this socket. An
        // accepted socket shares its listener's port, so closing it leaves the listener bound.
        VirtualAdapter.unbind("tcp", _ipAddress, _port, this);
        if (_listening)
        {
            // One closed placeholder ends one blocked or future accept.
            VirtualTcpSocket end = new VirtualTcpSocket(_adapter);
            end._closed = true;
            _pending.offer(end);
        }
        // End markers wake this socket's own blocked receive and tell the peer's receive that the
        // stream has ended.
        _incoming.offer(new byte[0]);
        if (_peer != null)
        {
            _peer._incoming.offer(new byte[0]);
        }
    }

    public boolean getIsClosed()
    {
        return _closed;
    }

    public String getLocalIPAddress()
    {
        return _ipAddress;
    }

    public int getLocalPort()
    {
        return _port;
    }

    private static void worker(Runnable body)
    {
        // A new daemon thread per call, so threads left blocked on a queue do not keep the JVM
        // alive.
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private static <T> void call(SingleAction<T> callback, T args)
    {
        try
        {
            if (callback != null)
            {
                callback.invoke(args);
            }
        }
        catch (Exception ex)
        {
            // Callback exceptions are logged rather than thrown, so the worker goes on and
            // onComplete still runs.
            Log.error("Virtual TCP socket callback threw.", ex);
        }
    }
}
