// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

/** What a client's static subscribe and unsubscribe hooks get: the method's args, then the server's response. */
public class ClientEventArgs<A> extends ClientArgs
{
    private final A methodArgs;
    private final Message response;
    private final Exception exception;

    public ClientEventArgs(Client client, A methodArgs, Message response, Exception exception)
    {
        setClient(client);
        this.methodArgs = methodArgs;
        this.response = response;
        this.exception = exception;
    }

    public A getMethodArgs()
    {
        return methodArgs;
    }

    public Message getResponse()
    {
        return response;
    }

    /** Null when the request succeeded. */
    public Exception getException()
    {
        return exception;
    }
}
