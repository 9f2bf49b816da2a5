// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

/** A publication: JSON data on a channel, with a tag. */
public class PublishArgs
{
    private final String channel, dataJson, tag;

    public PublishArgs(String channel, String dataJson, String tag)
    {
        this.channel = channel;
        this.dataJson = dataJson;
        this.tag = tag;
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
}
