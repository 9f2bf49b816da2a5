/*
 * Sends locally rendered video frames to a remote peer over a Link. render takes each frame's
 * encoded bytes (raw plane data in bypass mode, otherwise the registration's encoded data),
 * packetizes them with a codec created for CodecUsage.Packetizer, numbers them from a random
 * starting sequence, and sends them with the negotiated format. When FEC is enabled, each packet
 * is wrapped as RED and fed to a FecProducer, and the generated FEC packets are sent with the RED
 * format as well. enqueueRtcpPackets turns FEC on when a receiver report shows loss above the
 * threshold, and it queues RTCP for dequeueRtcpPackets under a lock.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;
import java.util.Objects;

class RemoteVideoRenderProvider extends VideoRenderProvider
{
    private Conference _conference;
    public Conference getConference()
    {
        return _conference;
    }
    private void setConference(Conference value)
    {
        _conference = value;
    }
    
    private Link _link;
    public Link getLink()
    {
        return _link;
    }
    private void setLink(Link value)
    {
        _link = value;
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

    private VideoRegistration _registration;
    public VideoRegistration getRegistration() {
        return _registration;
    }
    private void setRegistration(VideoRegistration value) {
        _registration = value;
    }

    private StreamFormat _format;
	public StreamFormat getFormat()
    {
        return _format;
    }
	private void setFormat(StreamFormat value)
    {
        _format = value;
    }
    
    private StreamFormat[] _formats;
    public StreamFormat[] getFormats()
    {
        return _formats;
    }
    private void setFormats(StreamFormat[] value)
    {
        _formats = value;
    }

    private boolean _fecEnabled;
    public boolean getFecEnabled() {
        return _fecEnabled;
    }
    public void setFecEnabled(boolean value) {
        _fecEnabled = value;
    }

    private boolean _randomizePacketOrder;
    public boolean getRandomizePacketOrder()
    {
        return _randomizePacketOrder;
    }
    public void setRandomizePacketOrder(boolean value)
    {
        _randomizePacketOrder = value;
    }

    /**
     * The setter clamps the value to 0..100, so 150 becomes 100 and -5 becomes 0.
     */
    private int __dropPacketProbability = 0;
    public int getDropPacketProbability()
    {
        return __dropPacketProbability;
    }
    public void setDropPacketProbability(int value)
    {
        __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Compared against 100 times the report block's percentLost. With the default of 10, a
     * reported 0.15 gives 15.0, which is above 10 and turns FEC on. The setter clamps the value to
     * 0..100.
     */
    private int __percentLossToTriggerFEC = 10;
    public int getPercentLossToTriggerFEC()
    {
        return __percentLossToTriggerFEC;
    }
    public void setPercentLossToTriggerFEC(int value)
    {
        __percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
    }

    /**
     * Stays null if creating the packetizer throws; render then sends nothing.
     */
    private VideoCodec _packetizer;
    private int _redPayloadType = -1;
    private int _fecPayloadType = -1;
    private StreamFormat _redFormat = null;
    /**
     * Passed to setFecParameters for each frame and reset to 0 after every frame.
     */
    private int _numberFirstPartition = 0;
    private FecProducer _fecProducer;
    private FecProtectionParameters _deltaFecParameters;
    private FecProtectionParameters _keyFecParameters;
    /**
     * The next outgoing sequence number. It starts at a random value of at least 512, and FEC
     * packets draw from the same counter as media packets.
     */
    private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;

    /**
     * Filled by enqueueRtcpPackets and drained by dequeueRtcpPackets. Both hold _rtcpPacketsLock,
     * so the two calls can run on different threads.
     */
    private ArrayList _rtcpPackets = new ArrayList();
    private Object _rtcpPacketsLock = new Object();
    /**
     * Returns everything queued so far and clears the queue, so each packet is handed out once;
     * with nothing queued it returns an empty array.
     */
    public RTCPPacket[] dequeueRtcpPackets()
    {
        synchronized (_rtcpPacketsLock)
        {
            RTCPPacket[] packets = (RTCPPacket[])_rtcpPackets.toArray(new RTCPPacket[0]);
            _rtcpPackets.clear();
            return packets;
        }
    }
    
    public RemoteVideoRenderProvider(
        Conference conference,
        Link link,
        VideoStream stream,
        StreamFormat format,
        StreamFormat[] formats,
        VideoRegistration registration)
    {
        setConference(conference);
        setLink(link);
        setStream(stream);
        setFormat(format);
        setFormats(formats);
        setRegistration(registration);

        Log.infoFormat("Creating video packetizer: {0}", new String[] { registration.getKey() });
        try
        {
            // A failure is logged, and _packetizer is left null rather than aborting construction.
            _packetizer = registration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not create video packetizer: {0}", registration.getKey()), ex);
        }

        // With no RED or ULPFEC format, the payload types stay -1 and _redFormat stays null.
        // possiblyEnableFEC then never turns FEC on, because it requires both payload types to be
        // non-negative.
        for (StreamFormat streamFormat : formats)
        {
            String encodingName = StringExtensions.toLower(streamFormat.getEncodingName());
            String redEncodingName = StringExtensions.toLower(VideoStream.getRedEncodingName());
            if (Objects.equals(encodingName, redEncodingName))
            {
                _redFormat = streamFormat;
                _redPayloadType = streamFormat.getPayloadType();
            }
            String fecEncodingName = StringExtensions.toLower(VideoStream.getUlpFecEncodingName());
            if (Objects.equals(encodingName, fecEncodingName))
            {
                _fecPayloadType = streamFormat.getPayloadType();
            }
        }

        _fecProducer = new FecProducer(new FecContext());

        // Both parameter sets use one frame and a random mask; render picks between them only for
        // VP8.
        _deltaFecParameters = new FecProtectionParameters();
        _deltaFecParameters.setMaxFecFrames(1);
	    _deltaFecParameters.setFecMaskType(FecMaskType.Random);

        _keyFecParameters = new FecProtectionParameters();
	    _keyFecParameters.setMaxFecFrames(1);
	    _keyFecParameters.setFecMaskType(FecMaskType.Random);
    }

    /**
     * Only a packetizer that was actually created is destroyed. A failure is logged instead of
     * thrown.
     */
    public void destroy()
    {
        if (_packetizer != null)
        {
            Log.infoFormat("Destroying video packetizer: {0}", new String[] { _packetizer.getKey() });
            try
            {
                _packetizer.destroyInternal();
            }
            catch (Exception ex)
            {
                Log.error(StringExtensions.format("Could not destroy video packetizer: {0}", _packetizer.getKey()), ex);
            }
        }
    }

    public void initialize(VideoRenderInitializeArgs args) {}

    public Object getControl() {
        return null;
    }

    /**
     * Exceptions are logged, never thrown, so one bad frame does not break the rendering loop.
     */
    public void render(VideoBuffer frame)
    {
        try
        {
            if (!super.getIsMuted())
            {
                byte[] encodedFrame;
                if (getStream().getBypassCodec())
                {
                    encodedFrame = frame.getPlane().getData();
                }
                else
                {
                    encodedFrame = frame.getEncodedData(getRegistration().getKey());
                }
                if (encodedFrame != null)
                {
                    if (_packetizer != null)
                    {
                        RTPPacket[] packets = _packetizer.packetize(encodedFrame);
                        if (packets != null)
                        {
                            // Shuffled packets are numbered in their original order first, so each
                            // number travels with its packet.
                            boolean shuffled = getRandomizePacketOrder();
                            if (shuffled)
                            {
                                for (RTPPacket packet : packets)
                                {
                                    packet.setSequenceNumber(incrementSequenceNumber());
                                }
                                randomizePackets(packets);
                            }

                            boolean sendFec = getFecEnabled();

                            if (sendFec)
                            {
                                String encodingName = StringExtensions.toLower(getRegistration().getEncodingName());
                                // Any encoding other than VP8, including a null name, uses the
                                // delta parameters. VP8 uses the key-frame set when Vp8Padep
                                // reports a key frame.
                                if (encodingName == null ? encodingName != "vp8" : !encodingName.equals("vp8"))
                                {
                                    _fecProducer.setFecParameters(_deltaFecParameters, _numberFirstPartition);
                                }
                                else
                                {
                                    if (Vp8Padep.isKeyFrame(encodedFrame))
                                    {
                                        _fecProducer.setFecParameters(_keyFecParameters, _numberFirstPartition);
                                    }
                                    else
                                    {
                                        _fecProducer.setFecParameters(_deltaFecParameters, _numberFirstPartition);
                                    }
                                }
                            }

                            _numberFirstPartition = 0;

                            for (RTPPacket packet : packets)
                            {
                                // Unshuffled packets get their numbers here, in send order.
                                if (!shuffled)
                                {
                                    packet.setSequenceNumber(incrementSequenceNumber());
                                }

                                if (sendFec)
                                {
                                    // The media packet gets the primary format's payload type
                                    // before being wrapped, so the RED payload carries it.
                                    packet.setPayloadType((byte)getFormat().getPayloadType());

                                    byte[] bytes = packet.getBytes();
                                    // length counts only the bytes after the fixed RTP header.
                                    int length = ArrayExtensions.getLength(bytes) - RTPPacket.getHeaderLength();
                                    int headerLength = RTPPacket.getHeaderLength();

                                    FecRedPacket redPacket = _fecProducer.buildRedPacket(bytes, length, headerLength, _redPayloadType);
                                    sendPacket(RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength()), _redFormat);

                                    if (!_fecProducer.addRtpPacketAndGenerateFec(bytes, length, headerLength))
                                    {
                                        // If the producer rejects a packet, render returns at
                                        // once, and the frame's remaining packets are never sent.
                                        return;
                                    }

                                    // Each FEC packet takes the next sequence number, so FEC
                                    // packets sit between media packets in the numbering.
                                    while (_fecProducer.getFecAvailable())
                                    {
                                        FecRedPacket fecPacket = _fecProducer.getFecPacket(_redPayloadType, _fecPayloadType, incrementSequenceNumber(), headerLength);
                                        sendPacket(RTPPacket.parseBytes(fecPacket.getData(), fecPacket.getLength()), _redFormat);
                                    }
                                }
                                else
                                {
                                    sendPacket(packet, getFormat());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not render remote video frame.", ex);
        }
    }

    /**
     * The FEC check runs before the packets are queued, so every report is inspected even if
     * nobody dequeues it.
     */
    public void enqueueRtcpPackets(RTCPPacket[] packets)
    {
        possiblyEnableFEC(packets);
        synchronized(_rtcpPacketsLock)
        {
            ArrayListExtensions.addRange(_rtcpPackets, packets);
        }
    }

    private void sendPacket(RTPPacket packet, StreamFormat format)
    {
        // A zero probability skips the randomizer. Otherwise shouldDropPacket drops the packet
        // when the percentage exceeds a random value drawn from 0 to 100.
        if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability()))
        {
            getLink().sendRTP(getStream(), format, packet);
        }
    }

    /**
     * Returns the current number and then advances it, wrapping to 0 at 65536. When 65535 is
     * returned, the next call returns 0.
     */
    private int incrementSequenceNumber()
    {
        int seq = _sendSequenceNumber;
        _sendSequenceNumber++;
        if (_sendSequenceNumber == 65536)
        {
            _sendSequenceNumber = 0;
        }
        return seq;
    }

    /**
     * Looks at every report block in every report packet. FEC is turned on, and this is logged
     * once, the first time a block's loss exceeds the threshold while RED and ULPFEC were both
     * negotiated.
     */
    private void possiblyEnableFEC(RTCPPacket[] rtcpPackets)
    {
        for (RTCPPacket rtcpPacket : rtcpPackets)
        {
            if (rtcpPacket instanceof RTCPReportPacket)
            {
                RTCPReportPacket report = (RTCPReportPacket)rtcpPacket;
                for (RTCPReportBlock reportBlock : report.getReportBlocks())
                {
                    if (!getFecEnabled() && _redPayloadType >= 0 && _fecPayloadType >= 0 && ((100.0 * reportBlock.getPercentLost()) > getPercentLossToTriggerFEC()))
                    {
                        Log.infoFormat("Enabling FEC for video stream to remote peer '{0}'.", new String[] { getLink().getPeerId() });
                        setFecEnabled(true);
                    }
                }
            }
        }
    }
}
