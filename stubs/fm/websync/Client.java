// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import fm.AsyncException;
import fm.DoubleAction;
import fm.Dynamic;
import fm.Guid;
import fm.SingleAction;
import fm.SingleFunction;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A publish/subscribe client on the in-memory broker. Static hooks run for every client: request
 * hooks before a request is sent (the channels are read after them), then, on the broker's thread,
 * response hooks, the caller's callbacks and end hooks, all with one response object.
 */
public class Client extends Dynamic
{
    private static final CopyOnWriteArrayList<DoubleAction> subscribeRequest = new CopyOnWriteArrayList<DoubleAction>(), subscribeResponse = new CopyOnWriteArrayList<DoubleAction>(), subscribeEnd = new CopyOnWriteArrayList<DoubleAction>(), unsubscribeRequest = new CopyOnWriteArrayList<DoubleAction>(), unsubscribeResponse = new CopyOnWriteArrayList<DoubleAction>();
    /**
     * Both ids are made here when the object is created and never change, and there is no connect
     * step. In the library the server assigns the client id on connect and may give a new one on
     * reconnect, while the instance id stays with the object.
     */
    private final Guid clientId = Guid.newGuid(), instanceId = Guid.newGuid();
    private final HashMap<String, SingleAction<SubscribeReceiveArgs>> onReceive = new HashMap<String, SingleAction<SubscribeReceiveArgs>>(), customOnReceive = new HashMap<String, SingleAction<SubscribeReceiveArgs>>();
    private volatile SingleFunction<Exception, Boolean> onUnhandledException;

    public static void addOnSubscribeRequest(DoubleAction<Client, ClientSubscribeRequestArgs> hook)
    {
        subscribeRequest.add(hook);
    }

    public static void addOnSubscribeResponse(DoubleAction<Client, ClientSubscribeResponseArgs> hook)
    {
        subscribeResponse.add(hook);
    }

    public static void addOnSubscribeEnd(DoubleAction<Client, ClientSubscribeEndArgs> hook)
    {
        subscribeEnd.add(hook);
    }

    public static void addOnUnsubscribeRequest(DoubleAction<Client, ClientUnsubscribeRequestArgs> hook)
    {
        unsubscribeRequest.add(hook);
    }

    public static void addOnUnsubscribeResponse(DoubleAction<Client, ClientUnsubscribeResponseArgs> hook)
    {
        unsubscribeResponse.add(hook);
    }

    public Guid getClientId()
    {
        return clientId;
    }

    /** Fixed for the object's life. */
    public Guid getInstanceId()
    {
        return instanceId;
    }

    SubscribedClient toSubscribedClient()
    {
        return new SubscribedClient(clientId, instanceId);
    }

    public void subscribe(final SubscribeArgs args)
    {
        run(subscribeRequest, new ClientSubscribeRequestArgs(this, args, null, null));
        final String[] channels = args.getChannels();
        final Client self = this;
        Broker.post(new Runnable()
        {
            public void run()
            {
                Message response = null;
                Exception exception = null;
                try
                {
                    response = Broker.subscribe(self, channels);
                }
                catch (Exception ex)
                {
                    exception = ex;
                }
                self.run(subscribeResponse, new ClientSubscribeResponseArgs(self, args, response, exception));
                if (exception == null)
                {
                    synchronized (onReceive)
                    {
                        for (String channel : response.getChannels())
                        {
                            onReceive.put(channel, args.getOnReceive());
                        }
                    }
                    SubscribeSuccessArgs success = new SubscribeSuccessArgs(response.getChannels());
                    success.setClient(self);
                    success.setTimestamp(new Date());
                    success.copyExtensions(response);
                    success.setDynamicProperties(args.getDynamicProperties());
                    call(args.getOnSuccess(), success);
                }
                else
                {
                    call(args.getOnFailure(), exception);
                }
                self.run(subscribeEnd, new ClientSubscribeEndArgs(self, args, response, exception));
            }
        });
    }

    public void unsubscribe(final UnsubscribeArgs args)
    {
        run(unsubscribeRequest, new ClientUnsubscribeRequestArgs(this, args, null, null));
        final String[] channels = args.getChannels();
        final Client self = this;
        Broker.post(new Runnable()
        {
            public void run()
            {
                Message response = null;
                Exception exception = null;
                try
                {
                    response = Broker.unsubscribe(self, channels);
                }
                catch (Exception ex)
                {
                    exception = ex;
                }
                self.run(unsubscribeResponse, new ClientUnsubscribeResponseArgs(self, args, response, exception));
                if (exception == null)
                {
                    synchronized (onReceive)
                    {
                        for (String channel : channels)
                        {
                            onReceive.remove(channel);
                        }
                    }
                    call(args.getOnSuccess(), response.getChannels());
                }
                else
                {
                    call(args.getOnFailure(), exception);
                }
            }
        });
    }

    public void publish(final PublishArgs args)
    {
        final SubscribedClient publisher = toSubscribedClient();
        Broker.post(new Runnable()
        {
            public void run()
            {
                Broker.publish(publisher, args);
            }
        });
    }

    /** Deliveries on the channel go to this handler instead of the subscription's own. */
    public void setCustomOnReceive(String channel, SingleAction<SubscribeReceiveArgs> handler)
    {
        synchronized (onReceive)
        {
            customOnReceive.put(channel, handler);
        }
    }

    public void unsetCustomOnReceive(String channel)
    {
        synchronized (onReceive)
        {
            customOnReceive.remove(channel);
        }
    }

    /** The handler answers true when it has handled the exception. */
    public void setOnUnhandledException(SingleFunction<Exception, Boolean> handler)
    {
        onUnhandledException = handler;
    }

    public boolean raiseUnhandledException(Exception ex)
    {
        SingleFunction<Exception, Boolean> handler = onUnhandledException;
        return handler != null && Boolean.TRUE.equals(handler.invoke(ex));
    }

    void receive(SubscribeReceiveArgs args)
    {
        args.setClient(this);
        args.setTimestamp(new Date());
        SingleAction<SubscribeReceiveArgs> handler;
        synchronized (onReceive)
        {
            handler = customOnReceive.containsKey(args.getChannel()) ? customOnReceive.get(args.getChannel()) : onReceive.get(args.getChannel());
        }
        call(handler, args);
    }

    private void run(CopyOnWriteArrayList<DoubleAction> hooks, Object args)
    {
        for (DoubleAction hook : hooks)
        {
            hook.invoke(this, args);
        }
    }

    private <T> void call(SingleAction<T> callback, T args)
    {
        try
        {
            if (callback != null)
            {
                callback.invoke(args);
            }
        }
        catch (Exception ex)
        {
            if (!raiseUnhandledException(ex))
            {
                AsyncException.asyncThrow(ex, "Client -> Callback");
            }
        }
    }
}
