// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import fm.SingleAction;

/** What to unsubscribe from; success gets the channels the server confirms. */
public class UnsubscribeArgs extends Extensible
{
    private String[] channels;
    private SingleAction<String[]> onSuccess;
    private SingleAction<Exception> onFailure;

    public UnsubscribeArgs(String[] channels)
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

    public SingleAction<String[]> getOnSuccess()
    {
        return onSuccess;
    }

    public UnsubscribeArgs setOnSuccess(SingleAction<String[]> value)
    {
        onSuccess = value;
        return this;
    }

    public SingleAction<Exception> getOnFailure()
    {
        return onFailure;
    }

    public UnsubscribeArgs setOnFailure(SingleAction<Exception> value)
    {
        onFailure = value;
        return this;
    }
}
