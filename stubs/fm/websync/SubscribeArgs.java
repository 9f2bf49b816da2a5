// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import fm.SingleAction;

/** What to subscribe to, and the callbacks for the outcome and for messages. */
public class SubscribeArgs extends Extensible
{
    private String[] channels;
    private SingleAction<SubscribeSuccessArgs> onSuccess;
    private SingleAction<Exception> onFailure;
    private SingleAction<SubscribeReceiveArgs> onReceive;

    public SubscribeArgs(String[] channels)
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

    public SingleAction<SubscribeSuccessArgs> getOnSuccess()
    {
        return onSuccess;
    }

    public SubscribeArgs setOnSuccess(SingleAction<SubscribeSuccessArgs> value)
    {
        onSuccess = value;
        return this;
    }

    public SingleAction<Exception> getOnFailure()
    {
        return onFailure;
    }

    public SubscribeArgs setOnFailure(SingleAction<Exception> value)
    {
        onFailure = value;
        return this;
    }

    public SingleAction<SubscribeReceiveArgs> getOnReceive()
    {
        return onReceive;
    }

    public SubscribeArgs setOnReceive(SingleAction<SubscribeReceiveArgs> value)
    {
        onReceive = value;
        return this;
    }
}
