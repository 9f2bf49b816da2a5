/*
 * Converts subscriber data to and from JSON through Serializer. Serializer is given creator,
 * reader and writer objects, which call back into the static helpers here. A clients map pairs
 * each name with an array of SubscribedClient values, and a change holds one client and a type.
 * The change type has exactly two string forms, "subscribe" and "unsubscribe", and any other value
 * raises an exception.
 */
package fm.websync.subscribers;

import fm.HashMapExtensions;
import fm.Serializer;
import fm.websync.SubscribedClient;

import java.util.HashMap;
import java.util.Set;

class SubscriberJson
{
	static HashMap newClientMap()
	{
		return new HashMap();
	}

	static SubscriberChange newSubscriberChange()
	{
		return new SubscriberChange();
	}

	public static HashMap parseClients(String json)
	{
		return Serializer.deserializeObject(json, new ClientsMapCreator(), new ClientsMapReader());
	}

	static void addClientsEntry(HashMap map, String name, String json)
	{
		// The value is parsed with fromJsonMultiple, so each map entry holds every client listed
		// under that name.
		HashMapExtensions.getItem(map).put(name, SubscribedClient.fromJsonMultiple(json));
	}

	public static SubscriberChange parseChange(String json)
	{
		return Serializer.deserializeObjectFast(json, new SubscriberChangeCreator(), new SubscriberChangeReader());
	}

	static void setChangeField(SubscriberChange change, String name, String json)
	{
		// Only "client" and "type" are read; other field names, and a null name, leave the change
		// untouched.
		if (name != null) switch (name)
		{
			case "client":
			{
				change.setClient(SubscribedClient.fromJson(json));
				break;
			}
			case "type":
			{
				change.setType(parseChangeType(json));
				break;
			}
		}
	}

	public static SubscriberChangeType parseChangeType(String json)
	{
		try
		{
			String type = Serializer.deserializeString(json);
			if (type.equals("subscribe"))
			{
				return SubscriberChangeType.Subscribe;
			}
			else if (type.equals("unsubscribe"))
			{
				return SubscriberChangeType.Unsubscribe;
			}
			else
			{
				// This checked exception leaves through rethrow, so parseChange callers receive it
				// without a throws clause.
				throw new Exception("Unknown subscriber change type.");
			}
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	public static String serializeClients(HashMap map)
	{
		return Serializer.serializeObject(map, new ClientsMapWriter());
	}

	static void writeClientsEntries(HashMap map, HashMap json)
	{
		for (String key : (Set<String>)HashMapExtensions.getKeys(map))
		{
			HashMapExtensions.getItem(json).put(key, SubscribedClient.toJsonMultiple((SubscribedClient[])HashMapExtensions.getItem(map).get(key)));
		}
	}

	public static String serializeChange(SubscriberChange change)
	{
		return Serializer.serializeObjectFast(change, new SubscriberChangeWriter());
	}

	static void writeChangeFields(SubscriberChange change, HashMap json)
	{
		// The client is written only when set, but the type is always written, so a change with a
		// null type raises in serializeChangeType.
		if (change.getClient() != null) HashMapExtensions.getItem(json).put("client", SubscribedClient.toJson(change.getClient()));
		HashMapExtensions.getItem(json).put("type", serializeChangeType(change.getType()));
	}

	public static String serializeChangeType(SubscriberChangeType type)
	{
		try
		{
			if (type == SubscriberChangeType.Subscribe)
			{
				return Serializer.serializeString("subscribe");
			}
			else if (type == SubscriberChangeType.Unsubscribe)
			{
				return Serializer.serializeString("unsubscribe");
			}
			else
			{
				throw new Exception("Unknown subscriber change type.");
			}
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	// Rethrows any throwable, checked ones included, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
