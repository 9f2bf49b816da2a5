// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP socket: a listener bound by the constructor, or a stream socket that connects or was
 * accepted. Accepts and connects run on worker threads and call back there, never inline.
 */
public class TcpSocket
{
    private ServerSocket listener;
    private Socket socket;
    private volatile boolean closed;

    /** A listener on the address and port (0 for any free port). */
    public TcpSocket(String ipAddress, int port)
    {
        try
        {
            listener = new ServerSocket();
            listener.bind(new InetSocketAddress(ipAddress, port));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /** A stream socket, not yet connected. */
    public TcpSocket()
    {
        socket = new Socket();
    }

    private TcpSocket(Socket socket)
    {
        this.socket = socket;
    }

    public void acceptAsync(final TcpAcceptArgs args)
    {
        worker(new Runnable()
        {
            public void run()
            {
                try
                {
                    TcpSocket accepted = new TcpSocket(listener.accept());
                    call(args.getOnSuccess(), new TcpAcceptSuccessArgs(accepted, args.getState()));
                }
                catch (Exception ex)
                {
                    call(args.getOnFailure(), new TcpAcceptFailureArgs(ex, args.getState()));
                }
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
                    socket.connect(new InetSocketAddress(args.getIPAddress(), args.getPort()), args.getTimeout());
                    call(args.getOnSuccess(), args);
                }
                catch (Exception ex)
                {
                    args.setException(ex);
                    call(args.getOnFailure(), args);
                }
                call(args.getOnComplete(), args);
            }
        });
    }

    /** Writes all the bytes to a connected socket; -1 once closed. */
    public int send(byte[] data)
    {
        try
        {
            socket.getOutputStream().write(data);
            return data.length;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    public void close()
    {
        closed = true;
        try
        {
            (listener != null ? listener : socket).close();
        }
        catch (Exception ex)
        {
            Log.debug("Could not close TCP socket.", ex);
        }
    }

    public boolean getIsClosed()
    {
        return closed;
    }

    public String getLocalIPAddress()
    {
        return (listener != null ? listener.getInetAddress() : socket.getLocalAddress()).getHostAddress();
    }

    public int getLocalPort()
    {
        return listener != null ? listener.getLocalPort() : socket.getLocalPort();
    }

    private static void worker(Runnable body)
    {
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
            Log.error("TCP socket callback threw.", ex);
        }
    }
}
