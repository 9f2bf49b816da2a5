/*
 * Turns RTP audio arriving on a link into captured audio frames, and passes incoming audio RTCP to
 * the codecs and to a paired render provider. start subscribes two handlers built once in the
 * constructor, and stop removes those same instances. RTP for the matching stream index goes to
 * receivePacket, which drops late packets, inserts silence for gaps, looks up the codec by payload
 * type and raises either the depacketized bytes (codec bypass) or the decoded frame. The last
 * sequence number and the last decoded frame length are kept between packets to drive the gap
 * filling.
 */
package fm.icelink.webrtc;

import fm.ByteExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteAudioCaptureProvider
    extends AudioCaptureProvider
{
    /**
     * Maps payload type, in string form, to its codec; receivePacket looks packets up by the same
     * string form, so a packet with any other payload type is dropped.
     */
    private HashMap _codecHash;
    private AudioCodec[] _codecs;
    private Link _link;
    private Stream _negotiatedStream;
    private RemoteAudioRenderProvider _renderProvider;
    private AudioStream _stream;
    private int _streamIndex;
    /**
     * Length in bytes of the last decoded frame; -1 until a frame has been decoded, which keeps
     * silence fill off until then.
     */
    private int _frameLength;
    /**
     * Sequence number of the last accepted packet; -1 means none yet, so the first packet is never
     * treated as late or as following a gap.
     */
    private int _lastSequenceNumber;
    private SingleAction _onLinkReceiveRTPEvent;
    private SingleAction _onLinkReceiveRTCPEvent;
    
    public RemoteAudioCaptureProvider(Link link, Stream negotiatedStream, AudioStream stream, int streamIndex, AudioCodec[] codecs, RemoteAudioRenderProvider renderProvider)
    {
        _codecHash = new HashMap();
        _frameLength = -1;
        _lastSequenceNumber = -1;
        
        this.setLink(link);
        this.setNegotiatedStream(negotiatedStream);
        this.setStream(stream);
        this.setStreamIndex(streamIndex);
        this.setCodecs(codecs);
        this.setRenderProvider(renderProvider);

        // The lookup table is filled only here, so it matches the codecs passed to the constructor
        // for the object's life.
        for (AudioCodec loopCodec : codecs)
        {
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(loopCodec.getPayloadType()), loopCodec);
        }
        
        // Handlers are stored in fields so that stop can remove the exact instances that start
        // added.
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>()
        {
            public void invoke(LinkReceiveRTPArgs e)
            {
                onLinkReceiveRTP(e);
            }
        };
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>()
        {
            public void invoke(LinkReceiveRTCPArgs e)
            {
                onLinkReceiveRTCP(e);
            }
        };
    }
    
    private void setCodecs(AudioCodec[] value)
    {
        _codecs = value;
    }
    
    public AudioCodec[] getCodecs()
    {
        return _codecs;
    }
    
    private void setLink(Link value)
    {
        _link = value;
    }
    
    public Link getLink()
    {
        return _link;
    }
    
    private void setNegotiatedStream(Stream value)
    {
        _negotiatedStream = value;
    }
    
    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }
    
    private void setRenderProvider(RemoteAudioRenderProvider value)
    {
        _renderProvider = value;
    }
    
    public RemoteAudioRenderProvider getRenderProvider()
    {
        return _renderProvider;
    }
    
    private void setStream(AudioStream value)
    {
        _stream = value;
    }
    
    public AudioStream getStream()
    {
        return _stream;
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
        ArrayList<String> codecMediaFormats = new ArrayList<String>();
        for (AudioCodec loopCodec : getCodecs())
        {
            codecMediaFormats.add(loopCodec.getEncodingName());
        }
        // Example: codecs with encoding names opus and PCMU give "Remote Audio Capture (opus,
        // PCMU)".
        return StringExtensions.format("Remote Audio Capture ({0})", StringExtensions.join(", ", codecMediaFormats.toArray(new String[0])));
    }
    
    public String[] getDeviceNames()
    {
        // The remote peer id is reported as the only device name; without a link the array is
        // empty.
        return getLink() == null ? new String[0] : new String[] { getLink().getPeerId() };
    }
    
    private void receivePacket(RTPPacket packet)
    {
        if (_lastSequenceNumber > -1)
        {
            int sequenceNumberDelta = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber);
            // A delta of zero or less is treated as a repeated or out-of-order packet and dropped
            // without touching the stored sequence number.
            if (sequenceNumberDelta <= 0)
            {
                Log.debug("Ignoring late audio packet.");
                return;
            }
            // fill gaps from lost packets with silence once the decoded frame length is known
            if (!this.getStream().getBypassCodec() && _frameLength > -1 && --sequenceNumberDelta > 0)
            {
                // The pre-decrement turns the delta into the count of missing packets: last 10 and
                // new 13 give a delta of 3, so 2 zero-filled frames of _frameLength bytes are
                // raised. The decrement runs only when the earlier conditions hold.
                Log.debugFormat("Audio packet loss detected. Adding {0} segments of silence to stream.", new String[] { IntegerExtensions.toString(sequenceNumberDelta) });
                for (int loopPacketLossSegment = 0; loopPacketLossSegment < sequenceNumberDelta; loopPacketLossSegment++)
                {
                    super.raiseFrame(new AudioBuffer(new byte[_frameLength]));
                }
            }
        }
        // Stored before the codec lookup, so a packet with an unknown payload type still advances
        // the sequence and is not later counted as lost.
        _lastSequenceNumber = packet.getSequenceNumber();
        Holder<AudioCodec> codecHolder = new Holder<AudioCodec>(null);
        if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), codecHolder))
        {
            AudioCodec codec = codecHolder.getValue();
            byte[] depacketized = codec.depacketize(packet);
            if (depacketized != null)
            {
                // In bypass mode the encoded bytes are raised as they are and no frame length is
                // learned, so no silence is ever inserted.
                if (this.getStream().getBypassCodec())
                {
                    super.raiseFrame(new AudioBuffer(depacketized));
                }
                else
                {
                    AudioBuffer frame = codec.decodeInternal(depacketized);
                    if (frame != null)
                    {
                        // Each decoded frame refreshes the silence size, so gap fill always uses
                        // the most recent frame length.
                        _frameLength = frame.getLength();
                        super.raiseFrame(frame);
                    }
                }
            }
        }
    }
    
    final void onLinkReceiveRTP(LinkReceiveRTPArgs e)
    {
        try
        {
            StreamType type = e.getStream().getType();
            // While muted, packets are dropped before receivePacket and leave the sequence state
            // unchanged, so the first packet after unmuting can look like a long run of loss and
            // trigger silence fill. The ternary compares the type without calling equals on null.
            if (!this.getIsMuted() && (type == null ? type == StreamType.Audio : type.equals(StreamType.Audio)) && e.getStreamIndex() == this.getStreamIndex())
            {
                this.receivePacket(e.getPacket());
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote audio frame.", ex);
        }
    }
    
    final void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
    {
        try
        {
            StreamType type = e.getStream().getType();
            if (type == null ? type == StreamType.Audio : type.equals(StreamType.Audio))
            {
                // Codecs see RTCP only while unmuted, but the render provider gets it whether
                // muted or not; unlike RTP, no stream index check is applied.
                if (!this.getIsMuted())
                {
                    for (AudioCodec codec : getCodecs())
                    {
                        codec.processRTCP(e.getPackets());
                    }
                }
                if (this.getRenderProvider() != null)
                {
                    this.getRenderProvider().enqueueRtcpPackets(e.getPackets());
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote audio RTCP frame.", ex);
        }
    }
    
    public void destroy()
    {
        // Each codec is destroyed separately; a failure is logged and the loop carries on with the
        // rest.
        for (AudioCodec codec : getCodecs())
        {
            Log.infoFormat("Destroying audio decoder: {0}", new String[] { codec.getKey() });
            try
            {
                codec.destroyInternal();
            }
            catch (Exception ex)
            {
                Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()), ex);
            }
        }
    }
    
    public void initialize(AudioCaptureInitializeArgs args)
    {
    }
    
    public boolean start()
    {
        // Always reports success; the handlers start receiving once they are added here.
        this.getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        this.getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        return true;
    }
    
    public void stop()
    {
        this.getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        this.getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }
}
