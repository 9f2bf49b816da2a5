package fm.websync.subscribers;

import fm.websync.ClientArgs;
import fm.websync.SubscribedClient;

/**
 * Arguments for the callback run when another client has subscribed to a channel.
 */
public class ClientSubscribeArgs extends ClientArgs
{
	private String channel;
	private SubscribedClient client;

	public ClientSubscribeArgs(String channel, SubscribedClient client)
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

	public SubscribedClient getSubscribedClient()
	{
		return client;
	}
}
