/*
 * Checks the WebSync presence helpers. A subscribe set up through SubscribeArgsExtensions reports
 * the clients already on the channel and then later joins and leaves; a plain subscribe gets none
 * of these. Presence changes for a channel such as "/hall" travel on "/fm/subscribers/hall", which
 * the second test publishes to directly. Every callback feeds a blocking queue through into, and
 * next reads it with a five-second limit.
 */
package fm.websync.subscribers;

import static org.junit.Assert.*;

import fm.SingleAction;
import fm.websync.Client;
import fm.websync.PublishArgs;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.UnsubscribeArgs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PresenceTest
{
    /**
     * Turns a callback of any type into a queue add, so that successes, failures and events can
     * all be awaited in the same way.
     */
    private static <T> SingleAction<T> into(final BlockingQueue<Object> queue)
    {
        return new SingleAction<T>()
        {
            public void invoke(T p)
            {
                queue.add(p);
            }
        };
    }

    /**
     * The unchecked cast means a value of the wrong type fails only where the caller uses it, with
     * a ClassCastException.
     */
    private static <T> T next(BlockingQueue<Object> queue) throws InterruptedException
    {
        Object o = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", o);
        return (T)o;
    }

    private static SubscribeArgs presence(String channel, BlockingQueue<Object> joins, BlockingQueue<Object> leaves, BlockingQueue<Object> results)
    {
        // Success and failure share one results queue, so callers tell them apart by the type of
        // what arrives.
        SubscribeArgs args = new SubscribeArgs(new String[] { channel }).setOnSuccess(PresenceTest.<SubscribeSuccessArgs>into(results)).setOnFailure(PresenceTest.<Exception>into(results));
        SubscribeArgsExtensions.setOnClientSubscribe(args, into(joins));
        // Both presence handlers are set on the same args object, which is then returned.
        return SubscribeArgsExtensions.setOnClientUnsubscribe(args, into(leaves));
    }

    @Test
    public void tellsSubscribersWhoJoinsAndLeaves() throws Exception
    {
        Client a = new Client(), b = new Client();
        BlockingQueue<Object> aJoins = new LinkedBlockingQueue<Object>(), aLeaves = new LinkedBlockingQueue<Object>(), results = new LinkedBlockingQueue<Object>();
        SubscribeArgs aArgs = presence("/room", aJoins, aLeaves, results);
        a.subscribe(aArgs);
        SubscribeSuccessArgs aSuccess = next(results);
        assertArrayEquals(new String[] { "/room" }, aSuccess.getChannels());
        // After the subscribe the args still list only "/room", so the extra presence channel does
        // not show in the caller's list.
        assertArrayEquals(new String[] { "/room" }, aArgs.getChannels());
        // A subscribes first, so the present-clients entry for "/room" is an empty array, not a
        // missing one.
        assertEquals(0, ((SubscribedClient[])SubscribeSuccessArgsExtensions.getSubscribedClients(aSuccess).get("/room")).length);

        b.subscribe(presence("/room", new LinkedBlockingQueue<Object>(), new LinkedBlockingQueue<Object>(), results));
        SubscribeSuccessArgs bSuccess = next(results);
        SubscribedClient[] present = (SubscribedClient[])SubscribeSuccessArgsExtensions.getSubscribedClients(bSuccess).get("/room");
        assertEquals(1, present.length);
        // B's success lists A as already present.
        assertEquals(a.getClientId(), present[0].getClientId());

        // A's own join came first on the twin channel and was dropped: the first change it hears is B's.
        ClientSubscribeArgs joined = next(aJoins);
        assertEquals("/room", joined.getChannel());
        assertEquals(b.getClientId(), joined.getSubscribedClient().getClientId());
        // getClient is the client that received the event (a); getSubscribedClient is the one that
        // joined (b).
        assertSame(a, joined.getClient());

        UnsubscribeArgs unsubscribe = new UnsubscribeArgs(new String[] { "/room" }).setOnSuccess(PresenceTest.<String[]>into(results));
        b.unsubscribe(unsubscribe);
        assertArrayEquals(new String[] { "/room" }, (String[])next(results));
        assertArrayEquals(new String[] { "/room" }, unsubscribe.getChannels());
        ClientUnsubscribeArgs left = next(aLeaves);
        assertEquals("/room", left.getChannel());
        assertEquals(b.getClientId(), left.getUnsubscribedClient().getClientId());
        // B's unsubscribe produced only a leave; no further join reached A.
        assertTrue(aJoins.isEmpty());
    }

    @Test
    public void plainSubscribersGetNoTwinsNorPresenceAndBadChangesAreDropped() throws Exception
    {
        Client a = new Client(), b = new Client(), c = new Client();
        BlockingQueue<Object> aJoins = new LinkedBlockingQueue<Object>(), aLeaves = new LinkedBlockingQueue<Object>(), results = new LinkedBlockingQueue<Object>();
        a.subscribe(presence("/hall", aJoins, aLeaves, results));
        next(results);

        // Sets no presence handlers, so B's success carries no subscribed clients.
        SubscribeArgs plain = new SubscribeArgs(new String[] { "/hall" }).setOnSuccess(PresenceTest.<SubscribeSuccessArgs>into(results));
        // Malformed and unknown changes on the twin channel reach A's handler and are dropped.
        c.publish(new PublishArgs("/fm/subscribers/hall", "{not json", null));
        // Well-formed JSON, but its type "renamed" is not a join or a leave.
        c.publish(new PublishArgs("/fm/subscribers/hall", "{\"client\":{\"clientId\":\"" + c.getClientId() + "\"},\"type\":\"renamed\"}", null));
        b.subscribe(plain);
        SubscribeSuccessArgs success = next(results);
        assertArrayEquals(new String[] { "/hall" }, plain.getChannels());
        try
        {
            SubscribeSuccessArgsExtensions.getSubscribedClients(success);
            fail("a subscribe without presence has no subscribed clients");
        }
        catch (Exception expected)
        {
            // Reading subscribed clients from a plain subscribe throws with this message; it does
            // not return an empty result.
            assertEquals("Subscribed clients could not be parsed.", expected.getMessage());
        }
        ClientSubscribeArgs joined = next(aJoins);
        assertEquals(b.getClientId(), joined.getSubscribedClient().getClientId());
        // B's join is the only change A hears; the two published changes were dropped, and no
        // leave arrived.
        assertTrue(aJoins.isEmpty());
        assertTrue(aLeaves.isEmpty());

        // A channel name without a leading slash is expected to make the subscribe fail through
        // onFailure.
        SubscribeArgs bad = new SubscribeArgs(new String[] { "nochannel" }).setOnFailure(PresenceTest.<Exception>into(results));
        b.subscribe(bad);
        assertTrue(next(results) instanceof Exception);
    }
}
