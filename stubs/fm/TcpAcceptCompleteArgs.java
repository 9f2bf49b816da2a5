// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** The end of an accept, after its success or failure. */
public class TcpAcceptCompleteArgs
{
    private final Object state;

    public TcpAcceptCompleteArgs(Object state)
    {
        this.state = state;
    }

    public Object getState()
    {
        return state;
    }
}
