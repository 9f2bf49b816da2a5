/*
 * Adapts the client's subscribe-response event, an untyped two-argument action, to
 * SubscribeArgsExtensions.handleSubscribeResponse by casting both arguments; an Exception from
 * that call does not reach the caller.
 */
package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientSubscribeResponseArgs;

final class ClientSubscribeResponseHandler extends DoubleAction
{
	@Override
	public void invoke(Object client, Object args)
	{
		handle((Client)client, (ClientSubscribeResponseArgs)args);
	}

	public void handle(Client client, ClientSubscribeResponseArgs args)
	{
		try
		{
			SubscribeArgsExtensions.handleSubscribeResponse(client, args);
		}
		catch (Exception ex)
		{
		}
	}
}
