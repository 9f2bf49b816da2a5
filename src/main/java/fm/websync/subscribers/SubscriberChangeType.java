package fm.websync.subscribers;

/**
 * Whether a client joined or left a channel.
 */
public enum SubscriberChangeType
{
	Subscribe,
	Unsubscribe
}
