/*
 * Adds subscribe and unsubscribe notifications to ordinary subscribe calls by pairing each user
 * channel with a twin channel under the subscribers prefix. The static block registers five
 * handlers on Client. A subscribe request with either callback set adds the twins, the response
 * strips them again before the caller sees them, and the subscribe end records each twin in the
 * client's channel list and installs a ReceiveHandler for it. An unsubscribe request always adds
 * the twins, and a successful response removes them from the list and drops their receive
 * handlers.
 */
package fm.websync.subscribers;

import fm.Global;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.Client;
import fm.websync.ClientSubscribeEndArgs;
import fm.websync.ClientSubscribeRequestArgs;
import fm.websync.ClientSubscribeResponseArgs;
import fm.websync.ClientUnsubscribeRequestArgs;
import fm.websync.ClientUnsubscribeResponseArgs;
import fm.websync.SubscribeArgs;

import java.util.ArrayList;

public abstract class SubscribeArgsExtensions
{
	private static String ClientSubscribeKey = "fm.subscribers.onClientSubscribe";
	private static String ClientUnsubscribeKey = "fm.subscribers.onClientUnsubscribe";

	/**
	 * These registrations happen once, when this class is first initialized, for example by the
	 * first call to setOnClientSubscribe.
	 */
	static
	{
		Client.addOnSubscribeRequest(new ClientSubscribeRequestHandler());
		Client.addOnSubscribeResponse(new ClientSubscribeResponseHandler());
		Client.addOnSubscribeEnd(new ClientSubscribeEndHandler());
		Client.addOnUnsubscribeRequest(new ClientUnsubscribeRequestHandler());
		Client.addOnUnsubscribeResponse(new ClientUnsubscribeResponseHandler());
	}

	private static void addChannel(Client client, String channel)
	{
		ArrayList channels = getChannels(client);
		// The list is null until handleSubscribeRequest creates it, and the contains check keeps
		// each channel listed once.
		if (channels != null && !channels.contains(channel)) channels.add(channel);
	}

	static void handleSubscribeEnd(Client client, ClientSubscribeEndArgs args)
	{
		if (args.getException() == null)
		{
			SingleAction subscribeAction = getOnClientSubscribe(args.getMethodArgs());
			SingleAction unsubscribeAction = getOnClientUnsubscribe(args.getMethodArgs());
			if (subscribeAction != null || unsubscribeAction != null)
			{
				// Uses the channels the server returned, so "/chat" gives "/fm/subscribers/chat";
				// each twin gets its own handler, but all share the same two callbacks and dynamic
				// properties.
				for (String channel : args.getResponse().getChannels())
				{
					String subscribersChannel = StringExtensions.concat(Base._subscribersChannelPrefix, channel);
					addChannel(client, subscribersChannel);
					ChannelChangeHandler changeHandler = new ChannelChangeHandler(subscribeAction, unsubscribeAction, args.getMethodArgs().getDynamicProperties());
					args.getClient().setCustomOnReceive(subscribersChannel, new ReceiveHandler(changeHandler));
				}
			}
		}
	}

	static void handleSubscribeRequest(Client client, ClientSubscribeRequestArgs args)
	{
		// Creates the per-client channel list on the first subscribe, so that later addChannel and
		// removeChannel calls have a list to change.
		if (getChannels(client) == null) setChannels(client, new ArrayList());
		SingleAction subscribeAction = getOnClientSubscribe(args.getMethodArgs());
		SingleAction unsubscribeAction = getOnClientUnsubscribe(args.getMethodArgs());
		if (subscribeAction != null || unsubscribeAction != null)
		{
			ArrayList channels = new ArrayList();
			// Each channel is followed by its twin, so ["/a","/b"] becomes
			// ["/a","/fm/subscribers/a","/b","/fm/subscribers/b"]; with neither callback set, the
			// list stays as given.
			for (String channel : args.getMethodArgs().getChannels())
			{
				channels.add(channel);
				channels.add(StringExtensions.concat(Base._subscribersChannelPrefix, channel));
			}
			args.getMethodArgs().setChannels((String[])channels.toArray(new String[]{}));
		}
	}

	static void handleSubscribeResponse(Client client, ClientSubscribeResponseArgs args)
	{
		if (args.getException() == null)
		{
			ArrayList channels = new ArrayList();
			for (String channel : args.getResponse().getChannels())
			{
				// Drops the twins added by handleSubscribeRequest, so both the method args and the
				// response list only the caller's own channels.
				if (!channel.startsWith("/fm/subscribers/")) channels.add(channel);
			}
			args.getMethodArgs().setChannels((String[])channels.toArray(new String[]{}));
			args.getResponse().setChannels((String[])channels.toArray(new String[]{}));
		}
	}

	static void handleUnsubscribeRequest(Client client, ClientUnsubscribeRequestArgs args)
	{
		// Unlike the subscribe path, twins are added whether or not callbacks were set, so the
		// request also leaves any twin an earlier subscribe created.
		ArrayList channels = new ArrayList();
		for (String channel : args.getMethodArgs().getChannels())
		{
			channels.add(channel);
			channels.add(StringExtensions.concat(Base._subscribersChannelPrefix, channel));
		}
		args.getMethodArgs().setChannels((String[])channels.toArray(new String[]{}));
	}

	static void handleUnsubscribeResponse(Client client, ClientUnsubscribeResponseArgs args)
	{
		if (args.getException() == null)
		{
			// Each twin the server confirms is removed from the client's channel list and loses
			// its custom receive handler before the lists are filtered.
			for (String channel : args.getResponse().getChannels())
			{
				if (channel.startsWith(Base._subscribersChannelPrefix))
				{
					removeChannel(client, channel);
					args.getClient().unsetCustomOnReceive(channel);
				}
			}
			ArrayList channels = new ArrayList();
			for (String channel : args.getResponse().getChannels())
			{
				if (!channel.startsWith("/fm/subscribers/")) channels.add(channel);
			}
			args.getMethodArgs().setChannels((String[])channels.toArray(new String[]{}));
			args.getResponse().setChannels((String[])channels.toArray(new String[]{}));
		}
	}

	private static ArrayList getChannels(Client client)
	{
		// The list is stored as a dynamic value on the client, so every subscribe and unsubscribe
		// on that client shares it.
		return Global.tryCast(client.getDynamicValue("fm.subscribers.channels"), ArrayList.class);
	}

	public static SingleAction getOnClientSubscribe(SubscribeArgs args)
	{
		// Reads the callback stored by setOnClientSubscribe; a non-null result makes
		// handleSubscribeRequest add twins and handleSubscribeEnd install handlers.
		return (SingleAction)args.getDynamicValue(ClientSubscribeKey);
	}

	public static SingleAction getOnClientUnsubscribe(SubscribeArgs args)
	{
		return (SingleAction)args.getDynamicValue(ClientUnsubscribeKey);
	}

	private static void removeChannel(Client client, String channel)
	{
		ArrayList channels = getChannels(client);
		if (channels != null) channels.remove(channel);
	}

	private static void setChannels(Client client, ArrayList value)
	{
		client.setDynamicValue("fm.subscribers.channels", value);
	}

	public static SubscribeArgs setOnClientSubscribe(SubscribeArgs args, SingleAction value)
	{
		// Returns the same args so calls can be chained.
		args.setDynamicValue(ClientSubscribeKey, value);
		return args;
	}

	public static SubscribeArgs setOnClientUnsubscribe(SubscribeArgs args, SingleAction value)
	{
		args.setDynamicValue(ClientUnsubscribeKey, value);
		return args;
	}
}
