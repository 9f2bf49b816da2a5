/*
 * Drives a peer connection from gathering to a connected or ended state with one 20 ms timer task
 * and the callbacks of STUN transactions. start sets the streams up, schedules tick and gathers;
 * tick sends one check per run while checking, and consent checks every 125 runs once locked.
 * Request results come back through checkSuccess and checkFailure, and the peer's checks arrive
 * through raisePeerRequest; both can add pairs, switch the role and call updateState. updateState
 * locks the nominated pairs once, concludeProcessing moves to Connected, and end moves only once
 * to Failed or Closed, stopping the timer and closing every stream.
 */
package fm.icelink;

import fm.DateExtensions;
import fm.Encoding;
import fm.Log;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The ICE agent of one peer connection (RFC 8445): it gathers the candidates of its media
 * streams, checks the pairs with STUN Binding requests every 20 ms (triggered checks first),
 * answers the peer's checks, learns peer-reflexive candidates, nominates (the controlling agent
 * asks to use every pair it checks) and settles role conflicts. Once every component has a
 * nominated pair, it locks them and runs DTLS, and is connected when DTLS (and SCTP) are done.
 * Subclasses take the candidates to signal, the state and the peer's media through the on* and
 * raisePeer* members.
 */
class ICEAgent
{
    /**
     * Checking gives up 300,000,000 ticks after start; with the 100 ns ticks that the 2.5 s
     * keep-alive figure implies, that is 30 s.
     */
    private static final long _checkTimeoutTicks = 300000000L;
    private volatile ICEAgentRole _role;
    /**
     * Two random draws combined as high and low halves of one 64-bit value; role conflicts compare
     * it as unsigned, so the sign bit carries no special meaning.
     */
    private final long _tieBreaker = fm.LockedRandomizer.next() * 4294967296L + fm.LockedRandomizer.next();
    private final ICEMediaStream[] _streams;
    private VirtualAdapter[] _virtualAdapters;
    private boolean _suppressPrivateCandidates;
    private boolean _suppressPublicCandidates;
    private boolean _suppressRelayCandidates;
    /**
     * Volatile because the timer thread reads it while STUN callbacks and the caller change it;
     * every change to a final state goes through end under the object's lock.
     */
    private volatile ICEAgentState _state = ICEAgentState.New;
    /**
     * Set once, under the object's lock, in updateState; from then on tick stops checking and only
     * sends consent checks.
     */
    private boolean _locked;
    /**
     * Pairs the peer's checks asked to be checked back; tick polls this before any ordinary
     * waiting pair, so triggered checks run first.
     */
    private final ConcurrentLinkedQueue<ICECandidatePair> _triggeredChecks = new ConcurrentLinkedQueue<ICECandidatePair>();
    private ScheduledFuture<?> _timer;
    /**
     * Start of checking in ticks; the timeout in tick is measured from here, so time spent
     * gathering counts toward it.
     */
    private long _checkingSince;
    /**
     * Counts only the ticks after locking, because the locked test short-circuits the increment;
     * every 125th of them, 125 × 20 ms = 2.5 s, runs keepAlive.
     */
    private int _ticks;

    /**
     * All streams share the local username and password; the offerer controls.
     */
    public ICEAgent(ICEAgentRole role, ICEMediaStream[] streams, String username, String password, Certificate certificate, String cname)
    {
        // The role may change later through switchRole, which is why the field is volatile rather
        // than final.
        _role = role;
        _streams = streams;
        for (ICEMediaStream stream : streams)
        {
            stream.setAgent(this);
            stream.setUsername(username);
            stream.setPassword(password);
            stream.setDtlsCertificate(certificate);
            stream.setCname(cname);
        }
    }

    public ICEAgentRole getRole()
    {
        return _role;
    }

    public ICEAgentState getState()
    {
        return _state;
    }

    public VirtualAdapter[] getVirtualAdapters()
    {
        return _virtualAdapters;
    }

    public void setVirtualAdapters(VirtualAdapter[] value)
    {
        _virtualAdapters = value;
    }

