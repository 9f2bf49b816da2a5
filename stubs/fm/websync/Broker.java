// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import fm.Serializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The server, in memory, for the clients of one JVM. All its work and every delivery runs in order
 * on one thread, so a client handles its subscribe response before any message that the subscribe
 * caused. For each channel C it also keeps presence on the twin "/fm/subscribers" + C: a change
 * message there when a client joins or leaves C, and the clients already on C in the response's
 * "fm.subscribers" extension when the twin is subscribed.
 */
class Broker
{
    private static final String twinPrefix = "/fm/subscribers";
    private static final HashMap<String, LinkedHashSet<Client>> subscribers = new HashMap<String, LinkedHashSet<Client>>();
    private static final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "pubsub-broker");
            t.setDaemon(true);
            return t;
        }
    });

    static void post(Runnable task)
    {
        thread.execute(task);
    }

    /** Runs on the broker's thread. */
    static Message subscribe(Client client, String[] channels) throws Exception
    {
        check(channels);
        Message response = new Message(channels.clone());
        StringBuilder present = new StringBuilder();
        for (String channel : channels)
        {
            if (channel.startsWith(twinPrefix + "/"))
            {
                String watched = channel.substring(twinPrefix.length());
                ArrayList<SubscribedClient> others = new ArrayList<SubscribedClient>();
                for (Client other : clients(watched))
                {
                    if (other != client)
                    {
                        others.add(other.toSubscribedClient());
                    }
                }
                present.append(present.length() > 0 ? "," : "").append(Serializer.serializeString(watched)).append(':').append(SubscribedClient.toJsonMultiple(others.toArray(new SubscribedClient[0])));
            }
        }
        for (String channel : channels)
        {
            if (clients(channel).add(client) && !channel.startsWith(twinPrefix + "/"))
            {
                publishChange(client, channel, "subscribe");
            }
        }
        if (present.length() > 0)
        {
            response.setExtensionValueJson("fm.subscribers", "{" + present + "}");
        }
        return response;
    }

    /** Runs on the broker's thread; confirms every channel, also those the client was not on. */
    static Message unsubscribe(Client client, String[] channels) throws Exception
    {
        check(channels);
        for (String channel : channels)
        {
            if (clients(channel).remove(client) && !channel.startsWith(twinPrefix + "/"))
            {
                publishChange(client, channel, "unsubscribe");
            }
        }
        return new Message(channels.clone());
    }

    /** Runs on the broker's thread; queues one delivery for each subscriber of the channel. */
    static void publish(final SubscribedClient publisher, final PublishArgs args)
    {
        for (final Client client : new ArrayList<Client>(clients(args.getChannel())))
        {
            post(new Runnable()
            {
                public void run()
                {
                    client.receive(new SubscribeReceiveArgs(args.getChannel(), args.getDataJson(), args.getTag(), publisher));
                }
            });
        }
    }

    private static void publishChange(Client client, String channel, String type)
    {
        String change = "{\"client\":" + SubscribedClient.toJson(client.toSubscribedClient()) + ",\"type\":" + Serializer.serializeString(type) + "}";
        publish(null, new PublishArgs(twinPrefix + channel, change, null));
    }

    private static void check(String[] channels) throws Exception
    {
        if (channels == null || channels.length == 0)
        {
            throw new Exception("No channels.");
        }
        for (String channel : channels)
        {
            if (channel == null || !channel.startsWith("/"))
            {
                throw new Exception("Invalid channel '" + channel + "': a channel starts with '/'.");
            }
        }
    }

    private static LinkedHashSet<Client> clients(String channel)
    {
        LinkedHashSet<Client> set = subscribers.get(channel);
        if (set == null)
        {
            set = new LinkedHashSet<Client>();
            subscribers.put(channel, set);
        }
        return set;
    }
}
