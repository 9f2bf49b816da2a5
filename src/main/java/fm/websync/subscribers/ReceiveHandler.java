/*
 * Wraps a ChannelChangeHandler as a single-argument action for a subscribers channel, casting each
 * message to SubscribeReceiveArgs before calling onReceive.
 */
package fm.websync.subscribers;

import fm.SingleAction;
import fm.websync.SubscribeReceiveArgs;

final class ReceiveHandler extends SingleAction
{
	final ChannelChangeHandler receiver;

	ReceiveHandler(ChannelChangeHandler receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void invoke(Object args)
	{
		receive((SubscribeReceiveArgs)args);
	}

	public void receive(SubscribeReceiveArgs args)
	{
		try
		{
			this.receiver.onReceive(args);
		}
		catch (Exception ex)
		{
		}
	}
}
