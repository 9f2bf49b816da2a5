/*
 * Sends reliable data frames to a remote peer by turning each one into an SCTP message on this
 * provider's stream. This is the reverse of what the capture side builds from incoming messages.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.SCTPMessage;
import fm.icelink.SendSCTPArgs;
import fm.icelink.Stream;

class RemoteReliableDataRenderProvider
    extends ReliableDataRenderProvider
{
    private Conference _conference;
    private Link _link;
    private Stream _stream;
    
    public RemoteReliableDataRenderProvider(Conference conference, Link link, Stream stream)
    {
        this.setConference(conference);
        this.setLink(link);
        this.setStream(stream);
    }
    
    private void setConference(Conference value)
    {
        _conference = value;
    }
    
    public Conference getConference()
    {
        return _conference;
    }
    
    private void setLink(Link value)
    {
        _link = value;
    }
    
    public Link getLink()
    {
        return _link;
    }
    
    private void setStream(Stream value)
    {
        _stream = value;
    }
    
    public Stream getStream()
    {
        return _stream;
    }
    
    public void render(ReliableDataBuffer frame)
    {
        try
        {
            // The payload type, unordered flag and channel index carry over from the frame,
            // matching the fields the capture side reads back into a buffer.
            SCTPMessage sctpMessage = new SCTPMessage(frame.getPayload());
            sctpMessage.setPayloadType(frame.getPayloadType());
            sctpMessage.setUnordered(frame.getUnordered());
            this.getLink().sendSCTP(new SendSCTPArgs(this.getStream(), frame.getChannelIndex(), sctpMessage));
        }
        catch (Exception ex)
        {
            // Failures are logged and swallowed, so one failed send does not stop later frames.
            Log.error("Could not render remote reliable data frame.", ex);
        }
    }
    
    public void destroy()
    {
    }
    
    public void initialize(ReliableDataRenderInitializeArgs args)
    {
    }
}
