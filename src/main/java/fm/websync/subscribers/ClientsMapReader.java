/*
 * Forwards the client map, a field name and its JSON text to SubscriberJson.addClientsEntry.
 */
package fm.websync.subscribers;

import fm.TripleAction;

import java.util.HashMap;

class ClientsMapReader extends TripleAction<HashMap, String, String>
{
	@Override
	public void invoke(HashMap map, String name, String json)
	{
		SubscriberJson.addClientsEntry(map, name, json);
	}
}
