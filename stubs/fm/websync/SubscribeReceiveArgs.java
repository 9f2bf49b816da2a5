// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

/** A message delivered on a subscribed channel. */
public class SubscribeReceiveArgs extends ClientArgs
{
    private final String channel, dataJson, tag;
    private final SubscribedClient publishingClient;

    public SubscribeReceiveArgs(String channel, String dataJson, String tag, SubscribedClient publishingClient)
    {
        this.channel = channel;
        this.dataJson = dataJson;
        this.tag = tag;
        this.publishingClient = publishingClient;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getDataJson()
    {
        return dataJson;
    }

    public String getTag()
    {
        return tag;
    }

    /** Null for the server's own messages. */
    public SubscribedClient getPublishingClient()
    {
        return publishingClient;
    }
}