    public boolean getSuppressPrivateCandidates()
    {
        return _suppressPrivateCandidates;
    }

    public void setSuppressPrivateCandidates(boolean value)
    {
        _suppressPrivateCandidates = value;
    }

    public boolean getSuppressPublicCandidates()
    {
        return _suppressPublicCandidates;
    }

    public void setSuppressPublicCandidates(boolean value)
    {
        _suppressPublicCandidates = value;
    }

    public boolean getSuppressRelayCandidates()
    {
        return _suppressRelayCandidates;
    }

    public void setSuppressRelayCandidates(boolean value)
    {
        _suppressRelayCandidates = value;
    }

    /**
     * Sets each stream's DTLS side (the controlling offerer is the server) and port range, then
     * gathers and starts checking. The TURN credentials go with the streams' servers by index.
     */
    public void start(ICELocalAddress[] localAddresses, int portMin, int portMax, String[] turnUsernames, String[] turnRealms, String[] turnPasswords)
    {
        // State and start time are set before the timer is scheduled, so the first tick already
        // sees Checking.
        _state = ICEAgentState.Checking;
        _checkingSince = now();
        for (ICEMediaStream stream : _streams)
        {
            stream._portMin = portMin;
            stream._portMax = portMax;
            // Port range and DTLS side are given to every stream, disabled or not, before any
            // gathering starts.
            stream.updateEncryption(_role == ICEAgentRole.Controlling);
        }
        // Runs tick on the broker's shared scheduler every 20 ms, first after 20 ms; end cancels
        // this future.
        _timer = ICEUdpMessageBroker._scheduler.scheduleAtFixedRate(this::tick, 20, 20, TimeUnit.MILLISECONDS);
        // Disabled streams gather nothing; updateState and concludeProcessing also skip their
        // components.
        for (ICEMediaStream stream : _streams)
        {
            if (!stream.getDisabled())
            {
                stream.discoverCandidates(localAddresses, turnUsernames, turnRealms, turnPasswords);
            }
        }
    }

