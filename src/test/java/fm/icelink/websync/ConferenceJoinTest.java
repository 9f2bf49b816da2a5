/*
 * Joins three WebSync clients to the "/conference" channel, each with its own conference. Each
 * conference writes its link-up and link-down events and the offers and answers it receives into
 * two shared static queues. Client c's ShouldLinkCallback refuses b, so only the a–b and a–c links
 * form. The test checks the four link-up events and who offered and who answered. It then checks
 * that a leaving brings all four link ends down, and that leaving with a conference that never
 * joined fails.
 */
package fm.icelink.websync;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.icelink.BaseLinkArgs;
import fm.icelink.Conference;
import fm.icelink.OfferAnswer;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;
import fm.websync.Client;
import fm.websync.SubscribedClient;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Clients on the in-memory broker joining one conference channel.
 */
public class ConferenceJoinTest
{
    /**
     * Both queues are shared by every conference made by conference(), and each entry begins with
     * the name of the conference that recorded it.
     */
    private static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private static final LinkedBlockingQueue<String> signals = new LinkedBlockingQueue<String>();

    private static Conference conference(final String name)
    {
        Conference conference = new Conference(new Stream[] { new Stream(StreamType.Video, StreamProtocol.Rtp, new StreamFormat[] { new StreamFormat("VP8", 90000) }) })
        {
            @Override
            public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState)
            {
                // Records whether each incoming description is an offer or an answer, then passes
                // it on to the normal handling.
                signals.add(name + (offerAnswer.getIsOffer() ? " offer" : " answer"));
                super.receiveOfferAnswer(offerAnswer, peerId, peerState);
            }
        };
        conference.setLocalAddresses(new String[] { "127.0.0.1" });
        conference.addOnLinkUp(new SingleAction<BaseLinkArgs>()
        {
            public void invoke(BaseLinkArgs args)
            {
                // The peer state on each link is the peer's SubscribedClient, so each event names
                // the peer's instance id.
                events.add(name + " up " + ((SubscribedClient)args.getPeerState()).getInstanceId());
            }
        });
        conference.addOnLinkDown(new SingleAction<BaseLinkArgs>()
        {
            public void invoke(BaseLinkArgs args)
            {
                events.add(name + " down " + ((SubscribedClient)args.getPeerState()).getInstanceId());
            }
        });
        return conference;
    }

    private static void join(Client client, Conference conference, ShouldLinkCallback shouldLink) throws Exception
    {
        final LinkedBlockingQueue<Object> joined = new LinkedBlockingQueue<Object>();
        // Blocks until onComplete hands back the conference, which must be the same object, and
        // fails after 5 seconds.
        ClientExtensions.joinConference(client, new JoinConferenceArgs("/conference", conference).setShouldLink(shouldLink).setOnComplete(new SingleAction<Conference>()
        {
            public void invoke(Conference c)
            {
                joined.add(c);
            }
        }));
        assertSame(conference, joined.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Collects exactly count events into a set, because link events from different peers can
     * arrive in any order. A wait of more than 20 seconds fails the test and shows the events seen
     * so far.
     */
    private static HashSet<String> next(int count) throws Exception
    {
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < count; i++)
        {
            String event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("only " + seen, event);
            seen.add(event);
        }
        return seen;
    }

    @Test
    public void joinersLinkAsShouldLinkAllowsAndLeaversAreUnlinked() throws Exception
    {
        Client a = new Client(), b = new Client(), c = new Client();
        final String bId = b.getInstanceId().toString();
        Conference aConference = conference("a"), bConference = conference("b"), cConference = conference("c");
        // A second join of the same conference signals once, as the first.
        join(a, aConference, null);
        join(a, aConference, null);
        join(b, bConference, null);
        join(c, cConference, new ShouldLinkCallback()
        {
            public boolean invoke(Conference conference, String peerId, SubscribedClient peer)
            {
                return !peerId.equals(bId);
            }
        });
        String ids = "a " + a.getInstanceId() + " b " + bId + " c " + c.getInstanceId();
        // a links to both b and c, while b and c each link only to a; c's callback refuses the b–c
        // pair.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("a up " + bId, "b up " + a.getInstanceId(), "a up " + c.getInstanceId(), "c up " + a.getInstanceId())), next(4));
        // No fifth event may arrive within one second; ids is the failure message, so a failure
        // shows which client is which.
        assertNull(ids, events.poll(1, TimeUnit.SECONDS));
        java.util.ArrayList<String> received = new java.util.ArrayList<String>(signals);
        java.util.Collections.sort(received);
        // Each entry is what a conference received: a got one offer each from b and c, and each of
        // them got a's answer. The second join of a added no signal.
        assertEquals(java.util.Arrays.asList("a offer", "a offer", "b answer", "c answer"), received);

        ClientExtensions.leaveConference(a, new LeaveConferenceArgs(aConference));
        // Leaving takes a's links to b and c down, and each end of each link reports it.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("a down " + bId, "a down " + c.getInstanceId(), "b down " + a.getInstanceId(), "c down " + a.getInstanceId())), next(4));

        final LinkedBlockingQueue<Object> left = new LinkedBlockingQueue<Object>();
        // Conference "d" was never joined, so the leave is expected to report an exception through
        // onFailure.
        ClientExtensions.leaveConference(a, new LeaveConferenceArgs(conference("d")).setOnFailure(new SingleAction<Exception>()
        {
            public void invoke(Exception ex)
            {
                left.add(ex);
            }
        }));
        assertTrue(left.poll(5, TimeUnit.SECONDS) instanceof Exception);
    }
}
