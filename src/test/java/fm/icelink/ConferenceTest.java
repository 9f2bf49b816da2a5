/*
 * Tests linking two Conference objects in one process. signal() wires each conference's
 * offer/answer and candidate events into the other's receive methods, and events() turns link up
 * and down events into queue strings. Each test then polls those queues with timeouts to wait for
 * the asynchronous outcome. The link tests check the negotiated formats, an RTP packet and an RTCP
 * sender report crossing, and unlinking; the last test checks the failures raised for an offer
 * with no shared format and for an answer nobody asked for.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.SingleAction;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Conferences in one JVM on 127.0.0.1 whose offers, answers and candidates are handed over as JSON.
 */
public class ConferenceTest
{
    private static Conference conference(String... encodingNames)
    {
        StreamFormat[] formats = new StreamFormat[encodingNames.length];
        for (int i = 0; i < formats.length; i++)
        {
            formats[i] = new StreamFormat(encodingNames[i], 90000);
        }
        Conference conference = new Conference(new Stream[] { new Stream(StreamType.Video, StreamProtocol.Rtp, formats) });
        conference.setLocalAddresses(new String[] { "127.0.0.1" });
        return conference;
    }

    /**
     * Hands what one conference signals for a peer to the other, as from the given peer id.
     */
    private static void signal(final Conference from, final String fromId, final Conference to)
    {
        // Each offer, answer or candidate goes through toJson and fromJson before delivery, so the
        // test also checks that it survives serialization the way real signalling would need.
        from.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
        {
            public void invoke(LinkOfferAnswerArgs args)
            {
                to.receiveOfferAnswer(OfferAnswer.fromJson(args.getOfferAnswer().toJson()), fromId, null);
            }
        });
        from.addOnLinkCandidate(new SingleAction<LinkCandidateArgs>()
        {
            public void invoke(LinkCandidateArgs args)
            {
                to.receiveCandidate(Candidate.fromJson(args.getCandidate().toJson()), fromId);
            }
        });
    }

    /**
     * The returned queue gets "up <peerId>" or "down <peerId>" for each link event; poll returns
     * null on timeout, so a missing event fails the assertEquals comparing it.
     */
    private static LinkedBlockingQueue<String> events(Conference conference)
    {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        conference.addOnLinkUp(new SingleAction<BaseLinkArgs>()
        {
            public void invoke(BaseLinkArgs args)
            {
                events.add("up " + args.getPeerId());
            }
        });
        conference.addOnLinkDown(new SingleAction<BaseLinkArgs>()
        {
            public void invoke(BaseLinkArgs args)
            {
                events.add("down " + args.getPeerId());
            }
        });
        return events;
    }

    @Test
    public void linkedConferencesShareFormatsCarryRtpAndUnlink() throws Exception
    {
        // a offers VP8 and H264 and b offers H264 and JPEG, so H264 is the only format both share.
        linkShareFormatsCarryRtpAndUnlink(conference("VP8", "H264"), conference("H264", "JPEG"));
    }

    @Test
    public void conferencesLinkOverTheVirtualNetwork() throws Exception
    {
        Conference a = conference("VP8", "H264"), b = conference("H264", "JPEG");
        // The same checks are run again with a virtual adapter address set on each side.
        a.setVirtualAdapters(new String[] { "10.1.0.1" });
        b.setVirtualAdapters(new String[] { "10.1.0.2" });
        linkShareFormatsCarryRtpAndUnlink(a, b);
    }

    private static void linkShareFormatsCarryRtpAndUnlink(Conference a, Conference b) throws Exception
    {
        // Signalling is wired both ways before link is called, so no offer, answer or candidate is
        // raised before a listener exists.
        signal(a, "a", b);
        signal(b, "b", a);
        // The event queues are registered before link, so the up events cannot be missed.
        LinkedBlockingQueue<String> aEvents = events(a), bEvents = events(b);
        final LinkedBlockingQueue<LinkReceiveRTPArgs> received = new LinkedBlockingQueue<LinkReceiveRTPArgs>();

        // a's offer reaches b as coming from "a", and b's answer comes back to a as coming from
        // "b".
        a.link("b", null);
        assertEquals("up b", aEvents.poll(20, TimeUnit.SECONDS));
        assertEquals("up a", bEvents.poll(20, TimeUnit.SECONDS));
        // toA is b's link to peer a and toB is a's link to peer b; the RTP listener is added only
        // once both are up.
        Link toA = b.getLink("a"), toB = a.getLink("b");
        toA.addOnReceiveRTP(new SingleAction<LinkReceiveRTPArgs>()
        {
            public void invoke(LinkReceiveRTPArgs args)
            {
                received.add(args);
            }
        });
        // On both sides exactly one format is negotiated, H264, and it keeps the payload type a
        // gave H264, the second format in a's stream.
        for (Link link : new Link[] { toA, toB })
        {
            StreamFormat[] shared = link.getNegotiatedStreams()[0].getFormats();
            assertEquals(1, shared.length);
            assertEquals("H264", shared[0].getEncodingName());
            assertEquals(a.getStreams()[0].getFormats()[1].getPayloadType(), shared[0].getPayloadType());
        }

        RTPPacket packet = new RTPPacket(new byte[] { 4, 5, 6 });
        packet.setTimestamp(3000000);
        // The packet is sent over a's link on a's stream and comes out on b's link tied to b's own
        // stream object, at index 0.
        toB.sendRTP(a.getStreams()[0], toB.getNegotiatedStreams()[0].getFormats()[0], packet);
        LinkReceiveRTPArgs args = received.poll(5, TimeUnit.SECONDS);
        assertSame(b.getStreams()[0], args.getStream());
        assertEquals(0, args.getStreamIndex());
        assertArrayEquals(new byte[] { 4, 5, 6 }, args.getPacket().getPayload());

        // Sent RTCP starts with a sender report whose RTP time goes on from the first packet's.
        final LinkedBlockingQueue<RTCPPacket[]> rtcp = new LinkedBlockingQueue<RTCPPacket[]>();
        // Listening on b's side for what a sends.
        toA.addOnReceiveRTCP(new SingleAction<LinkReceiveRTCPArgs>()
        {
            public void invoke(LinkReceiveRTCPArgs args)
            {
                rtcp.add(args.getPackets());
            }
        });
        toB.sendRTCP(a.getStreams()[0], new RTCPPacket[] { new RTCPPliPacket() });
        // The RTP time of the first received packet, which must be a sender report, minus the RTP
        // packet's 3000000; for example, a report at 3004500 gives 4500, which is 50 ms on the
        // 90000 clock and passes the range check below one second.
        long reported = ((RTCPSrPacket)rtcp.poll(5, TimeUnit.SECONDS)[0]).getRtpTimestamp() - packet.getTimestamp();
        assertTrue(reported + " after the first packet", reported >= 0 && reported < 90000);

        // Unlinking one side takes the link down on both, and afterwards neither conference holds
        // any link.
        a.unlink("b");
        assertEquals("down b", aEvents.poll(5, TimeUnit.SECONDS));
        assertEquals("down a", bEvents.poll(5, TimeUnit.SECONDS));
        assertEquals(0, a.getLinks().length + b.getLinks().length);
    }

    @Test
    public void answerWithoutOfferAndOfferWithNothingSharedFail() throws Exception
    {
        // a has only VP8 and c only JPEG, so nothing can be negotiated.
        Conference a = conference("VP8"), c = conference("JPEG");
        LinkedBlockingQueue<String> cEvents = events(c);
        final OfferAnswer[] offer = new OfferAnswer[1];
        // a's offer is captured rather than forwarded, so the test decides when c receives it; no
        // candidates are exchanged.
        a.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
        {
            public void invoke(LinkOfferAnswerArgs args)
            {
                offer[0] = args.getOfferAnswer();
            }
        });
        // offer[0] is read straight after, so this relies on the offer event being raised before
        // link returns.
        a.link("c", null);
        try
        {
            // c rejects the offer with an IllegalStateException naming the missing Video format,
            // and still raises link down for a.
            c.receiveOfferAnswer(offer[0], "a", null);
            fail("nothing to negotiate");
        }
        catch (IllegalStateException expected)
        {
            assertTrue(expected.getMessage().contains("No Video format in common"));
        }
        assertEquals("down a", cEvents.poll(5, TimeUnit.SECONDS));
        try
        {
            // An OfferAnswer built with false from the captured SDP, from a peer a never linked
            // to, must also throw IllegalStateException.
            a.receiveOfferAnswer(new OfferAnswer(offer[0].getSdpMessage(), false), "nobody", null);
            fail("never offered");
        }
        catch (IllegalStateException expected)
        {
        }
        // Nothing more arrives on c's queue within a second after a.unlinkAll.
        a.unlinkAll();
        assertNull(cEvents.poll(1, TimeUnit.SECONDS));
    }
}
