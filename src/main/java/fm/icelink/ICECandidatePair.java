package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;

/**
 * A local and a remote candidate that connectivity checks try together.
 */
class ICECandidatePair
{
    private final ICECandidate _localCandidate;
    private final ICECandidate _remoteCandidate;
    private final ICEComponent _component;
    private long _priority;
    private volatile ICECandidatePairState _state;
    private volatile boolean _nominated;
    private volatile long _lastDataSentTicks;
    private volatile boolean _keepAliveStopped;
    /**
     * Set when the controlled agent was asked to use this pair before its own check succeeded.
     */
    volatile boolean _nominateOnSuccess;
    /**
     * The pair a successful check of this one put on the valid list.
     */
    volatile ICECandidatePair _validPair;

    public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEComponent component)
    {
        _localCandidate = localCandidate;
        _remoteCandidate = remoteCandidate;
        _component = component;
    }

    /**
     * RFC 8445 §6.1.2.3: 2^32 * min(G, D) + 2 * max(G, D) + (G > D ? 1 : 0), where G is the
     * controlling agent's candidate priority and D the controlled one's.
     */
    public void assignPriority(ICEAgentRole role)
    {
        long g = role == ICEAgentRole.Controlling ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
        long d = role == ICEAgentRole.Controlling ? _remoteCandidate.getPriority() : _localCandidate.getPriority();
        _priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + (g > d ? 1 : 0);
    }

    public long getPriority()
    {
        return _priority;
    }

    public ICECandidatePairState getState()
    {
        return _state;
    }

    public void setState(ICECandidatePairState value)
    {
        _state = value;
    }

    public boolean getNominated()
    {
        return _nominated;
    }

    public void setNominated(boolean value)
    {
        _nominated = value;
    }

    public ICECandidate getLocalCandidate()
    {
        return _localCandidate;
    }

    public ICECandidate getRemoteCandidate()
    {
        return _remoteCandidate;
    }

    public ICEComponent getComponent()
    {
        return _component;
    }

    /**
     * Media sent on the pair makes keep-alives unneeded for a while (RFC 8445 §11).
     */
    public void notifyDataSent()
    {
        _lastDataSentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
    }

    long getLastDataSentTicks()
    {
        return _lastDataSentTicks;
    }

    boolean getKeepAliveStopped()
    {
        return _keepAliveStopped;
    }

    /**
     * Stops the keep-alives, then runs the state's callback once.
     */
    public void stopKeepAlive(CallbackState state)
    {
        _keepAliveStopped = true;
        if (state != null)
        {
            state.execute();
        }
    }

    @Override
    public String toString()
    {
        return _localCandidate + " -> " + _remoteCandidate;
    }
}
