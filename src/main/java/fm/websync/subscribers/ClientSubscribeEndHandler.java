package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientSubscribeEndArgs;

final class ClientSubscribeEndHandler extends DoubleAction
{
	@Override
	public void invoke(Object p1, Object p2)
	{
		handle((Client)p1, (ClientSubscribeEndArgs)p2);
	}

	/**
	 * Discards any Exception. Channels handled before a failure keep their handlers, and later
	 * ones get none.
	 */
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
