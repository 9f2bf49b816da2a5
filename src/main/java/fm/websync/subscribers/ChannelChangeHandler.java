/*
 * Turns a change message received on a subscribers channel into a call to the user's subscribe or
 * unsubscribe callback. ReceiveHandler passes each message to onReceive, which parses the JSON
 * into a SubscriberChange and skips any change whose client id equals the receiving client's own
 * id. Type Subscribe picks the subscribe callback and any other type picks the unsubscribe
 * callback. Each args object gets the channel with the subscribers prefix stripped and the same
 * dynamic properties map given to the constructor.
 */
package fm.websync.subscribers;

import fm.AsyncException;
import fm.Guid;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.SubscribeReceiveArgs;

import java.util.HashMap;

class ChannelChangeHandler
{
	private HashMap dynamicProperties;

	private HashMap getDynamicProperties()
	{
		return this.dynamicProperties;
	}

	private SingleAction subscribeAction;

	private SingleAction getSubscribeAction()
	{
		return this.subscribeAction;
	}

	private SingleAction unsubscribeAction;

	private SingleAction getUnsubscribeAction()
	{
		return this.unsubscribeAction;
	}

	public void onReceive(SubscribeReceiveArgs args)
	{
		SubscriberChange change = SubscriberJson.parseChange(args.getDataJson());
		Guid clientId = change.getClient().getClientId();
		// changes caused by this client itself are ignored
		if (clientId == null ? args.getClient().getClientId() != null : !clientId.equals(args.getClient().getClientId()))
		{
			if (change.getType() == SubscriberChangeType.Subscribe)
			{
				SingleAction action = getSubscribeAction();
				if (action != null)
				{
					// Cutting off the prefix length gives back the channel the caller subscribed
					// to: "/fm/subscribers/chat".substring(15) is "/chat".
					ClientSubscribeArgs sa = new ClientSubscribeArgs(args.getChannel().substring(StringExtensions.getLength(Base._subscribersChannelPrefix)), change.getClient());
					sa.setTimestamp(args.getTimestamp());
					sa.setClient(args.getClient());
					sa.setDynamicProperties(getDynamicProperties());
					sa.copyExtensions(args);
					try
					{
						action.invoke(sa);
					}
					catch (Exception ex)
					{
						// A failing callback is first offered to the client's unhandled-exception
						// handling; only when that returns false is it raised through
						// AsyncException, with a label naming the callback.
						if (!args.getClient().raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Client -> Subscribe -> OnClientSubscribe");
					}
				}
			}
			else
			{
				SingleAction action = getUnsubscribeAction();
				if (action != null)
				{
					ClientUnsubscribeArgs ua = new ClientUnsubscribeArgs(args.getChannel().substring(StringExtensions.getLength(Base._subscribersChannelPrefix)), change.getClient());
					ua.setTimestamp(args.getTimestamp());
					ua.setClient(args.getClient());
					ua.setDynamicProperties(getDynamicProperties());
					ua.copyExtensions(args);
					try
					{
						action.invoke(ua);
					}
					catch (Exception ex)
					{
						if (!args.getClient().raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Client -> Subscribe -> OnClientUnsubscribe");
					}
				}
			}
		}
	}

	private void setDynamicProperties(HashMap value)
	{
		this.dynamicProperties = value;
	}

	private void setSubscribeAction(SingleAction value)
	{
		this.subscribeAction = value;
	}

	private void setUnsubscribeAction(SingleAction value)
	{
		this.unsubscribeAction = value;
	}

	public ChannelChangeHandler(SingleAction subscribeAction, SingleAction unsubscribeAction, HashMap dynamicProperties)
	{
		setSubscribeAction(subscribeAction);
		setUnsubscribeAction(unsubscribeAction);
		setDynamicProperties(dynamicProperties);
	}
}
