/*
 * Turns RTP and RTCP arriving on a Link into video frames for one stream index. start registers
 * the two handler actions built in the constructor on the link, and stop removes them. RTP packets
 * with the RED payload type go into a FecReceiver, whose callback re-parses each packet it hands
 * back; other packets go straight to receivePacket. receivePacket drops stale sequence numbers,
 * finds the codec by payload type, depacketizes, and raises either the raw encoded bytes (bypass)
 * or the decoded frame. Packet gaps and decoders that need a key frame trigger a rate-limited PLI,
 * and RTCP reaches every codec and the paired render provider.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.NullableDate;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

class RemoteVideoCaptureProvider extends VideoCaptureProvider
{
    private Link _link;
    public Link getLink()
    {
        return _link;
    }
    private void setLink(Link value)
    {
        _link = value;
    }
    
    private Stream _negotiatedStream;
    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }
    private void setNegotiatedStream(Stream value)
    {
        _negotiatedStream = value;
    }
    
    private VideoStream _stream;
    public VideoStream getStream()
    {
        return _stream;
    }
    private void setStream(VideoStream value)
    {
        _stream = value;
    }
    
    private int _streamIndex;
    public int getStreamIndex()
    {
        return _streamIndex;
    }
    private void setStreamIndex(int value)
    {
        _streamIndex = value;
    }
    
    private VideoCodec[] _codecs;
    public VideoCodec[] getCodecs() {
        return _codecs;
    }
    private void setCodecs(VideoCodec[] value) {
        _codecs = value;
    }

    private RemoteVideoRenderProvider _renderProvider;
    public RemoteVideoRenderProvider getRenderProvider() {
        return _renderProvider;
    }
    private void setRenderProvider(RemoteVideoRenderProvider value) {
        _renderProvider = value;
    }

    /**
     * Maps each payload type, written as a decimal string, to its codec. receivePacket builds its
     * lookup key with ByteExtensions.toString, so both sides must produce the same text for a
     * match.
     */
    private HashMap _codecHash = new HashMap();

    /**
     * -1 means no packet has been accepted yet, so the first packet skips the gap check in
     * receivePacket.
     */
    private int _lastSequenceNumber = -1;
    /**
     * Stays -1 when no codec has the RED or ULPFEC encoding name.
     */
    private int _redPayloadType = -1;
    /**
     * Passed to the FecReceiver with every RED packet; it stays -1 when no codec carries the
     * ULPFEC name.
     */
    private int _fecPayloadType = -1;
    private FecReceiver _fecReceiver;
    private SingleAction _onLinkReceiveRTPEvent;
    private SingleAction _onLinkReceiveRTCPEvent;

    /**
     * The last PLI time is stored on the negotiated Stream under this key, not in a field, so
     * anything reading the same Stream and key shares one throttle.
     */
    private static String _lastPLITimestampKey = "fm.icelink.webrtc.videostream.lastplitimestamp";
    /**
     * Returns an empty NullableDate until a PLI has been sent, which lets the first sendPLI call
     * go through.
     */
    private NullableDate getLastPLITimestamp()
    {
        Object val = getNegotiatedStream().getDynamicValue(_lastPLITimestampKey);
        return val == null ? new NullableDate((Date)null) : new NullableDate((Date)val);
    }
    private void setLastPLITimestamp(Date value)
    {
        getNegotiatedStream().setDynamicValue(_lastPLITimestampKey, value);
    }

    public RemoteVideoCaptureProvider(
        Link link,
        Stream negotiatedStream,
        VideoStream stream,
        int streamIndex,
        VideoCodec[] codecs,
        RemoteVideoRenderProvider renderProvider)
    {
        setLink(link);
        setNegotiatedStream(negotiatedStream);
        setStream(stream);
        setStreamIndex(streamIndex);
        setCodecs(codecs);
        setRenderProvider(renderProvider);

        // A later codec with the same payload type replaces the earlier hash entry, and a later
        // RED or ULPFEC match overwrites the stored payload type.
        for (VideoCodec codec : codecs)
        {
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
            String encodingName = StringExtensions.toLower(codec.getEncodingName());
            String redEncodingName = StringExtensions.toLower(VideoStream.getRedEncodingName());
            if (Objects.equals(encodingName, redEncodingName))
            {
                _redPayloadType = codec.getPayloadType();
            }
            String fecEncodingName = StringExtensions.toLower(VideoStream.getUlpFecEncodingName());
            if (Objects.equals(encodingName, fecEncodingName))
            {
                _fecPayloadType = codec.getPayloadType();
            }
        }

        // Each callback swallows its exceptions, so a failure never propagates back into the
        // FecReceiver or the link's event dispatch.
        _fecReceiver = new FecReceiver(new SingleAction<FecRawPacket>()
        {
            public void invoke(FecRawPacket rawPacket)
            {
                try
                {
                    fecReceiverCallback(rawPacket);
                }
                catch (Exception ex)
                {
                }
            }
        });

        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>()
        {
            public void invoke(LinkReceiveRTPArgs args)
            {
                try
                {
                    onLinkReceiveRTP(args);
                }
                catch (Exception ex)
                {
                }
            }
        };

        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>()
        {
            public void invoke(LinkReceiveRTCPArgs args)
            {
                try
                {
                    onLinkReceiveRTCP(args);
                }
                catch (Exception ex)
                {
                }
            }
        };
    }

    /**
     * Tears down every codec, logging a failure and carrying on, so one bad decoder does not keep
     * the rest alive.
     */
    public void destroy()
    {
        for (VideoCodec codec : getCodecs())
        {
            Log.infoFormat("Destroying video decoder: {0}", new String[] { codec.getKey() });
            try
            {
                codec.destroyInternal();
            }
            catch (Exception ex)
            {
                Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), ex);
            }
        }
    }

	/**
	 * Joins the codec encoding names; codecs named A and B give "Remote Video Capture (A, B)".
	 */
	public String getLabel()
    {
        ArrayList names = new ArrayList();
        VideoCodec[] codecs = getCodecs();
        for (VideoCodec codec : codecs)
        {
            names.add(codec.getEncodingName());
        }
        return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", (String[])names.toArray(new String[0])));
    }

    /**
     * The remote peer id serves as the single device name; with no link the list is empty.
     */
    public String[] getDeviceNames()
    {
        if(getLink() == null)
        {
            return new String[0];
        }
        else
        {
            return new String[] { getLink().getPeerId() };
        }
    }
    public int getFrontDeviceNumber() {
        return 0;
    }
    public int getRearDeviceNumber() {
        return 0;
    }

    /**
     * start needs a non-null link. Registration uses the action instances created once in the
     * constructor, and stop can only remove handlers because it passes those same instances.
     */
    public boolean start()
    {
        getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        return true;
    }
	public void stop()
    {
        getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
    }

    public void initialize(VideoCaptureInitializeArgs args) {}

    public Object getPreviewControl() {
        return null;
    }

    /**
     * Handles a packet only while unmuted, for a Video stream, and at this provider's stream
     * index. RTP for other streams on the same link is ignored.
     */
    final void onLinkReceiveRTP(LinkReceiveRTPArgs args)
    {
        try
        {
            StreamType streamType = args.getStream().getType();
            if (!super.getIsMuted() &&
                (streamType == null ? streamType == StreamType.Video : streamType.equals(StreamType.Video)) &&
                args.getStreamIndex() == getStreamIndex())
            {
                // RED packets are only passed to processReceivedFec once they have been added
                // successfully. Packets coming out of the FecReceiver re-enter through
                // fecReceiverCallback.
                if (args.getPacket().getPayloadType() == _redPayloadType)
                {
                    byte[] bytes = args.getPacket().getBytes();
                    if (!_fecReceiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), args.getPacket().getSequenceNumber(), bytes, ArrayExtensions.getLength(bytes), _fecPayloadType))
                    {
                        Log.warn("Could not add received RED packet for video stream.");
                    }
                    else if (!_fecReceiver.processReceivedFec())
                    {
                        Log.warn("Could not process received FEC for video stream.");
                    }
                }
                else
                {
                    receivePacket(args.getPacket());
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote video frame.", ex);
        }
    }

    /**
     * Bytes that RTPPacket.parseBytes cannot parse come back as null, and the packet is dropped.
     */
    final void fecReceiverCallback(FecRawPacket rawPacket)
    {
        RTPPacket parsedPacket = RTPPacket.parseBytes(rawPacket.getData(), rawPacket.getLength());
        if (parsedPacket != null)
        {
            receivePacket(parsedPacket);
        }
    }

    /**
     * Orders packets by the delta from the last accepted sequence number. With the last at 100,
     * packet 101 (delta 1) is accepted, 103 (delta 2) sends a PLI and is still accepted, and 100
     * or 99 is dropped.
     */
    private void receivePacket(RTPPacket receivedPacket)
    {
        if (_lastSequenceNumber > -1)
        {
            int lastValidSeq = _lastSequenceNumber;
            int receivedSeq = receivedPacket.getSequenceNumber();
            int seqDelta = RTPPacket.getSequenceNumberDelta(receivedSeq, lastValidSeq);
            if (seqDelta <= 0)
            {
                // Old or repeated sequence number received; ignore the packet.
                return;
            }
            else if (seqDelta > 1)
            {
                // There was possible packet loss.
                sendPLI(receivedPacket.getPayloadType(), receivedPacket.getSynchronizationSource(), "Dropped packet detected.");
            }
        }
        // Updated before the codec lookup, so a packet with an unknown payload type still advances
        // the sequence.
        _lastSequenceNumber = receivedPacket.getSequenceNumber();

        Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(null);
        boolean gotCodec = HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(receivedPacket.getPayloadType()), codecHolder);
        VideoCodec codec = codecHolder.getValue();

        if (gotCodec)
        {
            // A null depacketize result produces no frame and no PLI.
            byte[] encodedFrame = codec.depacketize(receivedPacket);
            if (encodedFrame != null)
            {
                if (getStream().getBypassCodec())
                {
                    // Bypass mode raises the still-encoded bytes as one plane with zero width and
                    // height.
                    raiseFrame(new VideoBuffer(0, 0, new VideoPlane(encodedFrame)));
                }
                else
                {
                    VideoBuffer decodedFrame = codec.decodeInternal(encodedFrame);
                    if (decodedFrame != null)
                    {
                        raiseFrame(decodedFrame);
                    }
                    else
                    {
                        // A null decode result only requests a key frame when the codec says it
                        // needs one; otherwise the frame is silently skipped.
                        if (codec.decoderNeedsKeyFrame())
                        {
                            sendPLI(receivedPacket.getPayloadType(), receivedPacket.getSynchronizationSource(), "Decoder needs keyframe.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Codecs see RTCP only while unmuted, but the render provider always receives it, so its FEC
     * check and queue keep working during mute.
     */
    final void onLinkReceiveRTCP(LinkReceiveRTCPArgs args)
    {
        try
        {
            StreamType streamType = args.getStream().getType();
            if (streamType == null ? streamType == StreamType.Video : streamType.equals(StreamType.Video))
            {
                if (!super.getIsMuted())
                {
                    VideoCodec[] codecs = getCodecs();
                    for (VideoCodec codec : codecs)
                    {
                        codec.processRTCP(args.getPackets());
                    }
                }
                if (getRenderProvider() != null)
                {
                    getRenderProvider().enqueueRtcpPackets(args.getPackets());
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not capture remote video RTCP frame.", ex);
        }
    }

    /**
     * Throttled by ticks, where 10,000,000 ticks is one second. If the last PLI went out 0.5 s ago
     * (5,000,000 ticks), this call sends nothing.
     */
    void sendPLI(byte payloadType, long synchronizationSource, String reason)
    {
        Date nowUtc = DateExtensions.getUtcNow();
        NullableDate lastPLITimestamp = getLastPLITimestamp();
        // Send at most one PLI per second (10,000,000 ticks).
        if (!lastPLITimestamp.getHasValue() || (DateExtensions.getTicks(nowUtc) - DateExtensions.getTicks(lastPLITimestamp.getValue()) > 10000000L))
        {
            Log.debugFormat("Sending PLI for video stream. {0}", new String[] { reason });
            RTCPPliPacket rtcpPacket = new RTCPPliPacket();
            rtcpPacket.setMediaSourceSynchronizationSource(synchronizationSource);
            getLink().sendRTCP(getStream(), new RTCPPacket[] { rtcpPacket });
            // The timestamp is stored only after sendRTCP returns, so if sending throws, the next
            // call tries again.
            setLastPLITimestamp(nowUtc);
        }
    }
}
