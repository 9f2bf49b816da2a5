/*
 * Forwards a SubscriberChange and a HashMap from field names to JSON strings to
 * SubscriberJson.writeChangeFields.
 */
package fm.websync.subscribers;

import fm.DoubleAction;

import java.util.HashMap;

class SubscriberChangeWriter extends DoubleAction<SubscriberChange, HashMap<String, String>>
{
	@Override
	public void invoke(SubscriberChange change, HashMap<String, String> json)
	{
		SubscriberJson.writeChangeFields(change, json);
	}
}
