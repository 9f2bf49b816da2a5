// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

public class ClientSubscribeResponseArgs extends ClientEventArgs<SubscribeArgs>
{
    public ClientSubscribeResponseArgs(Client client, SubscribeArgs methodArgs, Message response, Exception exception)
    {
        super(client, methodArgs, response, exception);
    }
}
