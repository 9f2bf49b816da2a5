/*
 * Forwards a client map and a HashMap of JSON strings to SubscriberJson.writeClientsEntries.
 */
package fm.websync.subscribers;

import fm.DoubleAction;

import java.util.HashMap;

class ClientsMapWriter extends DoubleAction<HashMap, HashMap<String, String>>
{
	@Override
	public void invoke(HashMap map, HashMap<String, String> json)
	{
		SubscriberJson.writeClientsEntries(map, json);
	}
}
