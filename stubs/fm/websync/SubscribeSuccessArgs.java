// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

/** A confirmed subscribe, with the response's extensions. */
public class SubscribeSuccessArgs extends ClientArgs
{
    private final String[] channels;

    public SubscribeSuccessArgs(String[] channels)
    {
        this.channels = channels;
    }

    public String[] getChannels()
    {
        return channels;
    }
}
