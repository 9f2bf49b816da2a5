/*
 * Sends locally rendered audio to a remote peer as RTP over a link. render takes each audio buffer
 * and picks either its raw data (codec bypass) or the data encoded for this registration's key. It
 * packetizes that data with a codec created in the constructor, stamps consecutive sequence
 * numbers, can shuffle the packets, can randomly drop some, and sends the rest. It also holds a
 * lock-guarded queue of RTCP packets, which the paired capture provider fills and
 * dequeueRtcpPackets drains.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteAudioRenderProvider
    extends AudioRenderProvider
{
    private Conference _conference;
    private StreamFormat _format;
    private Link _link;
    private AudioStream _stream;
    private AudioCodec _packetizer;
    private int __dropPacketProbability;
    private AudioRegistration _registration;
    private boolean _randomizePacketOrder;
    private int _sendSequenceNumber;
    private ArrayList _rtcpPackets;
    private Object _rtcpPacketsLock;
    
    public RemoteAudioRenderProvider(Conference conference, Link link, AudioStream stream, StreamFormat format, AudioRegistration registration)
    {
        __dropPacketProbability = 0;
        // The first outgoing sequence number is random, offset by 512; incrementSequenceNumber
        // then counts up from it.
        _sendSequenceNumber = LockedRandomizer.next(64512) + 512;
        _rtcpPackets = new ArrayList();
        _rtcpPacketsLock = new Object();
        
        this.setConference(conference);
        this.setLink(link);
        this.setStream(stream);
        this.setFormat(format);
        this.setRegistration(registration);

        Log.infoFormat("Creating audio packetizer: {0}", new String[] { registration.getKey() });
        try
        {
            // If creation fails, the packetizer stays null and render sends nothing, but the
            // object is still constructed.
            _packetizer = registration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not create audio packetizer: {0}", registration.getKey()), ex);
        }
    }
    
    private void setConference(Conference value)
    {
        _conference = value;
    }
    
    public Conference getConference()
    {
        return _conference;
    }
    
    private void setFormat(StreamFormat value)
    {
        _format = value;
    }
    
    public StreamFormat getFormat()
    {
        return _format;
    }
    
    private void setLink(Link value)
    {
        _link = value;
    }
    
    public Link getLink()
    {
        return _link;
    }
    
    private void setStream(AudioStream value)
    {
        _stream = value;
    }
    
    public AudioStream getStream()
    {
        return _stream;
    }
    
    public int getDropPacketProbability()
    {
        return __dropPacketProbability;
    }
    
    public void setDropPacketProbability(int value)
    {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }
    
    private void setRegistration(AudioRegistration value)
    {
        _registration = value;
    }
    
    public AudioRegistration getRegistration()
    {
        return _registration;
    }
    
    public boolean getRandomizePacketOrder()
    {
        return _randomizePacketOrder;
    }
    
    public void setRandomizePacketOrder(boolean value)
    {
        _randomizePacketOrder = value;
    }
    
    private int incrementSequenceNumber()
    {
        // Returns the current number, then advances and wraps to stay within 16 bits: at 65535 it
        // returns 65535, and the next call returns 0.
        int sequenceNumber = _sendSequenceNumber;
        _sendSequenceNumber++;
        if (_sendSequenceNumber == 65536)
        {
            _sendSequenceNumber = 0;
        }
        return sequenceNumber;
    }
    
    private void sendPacket(RTPPacket packet)
    {
        // A probability of 0 skips the drop check entirely; otherwise the base class decides for
        // each packet.
        if (this.getDropPacketProbability() == 0 || !super.shouldDropPacket(this.getDropPacketProbability()))
        {
            this.getLink().sendRTP(this.getStream(), this.getFormat(), packet);
        }
    }
    
    public void render(AudioBuffer buffer)
    {
        try
        {
            if (!this.getIsMuted())
            {
                byte[][] encodedDataArray;
                if (this.getStream().getBypassCodec())
                {
                    // Bypass sends the buffer bytes as a single payload with no encoding lookup.
                    encodedDataArray = new byte[][] { buffer.getData() };
                }
                else
                {
                    // May be null when the buffer holds no data for this key, and then nothing is
                    // sent for this buffer.
                    encodedDataArray = buffer.getEncodedData(this.getRegistration().getKey());
                }
                if (encodedDataArray != null)
                {
                    for (byte[] encodedData : encodedDataArray)
                    {
                        if (_packetizer != null)
                        {
                            RTPPacket[] packets = _packetizer.packetize(encodedData);
                            if (packets != null)
                            {
                                for (RTPPacket packet : packets)
                                {
                                    // Packets from every payload in a buffer take the next number
                                    // in turn, so numbering stays continuous across payloads.
                                    packet.setSequenceNumber(this.incrementSequenceNumber());
                                }
                                if (this.getRandomizePacketOrder())
                                {
                                    // Numbering happens before shuffling, so each number travels
                                    // with its packet.
                                    super.randomizePackets(packets);
                                }
                                for (RTPPacket packet : packets)
                                {
                                    this.sendPacket(packet);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not render remote audio frame.", ex);
        }
    }
    
    public void enqueueRtcpPackets(RTCPPacket[] packets)
    {
        synchronized (_rtcpPacketsLock)
        {
            // Appends under the lock shared with dequeueRtcpPackets, so an add can't interleave
            // with the copy and clear there.
            ArrayListExtensions.addRange(_rtcpPackets, packets);
        }
    }
    
    public RTCPPacket[] dequeueRtcpPackets()
    {
        RTCPPacket[] packets;
        synchronized (_rtcpPacketsLock)
        {
            // Copies and clears in one locked step, so each queued packet is handed out once; an
            // empty queue gives an empty array.
            packets = (RTCPPacket[]) _rtcpPackets.toArray(new RTCPPacket[0]);
            _rtcpPackets.clear();
        }
        return packets;
    }
    
    public void destroy()
    {
        // Null when creation failed in the constructor, so there is nothing to destroy.
        if (_packetizer != null)
        {
            Log.infoFormat("Destroying audio packetizer: {0}", new String[] { _packetizer.getKey() });
            try
            {
                _packetizer.destroyInternal();
            }
            catch (Exception ex)
            {
                Log.error(StringExtensions.format("Could not destroy audio packetizer: {0}", _packetizer.getKey()), ex);
            }
        }
    }
    
    public void initialize(AudioRenderInitializeArgs args)
    {
    }
}
