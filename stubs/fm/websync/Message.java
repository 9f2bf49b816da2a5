// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

/** A server's response to a subscribe or unsubscribe: the channels it confirms, with extensions. */
public class Message extends Extensible
{
    private String[] channels;

    public Message(String[] channels)
    {
        this.channels = channels;
    }

    public String[] getChannels()
    {
        return channels;
    }

    public void setChannels(String[] value)
    {
        channels = value;
    }
}