    private static long now()
    {
        return DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    private static byte[] utf8(String s)
    {
        // A null string is treated as empty, so credentials not yet known still give bytes to key
        // a check.
        return Encoding.getUTF8().getBytes(s == null ? "" : s);
    }

    private void tick()
    {
        try
        {
            // One check per tick while checking and not locked; sendCheck returns at once on a
            // null pair, so an empty check list costs nothing.
            if (_state == ICEAgentState.Checking && !_locked)
            {
                ICECandidatePair pair = _triggeredChecks.poll();
                sendCheck(pair == null ? nextWaitingPair() : pair, false);
                // The timeout is tested after the check goes out and only while unlocked, so a
                // lock reached within 30 s prevents it.
                if (now() - _checkingSince > _checkTimeoutTicks)
                {
                    end(ICEAgentState.Failed, "ICE checks timed out.");
                }
            }
            else if (_locked && ++_ticks % 125 == 0)
            {
                // Only reached once locked, or while the state is not Checking and the pairs are
                // not locked, in which case nothing is sent.
                keepAlive();
            }
        }
        catch (Exception ex)
        {
            // Any exception is logged and the run returns normally, so the next tick still comes
            // 20 ms later.
            Log.warn("ICE agent timer failed.", ex);
        }
    }

    /**
     * The waiting pair of highest priority among the streams whose peer credentials are known.
     */
    private ICECandidatePair nextWaitingPair()
    {
        ICECandidatePair next = null;
        for (ICEMediaStream stream : _streams)
        {
            // A stream without the peer's username yields no components, so its pairs are not
            // checked until signalling brings the credentials.
            for (ICEComponent component : stream.getPeerUsername() == null ? new ICEComponent[0] : stream.getComponents())
            {
                for (ICECandidatePair pair : component.getCheckList().getCandidatePairs())
                {
                    // The strict comparison keeps the first pair found among equal priorities, in
                    // stream, component and list order.
                    if (pair.getState() == ICECandidatePairState.Waiting && (next == null || pair.getPriority() > next.getPriority()))
                    {
                        next = pair;
                    }
                }
            }
        }
        return next;
    }

    /**
     * A Binding request on the pair (RFC 8445 §7.2.2), once the peer's credentials are known; a
     * keep-alive leaves the pair's state alone.
     */
    private void sendCheck(final ICECandidatePair pair, final boolean keepAlive)
    {
        // A null pair or a stream whose peer password is still unknown sends nothing, leaving the
        // pair in its present state.
        ICEComponent component = pair == null ? null : pair.getComponent();
        ICEMediaStream stream = pair == null ? null : component.getMediaStream();
        if (stream == null || stream.getPeerPassword() == null)
        {
            return;
        }
        ICECandidate local = pair.getLocalCandidate();
        STUNBindingRequest request = new STUNBindingRequest();
        request.setUsername(new STUNUsernameAttribute(stream.getPeerUsername() + ":" + stream.getUsername()));
        // PRIORITY as a peer-reflexive candidate would get: type preference 110, local preference
        // 65535, then 256 minus the component id; for component 1 that is 1853824767.
        request.setAttribute(0x0024, new STUNPriorityAttribute((110L << 24) + (65535L << 8) + (256 - component.getId())));
        // The controlling agent always sends USE-CANDIDATE, which makes every pair it checks a
        // nomination.
        if (_role == ICEAgentRole.Controlling)
        {
            request.setAttribute(0x802A, new STUNIceControllingAttribute(_tieBreaker));
            request.setAttribute(0x0025, new STUNUseCandidateAttribute());
        }
        else
        {
            request.setAttribute(0x8029, new STUNIceControlledAttribute(_tieBreaker));
        }
        // Keyed with the peer's password, which the peer checks with its own local credentials.
        request.setMessageIntegrity(new STUNMessageIntegrityAttribute(utf8(stream.getPeerPassword())));
        ICESendRequestArgs args = new ICESendRequestArgs(request, pair.getRemoteCandidate().getTransportAddress());
        // The relayed candidate travels with the request only when the local side is relayed; for
        // other candidates it is null.
        args._relayedCandidate = local instanceof ICEUdpRelayedCandidate ? (ICEUdpRelayedCandidate)local : null;
        args.setOnSuccess(new fm.SingleAction<ICESendRequestSuccessArgs>()
        {
            public void invoke(ICESendRequestSuccessArgs success)
            {
                // Keep-alive results are ignored, so consent checks never change pair state or the
                // valid list.
                if (!keepAlive)
                {
                    checkSuccess(pair, success);
                }
            }
        });
        args.setOnFailure(new fm.SingleAction<ICESendRequestFailureArgs>()
        {
            public void invoke(ICESendRequestFailureArgs failure)
            {
                if (!keepAlive)
                {
                    checkFailure(pair, failure);
                }
            }
        });
        // A real check marks the pair InProgress before sending, so nextWaitingPair will not pick
        // it again on the next tick.
        if (!keepAlive)
        {
            pair.setState(ICECandidatePairState.InProgress);
        }
        ((ICEUdpHostCandidate)local.getHostCandidate()).getMessageBroker().sendRequest(args);
    }

    /**
     * RFC 8445 §7.2.5: the pair succeeds; the valid pair has the local candidate the peer saw,
     * learnt as peer-reflexive when it is new.
     */
    private void checkSuccess(ICECandidatePair pair, ICESendRequestSuccessArgs args)
    {
        ICEComponent component = pair.getComponent();
        // A response that fails integrity with the peer's password fails the pair, adding nothing
        // to the valid list.
        if (!args.getResponse().checkIntegrity(utf8(component.getMediaStream().getPeerPassword())))
        {
            pair.setState(ICECandidatePairState.Failed);
            return;
        }
        ICECandidatePair valid = pair;
        STUNXorMappedAddressAttribute mapped = args.getResponse().getXorMappedAddress();
        TransportAddress mappedAddress = mapped == null ? null : new TransportAddress(mapped.getIPAddress(), mapped.getPort());
        // When the peer saw another address than the local candidate's, the valid pair uses a
        // candidate for that seen address, not the checked pair itself.
        if (mappedAddress != null && !mappedAddress.equals(pair.getLocalCandidate().getTransportAddress()))
        {
            // An existing local candidate with the same address is reused, so a second success
            // mapping to it adds no duplicate candidate.
            ICECandidate local = find(component.getCandidates(), mappedAddress);
            if (local == null)
            {
                // The new peer-reflexive candidate shares the base of the candidate that sent the
                // check.
                local = new ICEUdpPeerReflexiveCandidate(mappedAddress.getIPAddress(), mappedAddress.getPort(), component, pair.getLocalCandidate().getBaseCandidate());
                component.addCandidate(local, _role);
            }
            valid = new ICECandidatePair(local, pair.getRemoteCandidate(), component);
            valid.assignPriority(_role);
            valid.setState(ICECandidatePairState.Succeeded);
        }
        pair._validPair = valid;
        pair.setState(ICECandidatePairState.Succeeded);
        // The controlled agent nominates only if the peer's USE-CANDIDATE came before this
        // success; the later case is handled in raisePeerRequest.
        valid.setNominated(_role == ICEAgentRole.Controlling || pair._nominateOnSuccess);
        component.getValidList().addCandidatePair(valid);
        updateState();
    }

    private void checkFailure(ICECandidatePair pair, ICESendRequestFailureArgs args)
    {
        STUNErrorCodeAttribute error = args.getException() instanceof STUNErrorException ? ((STUNErrorException)args.getException()).getResponse().getErrorCode() : null;
        // Error 487 means the peer won a role conflict: the role switches and the pair goes back
        // to Waiting to be checked again under the new role.
        if (error != null && error.getErrorCode() == 487)
        {
            switchRole();
            pair.setState(ICECandidatePairState.Waiting);
        }
        else
        {
            pair.setState(ICECandidatePairState.Failed);
        }
    }

    private static ICECandidate find(ICECandidate[] candidates, TransportAddress address)
    {
        for (ICECandidate candidate : candidates)
        {
            if (address.equals(candidate.getTransportAddress()))
            {
                return candidate;
            }
        }
        return null;
    }

    private synchronized void switchRole()
    {
        // Flips the role and recomputes every pair priority, since pair priority depends on which
        // side controls.
        _role = _role == ICEAgentRole.Controlling ? ICEAgentRole.Controlled : ICEAgentRole.Controlling;
        for (ICEMediaStream stream : _streams)
        {
            for (ICEComponent component : stream.getComponents())
            {
                for (ICECandidatePair pair : component.getCheckList().getCandidatePairs())
                {
                    pair.assignPriority(_role);
                }
            }
        }
    }

    /**
     * A connectivity check from the peer (RFC 8445 §7.3): refused with 401 unless its USERNAME
     * and MESSAGE-INTEGRITY are the local credentials, answered with 487 on a role conflict this
     * agent wins, and otherwise answered; its pair is then checked back, and nominated when it
     * carries USE-CANDIDATE to the controlled agent.
     */
    void raisePeerRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream stream)
    {
        STUNUsernameAttribute username = request.getUsername();
        // The USERNAME must begin with the local username and a colon, and integrity must verify
        // with the local password; otherwise the reply is 401.
        if (username == null || !username.getValue().startsWith(stream.getUsername() + ":") || !request.checkIntegrity(utf8(stream.getPassword())))
        {
            // No stream is passed, so the 401 carries no MESSAGE-INTEGRITY.
            respond(request, localCandidate, remoteAddress, 401, "Unauthorized", null);
            return;
        }
        STUNIceControllingAttribute controlling = (STUNIceControllingAttribute)request.getAttribute(0x802A);
        STUNIceControlledAttribute controlled = (STUNIceControlledAttribute)request.getAttribute(0x8029);
        // A conflict exists only when the peer claims the same role as this agent.
        if (_role == ICEAgentRole.Controlling ? controlling != null : controlled != null)
        {
            long theirs = controlling != null ? controlling.getTieBreaker() : controlled.getTieBreaker();
            // Controlling with our tie-breaker 9 against theirs 5: true == true, so 487 and we
            // stay. Controlled with 9 against 5: false == true fails, so we switch to controlling
            // and answer.
            if ((_role == ICEAgentRole.Controlling) == (Long.compareUnsigned(_tieBreaker, theirs) >= 0))
            {
                respond(request, localCandidate, remoteAddress, 487, "Role Conflict", stream);
                return;
            }
            // Losing the conflict switches our role and then the request is answered normally.
            switchRole();
        }
        respond(request, localCandidate, remoteAddress, 0, null, stream);
        ICEComponent component = localCandidate.getComponent();
        // Once no longer checking, or if the candidate is not among the component's own, the
        // request is answered but nothing is learnt.
        if (_state != ICEAgentState.Checking || !Arrays.asList(component.getCandidates()).contains(localCandidate))
        {
            return;
        }
        // A source address the peer never signalled becomes a remote peer-reflexive candidate.
        ICECandidate remote = find(component.getRemoteCandidates(), remoteAddress);
        if (remote == null)
        {
            remote = new ICEUdpPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), component, null);
            STUNPriorityAttribute priority = (STUNPriorityAttribute)request.getAttribute(0x0024);
            // The candidate takes the priority from the request's PRIORITY attribute when present,
            // else keeps its default.
            remote._priority = priority == null ? remote._priority : priority.getPriority();
            component.addRemoteCandidate(remote, _role);
        }
        ICECandidatePair pair = null;
        // Pairs are matched by object identity of both candidates; if several match, the last one
        // wins.
        for (ICECandidatePair existing : component.getCheckList().getCandidatePairs())
        {
            pair = existing.getLocalCandidate() == localCandidate && existing.getRemoteCandidate() == remote ? existing : pair;
        }
        if (pair == null)
        {
            pair = new ICECandidatePair(localCandidate, remote, component);
            pair.assignPriority(_role);
            pair.setState(ICECandidatePairState.Waiting);
            component.getCheckList().addCandidatePair(pair);
        }
        // Nomination by the peer only counts while controlled; a success that already happened is
        // nominated now, otherwise the flag waits for checkSuccess.
        if (_role == ICEAgentRole.Controlled && request.getAttribute(0x0025) != null)
        {
            pair._nominateOnSuccess = true;
            if (pair.getState() == ICECandidatePairState.Succeeded)
            {
                pair._validPair.setNominated(true);
                updateState();
            }
        }
        // Only Waiting or Failed pairs are queued again; pairs in progress or succeeded are left
        // alone.
        if (pair.getState() == ICECandidatePairState.Waiting || pair.getState() == ICECandidatePairState.Failed)
        {
            pair.setState(ICECandidatePairState.Waiting);
            _triggeredChecks.add(pair);
        }
    }

    private void respond(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, int errorCode, String reason, ICEMediaStream stream)
    {
        STUNMessage response = new STUNMessage(errorCode == 0 ? STUNMessage.SuccessResponse : STUNMessage.ErrorResponse, STUNMessage.Binding);
        response.setTransactionId(request.getTransactionId());
        if (errorCode == 0)
        {
            // Success responses carry the XOR-MAPPED-ADDRESS of the request's source, which the
            // peer uses to find its peer-reflexive candidate.
            response.setAttribute(0x0020, new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));
        }
        else
        {
            response.setAttribute(0x0009, new STUNErrorCodeAttribute(errorCode, reason));
        }
        // Only requests that passed authentication get integrity, keyed with the local password.
        if (stream != null)
        {
            response.setMessageIntegrity(new STUNMessageIntegrityAttribute(utf8(stream.getPassword())));
        }
        ((ICEUdpHostCandidate)localCandidate.getHostCandidate()).getMessageBroker().sendResponse(response, localCandidate, remoteAddress);
    }

    /**
     * Once every component has a nominated pair, locks them and starts DTLS.
     */
    private void updateState()
    {
        // The nomination scan and the lock decision are atomic, so concurrent successes lock the
        // pairs at most once.
        synchronized (this)
        {
            for (ICEMediaStream stream : _streams)
            {
                for (ICEComponent component : stream.getDisabled() ? new ICEComponent[0] : stream.getComponents())
                {
                    if (!component.getHasNominated())
                    {
                        return;
                    }
                }
            }
            // A full nomination after the state left Checking, or after locking, does nothing.
            if (_state != ICEAgentState.Checking || _locked)
            {
                return;
            }
            _locked = true;
        }
        // Runs outside the lock: DTLS may start here and report back through concludeProcessing.
        for (ICEMediaStream stream : _streams)
        {
            for (ICEComponent component : stream.getDisabled() ? new ICEComponent[0] : stream.getComponents())
            {
                // Locking comes before DTLS so the handshake runs over the chosen pair.
                component.lockActiveCandidatePair();
                if (stream.getUseDtls())
                {
                    component.startDtls();
                }
            }
            stream.setCompleted();
        }
        concludeProcessing();
    }

    /**
     * Connected when every component's DTLS (and SCTP) is done; failed when one failed.
     */
    void concludeProcessing()
    {
        boolean done = true;
        for (ICEMediaStream stream : _streams)
        {
            for (ICEComponent component : stream.getDisabled() ? new ICEComponent[0] : stream.getComponents())
            {
                if (component.getDtlsState() == ICEDtlsHandshakeState.Failed || component.getSctpState() == ICESctpInitializationState.Failed)
                {
                    end(ICEAgentState.Failed, "DTLS or SCTP failed.");
                    return;
                }
                // A component is done when it needs no DTLS or finished it, and needs no SCTP or
                // finished it; one unfinished component keeps done false.
                done &= (!stream.getUseDtls() || component.getDtlsState() == ICEDtlsHandshakeState.Finished) && (stream.getProtocol() != StreamProtocol.Sctp || component.getSctpState() == ICESctpInitializationState.Finished);
            }
        }
        // The final check and the move to Connected are atomic, so onStateChange(Connected) is
        // raised at most once and never after end.
        synchronized (this)
        {
            if (!done || !_locked || _state != ICEAgentState.Checking)
            {
                return;
            }
            _state = ICEAgentState.Connected;
        }
        onStateChange(ICEAgentState.Connected);
    }

    /**
     * Consent checks on the locked pairs, every 2.5 s that no media went out on them.
     */
    private void keepAlive()
    {
        for (ICEMediaStream stream : _streams)
        {
            for (ICEComponent component : stream.getDisabled() ? new ICEComponent[0] : stream.getComponents())
            {
                ICECandidatePair pair = component.getActiveCandidatePair();
                // Skips pairs whose keep-alive was stopped and pairs that sent data within the
                // last 25,000,000 ticks, the 2.5 s period.
                if (pair != null && !pair.getKeepAliveStopped() && now() - pair.getLastDataSentTicks() > 25000000L)
                {
                    sendCheck(pair, true);
                }
            }
        }
    }

    /**
     * A peer's candidate from signalling (an SDP candidate attribute) for the stream of that index.
     */
    public void addRemoteCandidate(int streamIndex, String candidateLine)
    {
        String[] t = candidateLine.substring(candidateLine.indexOf(':') + 1).trim().split(" +");
        for (ICEMediaStream stream : _streams)
        {
            // Component ids are 1-based; an id beyond the stream's components, another stream
            // index or a transport other than UDP skips that stream.
            int componentId = Integer.parseInt(t[1]);
            if (stream.getIndex() != streamIndex || componentId > stream.getComponents().length || !t[2].equalsIgnoreCase("udp"))
            {
                continue;
            }
            ICEComponent component = stream.getComponents()[componentId - 1];
            String ip = t[4];
            int port = Integer.parseInt(t[5]);
            // host, srflx and relay map to their kinds; any other type is taken as peer-reflexive.
            ICECandidate candidate = t[7].equals("host") ? new ICEUdpHostCandidate(ip, port, component) : t[7].equals("srflx") ? new ICEUdpServerReflexiveCandidate(ip, port, component, null, null)
                : t[7].equals("relay") ? new ICEUdpRelayedCandidate(ip, port, component, null, null, null, 0, null, null, null, null) : new ICEUdpPeerReflexiveCandidate(ip, port, component, null);
            // Priority and foundation come from the line, not from local computation, so pairing
            // uses the peer's values.
            candidate._priority = Long.parseLong(t[3]);
            candidate._foundation = t[0];
            component.addRemoteCandidate(candidate, _role);
            // Each local relayed candidate gets a permission for the new peer address so relayed
            // checks to it can pass.
            for (ICEUdpRelayedCandidate relayed : component.getRelayedCandidates())
            {
                ((ICEUdpHostCandidate)relayed.getHostCandidate()).getMessageBroker().createPermission(relayed, ip);
            }
        }
    }

    /**
     * Signals a gathered candidate the component kept (suppressed ones are not).
     */
    void raiseLocalCandidate(ICECandidate candidate)
    {
        ICEComponent component = candidate.getComponent();
        // Candidates without an address or not kept by the component are never signalled.
        if (candidate.getIPAddress() == null || !Arrays.asList(component.getCandidates()).contains(candidate))
        {
            return;
        }
        // A relayed candidate learnt after some remote candidates opens permissions for each of
        // them, the mirror of addRemoteCandidate.
        if (candidate instanceof ICEUdpRelayedCandidate)
        {
            for (ICECandidate remote : component.getRemoteCandidates())
            {
                ((ICEUdpHostCandidate)candidate.getHostCandidate()).getMessageBroker().createPermission((ICEUdpRelayedCandidate)candidate, remote.getIPAddress());
            }
        }
        // The related address is the mapped address for relayed candidates, the base's address for
        // other derived candidates, and none for a candidate that is its own base.
        TransportAddress related = candidate instanceof ICEUdpRelayedCandidate ? ((ICEUdpRelayedCandidate)candidate).getMappedAddress() : candidate.getBaseCandidate() == candidate ? null : candidate.getBaseCandidate().getTransportAddress();
        onLocalCandidate(component.getMediaStream().getIndex(), "candidate:" + candidate.getFoundation() + " " + component.getId() + " udp " + candidate.getPriority() + " " + candidate.getIPAddress() + " " + candidate.getPort() + " typ " + candidate.getType()
            + (related == null ? "" : " raddr " + related.getIPAddress() + " rport " + related.getPort()));
    }

    /**
     * A candidate to send the peer, as an SDP candidate attribute.
     */
    void onLocalCandidate(int streamIndex, String candidateLine)
    {
    }

    /**
     * Connected, or ended: failed or closed.
     */
    void onStateChange(ICEAgentState state)
    {
    }

    void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream stream, ICEMediaFormat format)
    {
    }

    void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream stream)
    {
    }

    void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream stream)
    {
    }

    /**
     * The peer said goodbye (RTCP BYE).
     */
    void raisePeerClose(String reason)
    {
        end(ICEAgentState.Closed, reason);
    }

    /**
     * A locked component heard nothing for 15 s.
     */
    void raiseDeadStream()
    {
        end(ICEAgentState.Failed, "Dead stream.");
    }

    /**
     * Says goodbye to the peer and closes the streams.
     */
    public void close()
    {
        end(ICEAgentState.Closed, "Closed.");
    }

    private void end(ICEAgentState state, String reason)
    {
        synchronized (this)
        {
            // Only the first end wins; a later failure or close does nothing, but Connected can
            // still move to Failed or Closed.
            if (_state == ICEAgentState.Failed || _state == ICEAgentState.Closed)
            {
                return;
            }
            _state = state;
        }
        if (_timer != null)
        {
            // Cancelling does not interrupt a tick already running, so one last tick may still
            // run.
            _timer.cancel(false);
        }
        for (ICEMediaStream stream : _streams)
        {
            stream.close(reason, null);
        }
        // Raised after the streams are closed, outside the lock.
        onStateChange(state);
    }
}
