package fm.websync.subscribers;

import fm.DoubleAction;
import fm.websync.Client;
import fm.websync.ClientUnsubscribeResponseArgs;

final class ClientUnsubscribeResponseHandler extends DoubleAction
{
	@Override
	public void invoke(Object p1, Object p2)
	{
		handle((Client)p1, (ClientUnsubscribeResponseArgs)p2);
	}

	/**
	 * Discards any Exception. A failure can leave subscribers channels tracked or still holding
	 * receive handlers.
	 */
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
