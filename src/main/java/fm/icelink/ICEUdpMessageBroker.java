/*
 * Links the host's socket, the component and the shared timer thread. After startListening, a
 * receive thread hands each datagram to the component or settles a waiting transaction.
 * sendRequest registers the request in the transactions map before the timer sends it, and
 * whichever thread removes the entry first decides the outcome. Relayed candidates of this host
 * share the same socket: their traffic goes in and out through Data and Send indications, and
 * createPermission keeps their TURN permissions and allocations alive on the timer.
 */
package fm.icelink;

import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The traffic of a UDP host candidate's socket. One receive loop tells datagrams apart by their
 * first byte (RFC 7983): STUN goes to its transaction or, as a request, to the component; DTLS and
 * media go to the component. TURN Data indications are unwrapped and credited to the relayed
 * candidate they came through; what a relayed candidate sends goes out in Send indications.
 */
class ICEUdpMessageBroker
{
    /**
     * The timer thread for retransmissions, agents' checks and allocation lifetimes.
     */
    static final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor(r ->
    {
        // The thread is a daemon, so pending retransmits and refreshes do not hold the JVM open.
        // With a single thread, every timer task and the callbacks it invokes run one after
        // another.
        Thread thread = new Thread(r, "ice-timer");
        thread.setDaemon(true);
        return thread;
    });

    private final ICEUdpHostCandidate _host;
    /**
     * Holds open client transactions, keyed by key(transaction id). The receive thread removes an
     * entry on a response; the timer removes it on a timeout or a closed socket.
     */
    private final ConcurrentHashMap<String, ICESendRequestArgs> _transactions = new ConcurrentHashMap<String, ICESendRequestArgs>();
    /**
     * Holds one entry per relay server and peer IP that already has a permission. createPermission
     * locks the set so each pair is set up only once.
     */
    private final HashSet<String> _permissions = new HashSet<String>();

    public ICEUdpMessageBroker(ICEUdpHostCandidate host)
    {
        _host = host;
    }

