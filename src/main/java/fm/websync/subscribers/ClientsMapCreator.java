/*
 * Supplies a new client map from SubscriberJson.newClientMap whenever one is needed.
 */
package fm.websync.subscribers;

import fm.EmptyFunction;

import java.util.HashMap;

class ClientsMapCreator extends EmptyFunction<HashMap>
{
	@Override
	public HashMap invoke()
	{
		return SubscriberJson.newClientMap();
	}
}
