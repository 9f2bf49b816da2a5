// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

public class ClientUnsubscribeResponseArgs extends ClientEventArgs<UnsubscribeArgs>
{
    public ClientUnsubscribeResponseArgs(Client client, UnsubscribeArgs methodArgs, Message response, Exception exception)
    {
        super(client, methodArgs, response, exception);
    }
}
