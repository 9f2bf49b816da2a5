/*
 * Adapts the client's subscribe-request event, an untyped two-argument action, to
 * SubscribeArgsExtensions.handleSubscribeRequest by casting both arguments; an Exception from that
 * call does not reach the caller.
 */
package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientSubscribeRequestArgs;

final class ClientSubscribeRequestHandler extends DoubleAction
{
	@Override
	public void invoke(Object client, Object args)
	{
		handle((Client)client, (ClientSubscribeRequestArgs)args);
	}

	public void handle(Client client, ClientSubscribeRequestArgs args)
	{
		try
		{
			SubscribeArgsExtensions.handleSubscribeRequest(client, args);
		}
		catch (Exception ex)
		{
		}
	}
}