    /**
     * Starts receiveLoop on a new background thread. Nothing is received until this is called.
     */
    public void startListening()
    {
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>()
        {
            public void invoke(ManagedThread t)
            {
                receiveLoop();
            }
        });
        thread.setIsBackground(true);
        thread.start();
    }

    private void receiveLoop()
    {
        Holder<String> ipAddress = new Holder<String>(null);
        IntegerHolder port = new IntegerHolder(0);
        // Reads from whichever socket the host has. Each receive refills the holders with the
        // sender's address, and a null read ends the loop.
        for (byte[] data; (data = _host.getSocket() != null ? _host.getSocket().receive(ipAddress, port) : _host.getVirtualSocket().receive(ipAddress, port)) != null; )
        {
            try
            {
                // A datagram that fails is logged and skipped, so one malformed packet does not
                // stop the loop.
                process(data, new TransportAddress(ipAddress.getValue(), port.getValue()), _host);
            }
            catch (Exception ex)
            {
                Log.debug("Could not process a datagram from " + ipAddress.getValue() + ".", ex);
            }
        }
    }

    private void process(byte[] data, TransportAddress remoteAddress, ICECandidate localCandidate) throws Exception
    {
        // An empty datagram gets -1 and matches no branch, so it is dropped. Example: a first byte
        // of 1 is STUN and 22 is DTLS, while 128, and also 4 to 19, go to raiseData.
        int first = data.length == 0 ? -1 : data[0] & 0xFF;
        if (first >= 0 && first < 4)
        {
            STUNMessage message = STUNMessage.parseBytes(data, 0, data.length);
            // The payload is processed again, as if it had arrived on the relayed candidate from
            // the peer address. The indication is dropped when no relayed candidate matches the
            // sender or either attribute is missing.
            if (message.getMessageClass() == STUNMessage.Indication && message.getMethod() == STUNMessage.Data)
            {
                ICEUdpRelayedCandidate relayed = findRelayedCandidate(remoteAddress);
                STUNAddressAttribute peer = (STUNAddressAttribute)message.getAttribute(0x0012);
                if (relayed != null && peer != null && message.getAttribute(0x0013) != null)
                {
                    process(message.getAttribute(0x0013).getValueBytes(null), new TransportAddress(peer.getIPAddress(), peer.getPort()), relayed);
                }
            }
            else if (message.getMessageClass() == STUNMessage.Request)
            {
                // For unwrapped data the local candidate is the relayed one, so a response sent
                // through sendResponse goes back through the relay.
                localCandidate.getComponent().raiseRequest(message, localCandidate, remoteAddress);
            }
            else if (message.getMessageClass() != STUNMessage.Indication)
            {
                // Removing the entry claims the response and also stops retransmission, because
                // the timer task returns once its entry is gone. A late duplicate finds nothing
                // and is ignored, and so are indications other than Data.
                ICESendRequestArgs args = _transactions.remove(key(message.getTransactionId()));
                if (args != null)
                {
                    Exception error = message.getErrorException();
                    if (error == null)
                    {
                        args.getOnSuccess().invoke(new ICESendRequestSuccessArgs(args, message, remoteAddress));
                    }
                    else
                    {
                        args.getOnFailure().invoke(new ICESendRequestFailureArgs(args, error));
                    }
                }
            }
        }
        else if (first >= 20 && first < 64)
        {
            localCandidate.getComponent().raiseDtls(data, localCandidate, remoteAddress);
        }
        else if (first >= 0)
        {
            localCandidate.getComponent().raiseData(data, localCandidate, remoteAddress);
        }
    }

    /**
     * This host's relayed candidate whose TURN server is at the address.
     */
    private ICEUdpRelayedCandidate findRelayedCandidate(TransportAddress serverAddress)
    {
        for (ICEUdpRelayedCandidate relayed : _host.getComponent().getRelayedCandidates())
        {
            if (relayed.getHostCandidate() == _host && serverAddress.equals(relayed.getServerAddress()))
            {
                return relayed;
            }
        }
        return null;
    }

    private static String key(byte[] transactionId)
    {
        // Byte arrays compare by identity, so the id is turned into its text form. This lets the
        // response's own array find the request's entry.
        return java.util.Arrays.toString(transactionId);
    }

    /**
     * Sends to the address, or through the relayed candidate's server in a Send indication;
     * the bytes sent, or -1 once the socket is closed.
     */
    private int send(byte[] data, TransportAddress remoteAddress, ICEUdpRelayedCandidate relayed)
    {
        // The caller's payload length is kept, because wrapping the data in a Send indication
        // makes the datagram longer.
        int length = data.length;
        if (relayed != null)
        {
            STUNMessage indication = new STUNMessage(STUNMessage.Indication, STUNMessage.Send);
            // The peer address goes in the XOR-peer-address attribute and the payload in 0x0013,
            // and the datagram is sent to the TURN server instead of the peer.
            indication.setAttribute(0x0012, new STUNXorPeerAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));
            indication.setAttribute(0x0013, new STUNAttribute(0x0013, data));
            data = indication.getBytes();
            remoteAddress = relayed.getServerAddress();
        }
        int sent = _host.getSocket() != null ? _host.getSocket().sendTo(data, remoteAddress.getIPAddress(), remoteAddress.getPort()) : _host.getVirtualSocket().sendTo(data, remoteAddress.getIPAddress(), remoteAddress.getPort());
        // Any positive send reports the payload length: 100 bytes of media return 100 even though
        // a longer indication was sent. Results of 0 or -1 pass through unchanged.
        return sent > 0 ? length : sent;
    }

    /**
     * Media and DTLS to a remote candidate, through the relayed candidate on the TURN server given.
     */
    public int sendData(byte[] data, ICECandidate remoteCandidate, TransportAddress turnServerAddress)
    {
        _host.getComponent().raiseSendData();
        // With no TURN address, or one that matches no relayed candidate of this host, the data is
        // sent direct.
        return send(data, remoteCandidate.getTransportAddress(), turnServerAddress == null ? null : findRelayedCandidate(turnServerAddress));
    }

    /**
     * Answers a request that came to the local candidate.
     */
    void sendResponse(STUNMessage response, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        _host.getComponent().raiseSendResponse();
        // A request that came through a relayed candidate is answered through the same relay; any
        // other request is answered straight to its sender.
        send(response.getBytes(), remoteAddress, localCandidate instanceof ICEUdpRelayedCandidate ? (ICEUdpRelayedCandidate)localCandidate : null);
    }

    /**
     * Sends the request, again after 100 ms, 200 ms and so on up to 1.6 s between sends (RFC 8489
     * §6.2.1), until a response with its transaction id comes; after seven sends it fails.
     */
    public void sendRequest(final ICESendRequestArgs args)
    {
        final String key = key(args.getRequest().getTransactionId());
        final byte[] data = args.getRequest().getBytes();
        // The transaction is registered before the first send, so even a fast response finds it.
        _transactions.put(key, args);
        _scheduler.execute(new Runnable()
        {
            // The count is only ever touched on the single timer thread.
            int _sends = 0;

            public void run()
            {
                // The task stops quietly once a response or failure has removed the entry, or once
                // other args hold the same key.
                if (_transactions.get(key) != args)
                {
                    return;
                }
                // Trace: the waits after sends one to seven are 100, 200, 400, 800, 1600, 1600 and
                // 1600 ms, so the request fails 6.3 s after its first send.
                if (_sends == 7)
                {
                    _transactions.remove(key);
                    args.getOnFailure().invoke(new ICESendRequestFailureArgs(args, new Exception("No response from " + args.getDestination() + ".")));
                    return;
                }
                _host.getComponent().raiseSendRequest();
                // A negative result means the socket is closed, so the request fails at once
                // instead of retrying.
                if (send(data, args.getDestination(), args._relayedCandidate) < 0)
                {
                    _transactions.remove(key);
                    args.getOnFailure().invoke(new ICESendRequestFailureArgs(args, new Exception("Socket closed.")));
                    return;
                }
                // The delay doubles from 100 ms and is capped at 100 << 4 = 1600 ms.
                _scheduler.schedule(this, 100L << Math.min(_sends++, 4), TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Lets the peer's IP address send through the relay (RFC 8656 §9), once, refreshing the
     * permission and the allocation every four minutes.
     */
    void createPermission(final ICEUdpRelayedCandidate relayed, String peerIPAddress)
    {
        synchronized (_permissions)
        {
            if (!_permissions.add(relayed.getServerAddress() + " " + peerIPAddress))
            {
                return;
            }
        }
        STUNMessage request = new STUNMessage(STUNMessage.Request, STUNMessage.CreatePermission);
        // The port is 0 because a TURN permission covers the peer's IP address only.
        request.setAttribute(0x0012, new STUNXorPeerAddressAttribute(peerIPAddress, 0));
        turnRequest(request, relayed, 0);
        _scheduler.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                ICEAgentState state = _host.getComponent().getMediaStream().getAgent().getState();
                if (state == ICEAgentState.Closed || state == ICEAgentState.Failed)
                {
                    // A fixed-rate task that throws has its later runs suppressed, which is how
                    // the refreshes end along with the agent.
                    throw new IllegalStateException("Agent ended.");
                }
                STUNMessage refresh = new STUNMessage(STUNMessage.Request, STUNMessage.Refresh);
                // The refresh asks for the candidate's lifetime again, and a new CreatePermission
                // reuses the original peer-address attribute.
                refresh.setAttribute(0x000D, new STUNLifetimeAttribute(relayed.getLifetime()));
                turnRequest(refresh, relayed, 0);
                STUNMessage permission = new STUNMessage(STUNMessage.Request, STUNMessage.CreatePermission);
                permission.setAttribute(0x0012, request.getAttribute(0x0012));
                turnRequest(permission, relayed, 0);
            }
        }, 240, 240, TimeUnit.SECONDS);
    }

    /**
     * A TURN request signed with the allocation's long-term credentials, sent again once with a
     * new nonce when the server says the old one is stale.
     */
    private void turnRequest(final STUNMessage request, final ICEUdpRelayedCandidate relayed, final int attempt)
    {
        // Each call takes a fresh transaction id, so a retry after a stale nonce is a new
        // transaction with its own key.
        request.setTransactionId(Crypto.secureRandom(12));
        request.setUsername(new STUNUsernameAttribute(relayed.getUsername()));
        request.setRealm(new STUNRealmAttribute(relayed.getRealm()));
        request.setNonce(new STUNNonceAttribute(relayed.getNonce()));
        // The integrity key is derived from the allocation's username, realm and password, the
        // long-term credential of RFC 8489.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(relayed.getUsername(), relayed.getRealm(), relayed.getPassword())));
        ICESendRequestArgs args = new ICESendRequestArgs(request, relayed.getServerAddress());
        args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
        {
            // Nothing is done on success.
            public void invoke(ICESendRequestSuccessArgs success)
            {
            }
        });
        args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
        {
            public void invoke(ICESendRequestFailureArgs failure)
            {
                // Only the first stale nonce is retried, using the nonce the server sent. A second
                // stale nonce, or any other failure, is only logged.
                if (failure.getException() instanceof STUNStaleNonceException && attempt == 0)
                {
                    relayed.setNonce(((STUNStaleNonceException)failure.getException()).getNonce().getValue());
                    turnRequest(request, relayed, 1);
                }
                else
                {
                    Log.warn("TURN request to " + relayed.getServerAddress() + " failed.", failure.getException());
                }
            }
        });
        sendRequest(args);
    }
}
