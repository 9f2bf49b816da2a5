package fm.websync.subscribers;

import fm.websync.ClientArgs;
import fm.websync.SubscribedClient;

/**
 * Arguments for the callback run when another client has unsubscribed to a channel.
 */
public class ClientUnsubscribeArgs extends ClientArgs
{
	private String channel;
	private SubscribedClient client;

	public ClientUnsubscribeArgs(String channel, SubscribedClient client)
	{
		this.channel = channel;
		this.client = client;
	}

	/**
	 * Gets the channel, without its subscribers prefix.
	 */
	public String getChannel()
	{
		return channel;
	}

	public SubscribedClient getUnsubscribedClient()
	{
		return client;
	}
}
