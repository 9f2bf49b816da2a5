/*
 * Links two conferences in one process over loopback, each with a reliable data stream, and passes
 * offers, answers and candidates straight from one to the other. Side 0 then sends four texts to
 * side 1. Link-up, received text, handler faults and link-down all go into one queue, so the
 * asserts check their order as well as their content.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.icelink.BaseLinkArgs;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.Stream;
import fm.icelink.UnhandledExceptionArgs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Text on a data channel between two conferences linked in one JVM.
 */
public class ReliableDataTest
{
    @Test
    public void textArrivesInOrderWithItsLinkHandlerFaultsGoToTheUnhandledHandlersAndUnlinkReachesThePeer() throws Exception
    {
        // Both channels have the label "chat", and the receiver reports that label back in each
        // line it records.
        final ReliableDataChannel[] channels = { new ReliableDataChannel("chat"), new ReliableDataChannel("chat") };
        final Conference[] conferences = new Conference[2];
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        for (int i = 0; i < 2; i++)
        {
            conferences[i] = new Conference(new Stream[] { new ReliableDataStream(channels[i]) });
            conferences[i].setLocalAddresses(new String[] { "127.0.0.1" });
            conferences[i].addOnLinkUp(new SingleAction<BaseLinkArgs>() { public void invoke(BaseLinkArgs args) { events.add(args.getLink()); } });
        }
        for (final int i : new int[] { 0, 1 })
        {
            // Each conference hands its signalling directly to the other and names itself "peer"
            // plus its own index. So side 1 knows side 0 as "peer0", and side 0 links to "peer1".
            conferences[i].addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs args) { conferences[1 - i].receiveOfferAnswer(args.getOfferAnswer(), "peer" + i, null); } });
            conferences[i].addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs args) { conferences[1 - i].receiveCandidate(args.getCandidate(), "peer" + i); } });
        }
        conferences[1].addOnLinkDown(new SingleAction<BaseLinkArgs>() { public void invoke(BaseLinkArgs args) { events.add("down"); } });
        channels[1].setOnReceive(new SingleAction<ReliableDataReceiveArgs>()
        {
            public void invoke(ReliableDataReceiveArgs args)
            {
                // The text "fail" makes this handler throw, which shows that a fault goes to the
                // channel's unhandled-exception handlers and later texts are still delivered.
                if (args.getData().equals("fail"))
                {
                    throw new IllegalStateException("handler fault");
                }
                events.add(args.getLink().getPeerId() + ": " + args.getData() + " on " + args.getChannel().getLabel());
            }
        });
        channels[1].addOnUnhandledException(new SingleAction<UnhandledExceptionArgs>()
        {
            public void invoke(UnhandledExceptionArgs args)
            {
                events.add(args.getException().getMessage());
                // The fault message goes into the same queue, so it must come between "two" and
                // "three", and it is marked handled.
                args.setHandled(true);
            }
        });

        conferences[0].link("peer1", null);
        // One link-up event from each conference must arrive before any text is sent.
        assertNotNull(events.poll(20, TimeUnit.SECONDS));
        assertNotNull(events.poll(20, TimeUnit.SECONDS));
        for (String text : new String[] { "one", "two", "fail", "three" })
        {
            // All four texts go on the same link in this order; the receiver must report them in
            // the same order, with the fault message in place of "fail".
            channels[0].sendData(conferences[0].getLink("peer1"), text);
        }
        for (String expected : new String[] { "peer0: one on chat", "peer0: two on chat", "handler fault", "peer0: three on chat" })
        {
            assertEquals(expected, events.poll(5, TimeUnit.SECONDS));
        }
        // The peer takes the link down on the BYE, not at the dead-stream timeout.
        conferences[0].unlinkAll();
        assertEquals("down", events.poll(5, TimeUnit.SECONDS));
    }
}
