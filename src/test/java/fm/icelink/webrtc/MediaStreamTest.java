/*
 * Links two Conference instances in one JVM by passing each one's offers, answers and candidates
 * straight to the other, then checks media from end to end. Each Peer feeds video and audio
 * through capture providers that raise frames only when the test calls feed, and gathers what it
 * renders and its link events in queues. The tests cover JPEG video and PCM audio delivery,
 * shuffled packets, a lost frame reported by PLI, teardown on unlink, ULP FEC rebuilding packets
 * outside any link, and a receiver report that turns FEC on.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.EmptyFunction;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.BaseLinkArgs;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPRrPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Video and audio streams between two conferences linked in one JVM, fed by capture providers of
 * the test's own, as an app's camera and microphone would be.
 */
public class MediaStreamTest
{
    /**
     * A video source with no device: start and stop do nothing, and frames enter the stream only
     * through feed.
     */
    static class FedVideo extends VideoCaptureProvider
    {
        void feed(VideoBuffer frame) { raiseFrame(frame); }
        public String getLabel() { return "fed"; }
        public String[] getDeviceNames() { return new String[] { "fed" }; }
        public Object getPreviewControl() { return null; }
        public int getFrontDeviceNumber() { return 0; }
        public int getRearDeviceNumber() { return 0; }
        public void initialize(VideoCaptureInitializeArgs args) { }
        public void destroy() { }
        public boolean start() { return true; }
        public void stop() { }
    }

    static class FedAudio extends AudioCaptureProvider
    {
        void feed(AudioBuffer buffer) { raiseFrame(buffer); }
        public String getLabel() { return "fed"; }
        public String[] getDeviceNames() { return new String[] { "fed" }; }
        public void initialize(AudioCaptureInitializeArgs args) { }
        public void destroy() { }
        public boolean start() { return true; }
        public void stop() { }
    }

    /**
     * PCM in one packet a buffer, as a caller's own codec would be.
     */
    static class PcmCodec extends AudioCodec
    {
        /**
         * Running RTP timestamp of this codec, advanced by the samples in each packet.
         */
        private long _timestamp;
        protected byte[][] encodeInternal(AudioBuffer buffer) { return new byte[][] { buffer.getData() }; }
        protected AudioBuffer decodeInternal(byte[] encodedFrame) { return new AudioBuffer(encodedFrame); }
        public byte[] depacketize(RTPPacket packet) { return packet.getPayload(); }
        public RTPPacket[] packetize(byte[] encodedFrame)
        {
            RTPPacket packet = new RTPPacket(encodedFrame);
            // Adds the sample count, two bytes to a 16-bit sample, before stamping, so a first
            // packet of 320 bytes carries 160.
            packet.setTimestamp(_timestamp += encodedFrame.length / 2);
            return new RTPPacket[] { packet };
        }
    }

    /**
     * rendered takes video and audio buffers alike in arrival order, so tests cast what they poll;
     * events takes link-up and render-teardown strings.
     */
    static class Peer
    {
        final FedVideo video = new FedVideo();
        final FedAudio audio = new FedAudio();
        final LinkedBlockingQueue<Object> rendered = new LinkedBlockingQueue<Object>();
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        final Conference conference;

