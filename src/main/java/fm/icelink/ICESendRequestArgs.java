package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A STUN request to send as a client transaction, and what to call with its outcome.
 */
class ICESendRequestArgs extends Dynamic
{
    private final STUNMessage _request;
    private final TransportAddress _destination;
    private int _attempt;
    private int _maxAttempts;
    private SingleAction<ICESendRequestSuccessArgs> _onSuccess;
    private SingleAction<ICESendRequestFailureArgs> _onFailure;
    /**
     * The relayed candidate a request goes out on, through its TURN server; null to send direct.
     */
    ICEUdpRelayedCandidate _relayedCandidate;

    public ICESendRequestArgs(STUNMessage request, TransportAddress destination)
    {
        _request = request;
        _destination = destination;
    }

    public STUNMessage getRequest()
    {
        return _request;
    }

    public TransportAddress getDestination()
    {
        return _destination;
    }

    public int getAttempt()
    {
        return _attempt;
    }

    public void setAttempt(int value)
    {
        _attempt = value;
    }

    public int getMaxAttempts()
    {
        return _maxAttempts;
    }

    public void setMaxAttempts(int value)
    {
        _maxAttempts = value;
    }

    public SingleAction<ICESendRequestSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICESendRequestSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<ICESendRequestFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICESendRequestFailureArgs> value)
    {
        _onFailure = value;
    }
}
