// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** Where to connect, and what to call after: success or failure, then complete, each with these args. */
public class TcpConnectArgs
{
    private final String ipAddress;
    private final int port;
    private final int timeout;
    private Exception exception;
    private SingleAction<TcpConnectArgs> onSuccess, onFailure, onComplete;

    public TcpConnectArgs(String ipAddress, int port, int timeout)
    {
        this.ipAddress = ipAddress;
        this.port = port;
        this.timeout = timeout;
    }

    public String getIPAddress()
    {
        return ipAddress;
    }

    public int getPort()
    {
        return port;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public Exception getException()
    {
        return exception;
    }

    void setException(Exception value)
    {
        exception = value;
    }

    public SingleAction<TcpConnectArgs> getOnSuccess()
    {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpConnectArgs> value)
    {
        onSuccess = value;
    }

    public SingleAction<TcpConnectArgs> getOnFailure()
    {
        return onFailure;
    }

    public void setOnFailure(SingleAction<TcpConnectArgs> value)
    {
        onFailure = value;
    }

    public SingleAction<TcpConnectArgs> getOnComplete()
    {
        return onComplete;
    }

    public void setOnComplete(SingleAction<TcpConnectArgs> value)
    {
        onComplete = value;
    }
}
