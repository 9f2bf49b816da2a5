/*
 * Raises reliable data frames from the SCTP messages that a link receives for one stream index.
 * start subscribes a handler made in the constructor, and stop removes that same instance. For
 * each matching message, the channel index, payload, payload type and unordered flag are copied
 * into a ReliableDataBuffer.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.LinkReceiveSCTPArgs;

class RemoteReliableDataCaptureProvider
    extends ReliableDataCaptureProvider
{
    private Link _link;
    private int _streamIndex;
    private SingleAction _onLinkReceiveSCTPEvent;
    
    public RemoteReliableDataCaptureProvider(Link link, int streamIndex)
    {
        this.setLink(link);
        this.setStreamIndex(streamIndex);
        _onLinkReceiveSCTPEvent = new SingleAction<LinkReceiveSCTPArgs>()
        {
            public void invoke(LinkReceiveSCTPArgs e)
            {
                // onLinkReceiveSCTP already logs its own failures; any exception that still
                // escapes is caught and discarded here, so it goes no further.
                try
                {
                    onLinkReceiveSCTP(e);
                }
                catch (Exception ex)
                {
                }
            }
        };
    }
    
    private void setLink(Link value)
    {
        _link = value;
    }
    
    public Link getLink()
    {
        return _link;
    }
    
    private void setStreamIndex(int value)
    {
        _streamIndex = value;
    }
    
    public int getStreamIndex()
    {
        return _streamIndex;
    }
    
    public String getLabel()
    {
        return "Remote Reliable Data Capture";
    }
    
    final void onLinkReceiveSCTP(LinkReceiveSCTPArgs e)
    {
        try
        {
            // Messages for any other stream index are ignored.
            if (e.getStreamIndex() == this.getStreamIndex())
            {
                super.raiseFrame(new ReliableDataBuffer(e.getChannelIndex(), e.getMessage().getPayload(), e.getMessage().getPayloadType(), e.getMessage().getUnordered()));
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote reliable data frame.", ex);
        }
    }
    
    public void destroy()
    {
    }
    
    public void initialize(ReliableDataCaptureInitializeArgs args)
    {
    }
    
    public void start()
    {
        this.getLink().addOnReceiveSCTP(_onLinkReceiveSCTPEvent);
    }
    
    public void stop()
    {
        this.getLink().removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
    }
}
