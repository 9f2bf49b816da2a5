// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** A callback with the state that it is called with. */
public class CallbackState
{
    private SingleAction<Object> callback;
    private Object state;

    public CallbackState(SingleAction<Object> callback, Object state)
    {
        this.callback = callback;
        this.state = state;
    }

    public void execute()
    {
        callback.invoke(state);
    }
}
