package fm.websync.subscribers;

import fm.websync.SubscribeSuccessArgs;

import java.util.HashMap;

/**
 * Provides a set of helper methods to work with the subscribers extension of a client.
 */
public abstract class SubscribeSuccessArgsExtensions
{
	/**
	 * Throws when the extension value does not parse to a map.
	 */
	public static HashMap getSubscribedClients(SubscribeSuccessArgs args)
	{
		return Base.getSubscribedClients(args);
	}
}
