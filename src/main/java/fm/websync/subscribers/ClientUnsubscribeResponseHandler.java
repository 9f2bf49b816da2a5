/*
 * Adapts the client's unsubscribe-response event, an untyped two-argument action, to
 * SubscribeArgsExtensions.handleUnsubscribeResponse by casting both arguments; an Exception from
 * that call does not reach the caller.
 */
package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientUnsubscribeResponseArgs;

final class ClientUnsubscribeResponseHandler extends DoubleAction
{
	@Override
	public void invoke(Object client, Object args)
	{
		handle((Client)client, (ClientUnsubscribeResponseArgs)args);
	}

	public void handle(Client client, ClientUnsubscribeResponseArgs args)
	{
		try
		{
			SubscribeArgsExtensions.handleUnsubscribeResponse(client, args);
		}
		catch (Exception ex)
		{
		}
	}
}
