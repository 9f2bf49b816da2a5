package fm.websync.subscribers;

import fm.websync.Extensible;

import java.util.HashMap;

/**
 * Provides a set of base helper methods to interact with a Client or Subscriber.
 */
public abstract class Base
{
	public static String _subscribersChannelPrefix = "/fm/subscribers";
	public static String _subscribersExtensionName = "fm.subscribers";

	/**
	 * Returns the subscribers extension value parsed as a map of field name to clients, and throws
	 * rather than returning null when it does not parse.
	 */
	public static HashMap getSubscribedClients(Extensible subscriber)
	{
		try
		{
			HashMap clients = SubscriberJson.parseClients(subscriber.getExtensionValueJson(_subscribersExtensionName));
			if (clients == null) throw new Exception("Subscribed clients could not be parsed.");
			return clients;
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	public static void setSubscribedClients(Extensible subscriber, HashMap clients)
	{
		// Writes under the same extension name that getSubscribedClients reads, so a map written
		// here can be read back.
		subscriber.setExtensionValueJson(_subscribersExtensionName, SubscriberJson.serializeClients(clients));
	}

	// Rethrows any throwable, checked ones included, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
