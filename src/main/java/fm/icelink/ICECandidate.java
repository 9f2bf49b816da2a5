package fm.icelink;

/**
 * A transport address an agent sends and receives on (RFC 8445 §5.1.1): its base, the host
 * candidate whose socket carries its traffic, and its priority.
 */
abstract class ICECandidate
{
    private final String _ipAddress;
    private final int _port;
    private final ICEComponent _component;
    private ICECandidate _baseCandidate;
    private ICECandidate _hostCandidate;
    long _priority;
    String _foundation;

    protected ICECandidate(String ipAddress, int port, ICEComponent component)
    {
        _ipAddress = ipAddress;
        _port = port;
        _component = component;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    public TransportAddress getTransportAddress()
    {
        return new TransportAddress(_ipAddress, _port);
    }

    public ICEComponent getComponent()
    {
        return _component;
    }

    public ICECandidate getBaseCandidate()
    {
        return _baseCandidate;
    }

    public void setBaseCandidate(ICECandidate value)
    {
        _baseCandidate = value;
    }

    public ICECandidate getHostCandidate()
    {
        return _hostCandidate;
    }

    public void setHostCandidate(ICECandidate value)
    {
        _hostCandidate = value;
    }

    /**
     * The STUN or TURN server a candidate was learnt from; none for host candidates.
     */
    public TransportAddress getServerAddress()
    {
        return null;
    }

    /**
     * The SDP candidate type: host, srflx, prflx or relay.
     */
    public String getType()
    {
        return "host";
    }

    public long getPriority()
    {
        return _priority;
    }

    /**
     * RFC 8445 §5.1.2.1: 2^24 * type preference + 2^8 * local preference + (256 - component id).
     */
    public void setPriority(byte typePreference, int localPreference)
    {
        _priority = ((long)typePreference << 24) + ((long)localPreference << 8) + (256 - _component.getId());
    }

    /**
     * Candidates of one type, base address and server share a foundation (RFC 8445 §5.1.1.3).
     */
    public String getFoundation()
    {
        if (_foundation != null)
        {
            return _foundation;
        }
        ICECandidate base = _baseCandidate == null ? this : _baseCandidate;
        return Integer.toUnsignedString((getType() + base.getIPAddress() + getServerAddress()).hashCode());
    }

    /**
     * Equal for candidates with the same transport address and base (RFC 8445 §5.1.3).
     */
    public Object getRedundancyKey()
    {
        ICECandidate base = _baseCandidate == null ? this : _baseCandidate;
        return getTransportAddress() + "/" + base.getTransportAddress();
    }

    @Override
    public String toString()
    {
        return getType() + " " + getTransportAddress();
    }
}
