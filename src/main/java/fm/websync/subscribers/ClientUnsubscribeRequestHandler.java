/*
 * Adapts the client's unsubscribe-request event, an untyped two-argument action, to
 * SubscribeArgsExtensions.handleUnsubscribeRequest by casting both arguments; an Exception from
 * that call does not reach the caller.
 */
package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientUnsubscribeRequestArgs;

final class ClientUnsubscribeRequestHandler extends DoubleAction
{
	@Override
	public void invoke(Object client, Object args)
	{
		handle((Client)client, (ClientUnsubscribeRequestArgs)args);
	}

	public void handle(Client client, ClientUnsubscribeRequestArgs args)
	{
		try
		{
			SubscribeArgsExtensions.handleUnsubscribeRequest(client, args);
		}
		catch (Exception ex)
		{
		}
	}
}
