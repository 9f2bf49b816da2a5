// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** What an asynchronous accept calls back; one instance may serve every accept. */
public class TcpAcceptArgs
{
    private final Object state;
    private SingleAction<TcpAcceptSuccessArgs> onSuccess;
    private SingleAction<TcpAcceptFailureArgs> onFailure;
    private SingleAction<TcpAcceptCompleteArgs> onComplete;

    public TcpAcceptArgs(Object state)
    {
        this.state = state;
    }

    public Object getState()
    {
        return state;
    }

    public SingleAction<TcpAcceptSuccessArgs> getOnSuccess()
    {
        return onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpAcceptSuccessArgs> value)
    {
        onSuccess = value;
    }

    public SingleAction<TcpAcceptFailureArgs> getOnFailure()
    {
        return onFailure;
    }

    public void setOnFailure(SingleAction<TcpAcceptFailureArgs> value)
    {
        onFailure = value;
    }

    public SingleAction<TcpAcceptCompleteArgs> getOnComplete()
    {
        return onComplete;
    }

    public void setOnComplete(SingleAction<TcpAcceptCompleteArgs> value)
    {
        onComplete = value;
    }
}
