// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** Why an accept failed. */
public class TcpAcceptFailureArgs
{
    private final Exception exception;
    private final Object state;

    public TcpAcceptFailureArgs(Exception exception, Object state)
    {
        this.exception = exception;
        this.state = state;
    }

    public Exception getException()
    {
        return exception;
    }

    public Object getState()
    {
        return state;
    }
}
