// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** An accepted socket. */
public class TcpAcceptSuccessArgs extends Dynamic
{
    private final TcpSocket acceptSocket;
    private final Object state;

    public TcpAcceptSuccessArgs(TcpSocket acceptSocket, Object state)
    {
        this.acceptSocket = acceptSocket;
        this.state = state;
    }

    public TcpSocket getAcceptSocket()
    {
        return acceptSocket;
    }

    public Object getState()
    {
        return state;
    }
}
