package fm.websync.subscribers;

import fm.websync.SubscribedClient;

/**
 * A change message on a subscribers channel: which client joined or left.
 */
class SubscriberChange
{
	private SubscribedClient client;
	private SubscriberChangeType type;

	public SubscribedClient getClient()
	{
		return client;
	}

	public void setClient(SubscribedClient value)
	{
		client = value;
	}

	public SubscriberChangeType getType()
	{
		return type;
	}

	public void setType(SubscriberChangeType value)
	{
		type = value;
	}
}
