/*
 * Forwards a SubscriberChange, a field name and its JSON text to SubscriberJson.setChangeField.
 */
package fm.websync.subscribers;

import fm.TripleAction;

class SubscriberChangeReader extends TripleAction<SubscriberChange, String, String>
{
	@Override
	public void invoke(SubscriberChange change, String name, String json)
	{
		SubscriberJson.setChangeField(change, name, json);
	}
}
