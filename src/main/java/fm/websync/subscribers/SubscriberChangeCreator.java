/*
 * Supplies a new SubscriberChange from SubscriberJson.newSubscriberChange whenever one is needed.
 */
package fm.websync.subscribers;

import fm.EmptyFunction;

class SubscriberChangeCreator extends EmptyFunction<SubscriberChange>
{
	@Override
	public SubscriberChange invoke()
	{
		return SubscriberJson.newSubscriberChange();
	}
}
