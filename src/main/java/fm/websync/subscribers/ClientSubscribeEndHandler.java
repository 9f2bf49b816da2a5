/*
 * Adapts the client's subscribe-end event, an untyped two-argument action, to
 * SubscribeArgsExtensions.handleSubscribeEnd by casting both arguments; an Exception from that
 * call does not reach the caller.
 */
package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientSubscribeEndArgs;

final class ClientSubscribeEndHandler extends DoubleAction
{
	@Override
	public void invoke(Object client, Object args)
	{
		handle((Client)client, (ClientSubscribeEndArgs)args);
	}

	public void handle(Client client, ClientSubscribeEndArgs args)
	{
		try
		{
			SubscribeArgsExtensions.handleSubscribeEnd(client, args);
		}
		catch (Exception ex)
		{
		}
	}
}