        Peer()
        {
            VideoStream.registerJpegCodec();
            // Each Peer registers JPEG video and an 8000 Hz mono PCM codec that returns a fresh
            // PcmCodec for each use.
            AudioStream.registerCodec("PCM", 8000, 1, new EmptyFunction<AudioCodec>() { public AudioCodec invoke() { return new PcmCodec(); } });
            LocalMediaStream local = new LocalMediaStream(audio, video);
            local.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
            {
                public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args)
                {
                    return new VideoRenderProvider()
                    {
                        public void initialize(VideoRenderInitializeArgs args) { }
                        public void render(VideoBuffer frame) { rendered.add(frame); }
                        public void destroy() { events.add("video render destroyed"); }
                        public Object getControl() { return null; }
                    };
                }
            });
            local.setCreateAudioRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, AudioRenderProvider>()
            {
                public AudioRenderProvider invoke(CreateVideoRenderProviderArgs args)
                {
                    return new AudioRenderProvider()
                    {
                        public void initialize(AudioRenderInitializeArgs args) { }
                        public void render(AudioBuffer buffer) { rendered.add(buffer); }
                        public void destroy() { }
                    };
                }
            });
            // The video stream comes first, so it is stream 0 in the tests below.
            conference = new Conference(new Stream[] { new VideoStream(local, false), new AudioStream(local, true) });
            // Only the loopback address is offered, so both conferences reach each other within
            // this machine.
            conference.setLocalAddresses(new String[] { "127.0.0.1" });
            conference.addOnLinkUp(new SingleAction<BaseLinkArgs>() { public void invoke(BaseLinkArgs args) { events.add("up"); } });
        }
    }

    /**
     * Wires signalling both ways: each peer's offers, answers and candidates go directly to the
     * other, tagged with the sender's id, a or b. Then a links to b, and both must report the link
     * up within 20 seconds.
     */
    static Peer[] link() throws Exception
    {
        final Peer a = new Peer(), b = new Peer();
        for (final Peer[] pair : new Peer[][] { { a, b }, { b, a } })
        {
            pair[0].conference.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs args) { pair[1].conference.receiveOfferAnswer(args.getOfferAnswer(), pair[0] == a ? "a" : "b", null); } });
            pair[0].conference.addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs args) { pair[1].conference.receiveCandidate(args.getCandidate(), pair[0] == a ? "a" : "b"); } });
        }
        a.conference.link("b", null);
        assertEquals("up", a.events.poll(20, TimeUnit.SECONDS));
        assertEquals("up", b.events.poll(20, TimeUnit.SECONDS));
        return new Peer[] { a, b };
    }

    /**
     * A 64x48 frame, left half and right half in two colours set by the seed.
     */
    static VideoBuffer frame(int seed)
    {
        byte[] rgb = new byte[64 * 48 * 3];
        for (int p = 0; p < 64 * 48; p++)
        {
            // Red is the seed on the left and 255 minus it on the right: seed 230 gives 230 and
            // 25.
            rgb[p * 3] = (byte)(p % 64 < 32 ? seed : 255 - seed);
            rgb[p * 3 + 1] = (byte)100;
            rgb[p * 3 + 2] = (byte)(p % 64 < 32 ? 50 : 200);
        }
        return new VideoBuffer(64, 48, new VideoPlane(rgb, 64 * 3, 0, rgb.length));
    }

    @Test
    public void jpegVideoAndBypassedAudioCrossAndLinkDownStopsTheRemoteProviders() throws Exception
    {
        Peer[] peers = link();
        final LinkedBlockingQueue<RTCPPacket> rtcp = new LinkedBlockingQueue<RTCPPacket>();
        peers[0].conference.getLink("b").addOnReceiveRTCP(new SingleAction<LinkReceiveRTCPArgs>() { public void invoke(LinkReceiveRTCPArgs args) { rtcp.addAll(Arrays.asList(args.getPackets())); } });

        peers[0].video.feed(frame(230));
        VideoBuffer received = (VideoBuffer)peers[1].rendered.poll(5, TimeUnit.SECONDS);
        assertEquals(64, received.getWidth());
        assertEquals(48, received.getHeight());
        // Pixel (5, 10) lies in the left half and (50, 10) in the right, each checked within 12 of
        // 230 and 25.
        assertEquals(230, received.getPlane().getData()[(10 * 64 + 5) * 3] & 0xFF, 12);
        assertEquals(25, received.getPlane().getData()[(10 * 64 + 50) * 3] & 0xFF, 12);

        short[] samples = { 1, -2, 300, -4000, 32767 };
        peers[0].audio.feed(new AudioBuffer(AudioBuffer.binaryFromShorts(samples)));
        // The samples must come back exactly, as PcmCodec carries the bytes unchanged.
        assertArrayEquals(samples, AudioBuffer.shortsFromBinary(((AudioBuffer)peers[1].rendered.poll(5, TimeUnit.SECONDS)).getData()));

        // The sending side of stream 0 on a's link to b, whose settings shuffle and drop packets
        // below.
        RemoteVideoRenderProvider sender = LinkExtensions.getRemoteVideoRenderProvider(peers[0].conference.getLink("b"), 0);

        // Shuffled packets keep the numbers of their original order.
        final LinkedBlockingQueue<RTPPacket> video = new LinkedBlockingQueue<RTPPacket>();
        peers[1].conference.getLink("a").addOnReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs args) { if (args.getStreamIndex() == 0) video.add(args.getPacket()); } });
        // Random noise at 160x120 makes a large JPEG that spans many packets; more than five are
        // asserted.
        byte[] noise = new byte[160 * 120 * 3];
        new Random(7).nextBytes(noise);
        sender.setRandomizePacketOrder(true);
        peers[0].video.feed(new VideoBuffer(160, 120, new VideoPlane(noise, 160 * 3, 0, noise.length)));
        sender.setRandomizePacketOrder(false);
        TreeMap<Integer, Integer> offsets = new TreeMap<Integer, Integer>();
        for (RTPPacket packet; (packet = video.poll(2, TimeUnit.SECONDS)) != null; )
        {
            // The first four payload bytes are read as the fragment offset. Ordered by sequence
            // number these must strictly increase, so shuffling changed the order of sending but
            // not the numbering.
            offsets.put(packet.getSequenceNumber(), ByteBuffer.wrap(packet.getPayload()).getInt());
        }
        assertTrue(offsets.size() + " packets", offsets.size() > 5);
        int last = -1;
        for (int offset : offsets.values())
        {
            assertTrue(offset > last);
            last = offset;
        }
        // Empties the RTCP queue so that the search for a PLI sees only what follows.
        rtcp.clear();

        // A frame lost whole leaves a gap in the sequence numbers, which the receiver reports.
        sender.setDropPacketProbability(100);
        peers[0].video.feed(frame(10));
        sender.setDropPacketProbability(0);
        peers[0].video.feed(frame(20));
        assertNotNull(peers[1].rendered.poll(5, TimeUnit.SECONDS));
        RTCPPacket pli = null;
        // Reads RTCP until a PLI turns up or five seconds pass with nothing.
        for (RTCPPacket packet; pli == null && (packet = rtcp.poll(5, TimeUnit.SECONDS)) != null; )
        {
            pli = packet instanceof RTCPPliPacket ? packet : null;
        }
        assertNotNull("no PLI", pli);

        // Unlinking tears down the video renderers on both peers, and a frame fed afterwards must
        // not be rendered within a second.
        peers[0].conference.unlink("b");
        assertEquals("video render destroyed", peers[0].events.poll(5, TimeUnit.SECONDS));
        assertEquals("video render destroyed", peers[1].events.poll(5, TimeUnit.SECONDS));
        peers[0].video.feed(frame(40));
        assertNull(peers[1].rendered.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Frames of seven packets, each with the three FEC packets the sender makes (masks 0,3,6 /
     * 1,4 / 2,5), sent across a sequence number wrap. Frame k of 1 to 7 loses its packet k - 1;
     * frame 8 loses packets 0 and 3, which share an FEC packet; frames 0 and 9 lose none.
     */
    @Test
    public void ulpFecRebuildsAnySingleLossAndPassesOverWhatItCannot()
    {
        // The producer and receiver are driven directly, without any link, so each loss is chosen
        // by the test.
        FecProducer producer = new FecProducer(new FecContext());
        final LinkedBlockingQueue<byte[]> delivered = new LinkedBlockingQueue<byte[]>();
        FecReceiver receiver = new FecReceiver(new SingleAction<FecRawPacket>() { public void invoke(FecRawPacket packet) { delivered.add(packet.getData()); } });
        ArrayList<byte[]> expected = new ArrayList<byte[]>();
        int sequenceNumber = 65530;
        for (int frame = 0; frame < 10; frame++)
        {
            for (int i = 0; i < 7; i++)
            {
                // Payloads of 3 + i % 5 bytes, so 3, 4, 5, 6, 7, 3 and 4, make FEC cope with
                // packets of unequal length.
                RTPPacket packet = new RTPPacket(Arrays.copyOf(new byte[] { (byte)frame, (byte)i, 7, (byte)(i * 3), 1, 2, 3 }, 3 + i % 5));
                // Starting at 65530 makes the sequence numbers wrap to 0 during frame 0.
                packet.setSequenceNumber(sequenceNumber++ & 0xFFFF);
                packet.setTimestamp(9000 * frame);
                packet.setPayloadType((byte)26);
                packet.setMarker(i == 6);
                byte[] media = packet.getBytes();
                // 12 is the RTP header length, so the payload length is the packet length less 12.
                assertTrue(producer.addRtpPacketAndGenerateFec(media, media.length - 12, 12));
                boolean lost = frame == 8 ? i % 3 == 0 : i == frame - 1;
                if (!lost)
                {
                    FecRedPacket red = producer.buildRedPacket(media, media.length - 12, 12, 100);
                    receiver.addReceivedRedPacket(12, packet.getSequenceNumber(), red.getData(), red.getLength(), 101);
                    receiver.processReceivedFec();
                }
                // Frame 8's lost packets are not expected, as one FEC packet cannot rebuild two;
                // every other loss is expected back.
                if (frame != 8 || !lost)
                {
                    expected.add(media);
                }
            }
            // Once a frame's seven packets are in, its FEC packets are sent with the sequence
            // numbers that follow.
            while (producer.getFecAvailable())
            {
                FecRedPacket fec = producer.getFecPacket(100, 101, sequenceNumber & 0xFFFF, 12);
                receiver.addReceivedRedPacket(12, sequenceNumber++ & 0xFFFF, fec.getData(), fec.getLength(), 101);
                receiver.processReceivedFec();
            }
        }
        // The receiver must deliver exactly the expected packets, in that order, and nothing more.
        for (byte[] media : expected)
        {
            assertArrayEquals(media, delivered.poll());
        }
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void reportedLossSwitchesToRedWithUlpFecThatRecoversFrames() throws Exception
    {
        Peer[] peers = link();
        RemoteVideoRenderProvider sender = LinkExtensions.getRemoteVideoRenderProvider(peers[0].conference.getLink("b"), 0);
        Link toA = peers[1].conference.getLink("a");
        RTCPRrPacket report = new RTCPRrPacket(1);
        report.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock(2, (short)64, 10, 100, 0, 0, 0) });
        // A receiver report from b about stream 0; a's sender must then turn FEC on, polled for up
        // to 50 times 100 ms.
        toA.sendRTCP(toA.getNegotiatedStreams()[0], new RTCPPacket[] { report });
        for (int wait = 0; wait < 50 && !sender.getFecEnabled(); wait++)
        {
            Thread.sleep(100);
        }
        assertTrue(sender.getFecEnabled());

        // Each frame is one media packet and one FEC packet, 30% of them lost: without FEC about
        // 140 frames of 200 would come (sd 6.5), with it about 182 (sd 4).
        sender.setDropPacketProbability(30);
        for (int i = 0; i < 200; i++)
        {
            peers[0].video.feed(frame(i));
            // Spaces the 200 frames out over at least three seconds.
            Thread.sleep(15);
        }
        int rendered = 0;
        // Counts rendered frames until a second passes with none.
        while (peers[1].rendered.poll(1, TimeUnit.SECONDS) != null)
        {
            rendered++;
        }
        // 165 lies about 3.8 deviations above the 140 expected without FEC and about 4.2 below the
        // 182 expected with it.
        assertTrue(rendered + " frames", rendered >= 165);
        peers[0].conference.unlinkAll();
    }
}
