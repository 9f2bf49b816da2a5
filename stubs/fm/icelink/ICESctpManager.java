// Stand-in for an SCTP association (RFC 9260), which no served Java package gives on Java 17 and a
// full one would outgrow its callers: written from ICEComponent's calls. Each message travels
// whole in one protected datagram over the selected pair, with no retransmission of data.
package fm.icelink;

import fm.EmptyAction;
import fm.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ICESctpManager
{
    private final ICEComponent _component;
    private final long _period;
    private final EmptyAction _onSuccess;
    private final EmptyAction _onFailure;
    private volatile boolean _open;
    private volatile boolean _established;
    private ScheduledFuture<?> _initTimer;

    /**
     * The stream counts are not needed: any stream id reaches the peer.
     */
    public ICESctpManager(ICEComponent component, int outboundStreams, int inboundStreams, long period, EmptyAction onSuccess, EmptyAction onFailure)
    {
        _component = component;
        _period = period;
        _onSuccess = onSuccess;
        _onFailure = onFailure;
    }

    public void open()
    {
        _open = true;
    }

    /**
     * Sends INIT every period until the peer answers, for 50 periods, then fails.
     */
    public void initiate()
    {
        _initTimer = ICEUdpMessageBroker._scheduler.scheduleAtFixedRate(new Runnable()
        {
            int _sends = 0;

            public void run()
            {
                if (_established || !_open)
                {
                    throw new IllegalStateException("Done.");
                }
                if (_sends++ == 50)
                {
                    _open = false;
                    _onFailure.invoke();
                }
                send(new SCTPPacket(SCTPPacket.Init, 0, null));
            }
        }, 0, _period, TimeUnit.MILLISECONDS);
    }

    public void processIncomingSCTPPacket(SCTPPacket packet)
    {
        if (!_open)
        {
            return;
        }
        if (packet.getType() == SCTPPacket.Init)
        {
            send(new SCTPPacket(SCTPPacket.InitAck, 0, null));
            established();
        }
        else if (packet.getType() == SCTPPacket.InitAck)
        {
            established();
        }
        else
        {
            _component.getMediaStream().processSCTPMessage(packet.getMessage(), packet.getStreamId());
        }
    }

    private synchronized void established()
    {
        if (!_established)
        {
            _established = true;
            _onSuccess.invoke();
        }
    }

    public void sendData(SendSCTPArgs args)
    {
        send(new SCTPPacket(SCTPPacket.Data, args.getChannelIndex(), args.getMessage()));
    }

    private void send(SCTPPacket packet)
    {
        try
        {
            _component.sendRaw(_component.getEncryptor().encryptSCTP(packet));
        }
        catch (Exception ex)
        {
            Log.debug("Could not send an SCTP packet.", ex);
        }
    }

    public void close()
    {
        _open = false;
        if (_initTimer != null)
        {
            _initTimer.cancel(false);
        }
    }
}
