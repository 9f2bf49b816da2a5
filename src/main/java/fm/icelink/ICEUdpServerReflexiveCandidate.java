/*
 * Records an address a STUN or TURN server reported for a host candidate, keeping that server's
 * address. The host candidate serves as both base and host. Priority uses type value 100 with the
 * host's local preference, or 65535 when no host candidate is given.
 */
package fm.icelink;

/**
 * The address a STUN or TURN server saw a host candidate's packets come from.
 */
class ICEUdpServerReflexiveCandidate extends ICECandidate
{
    private final TransportAddress _serverAddress;

    public ICEUdpServerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICEUdpHostCandidate hostCandidate, TransportAddress serverAddress)
    {
        super(ipAddress, port, component);
        _serverAddress = serverAddress;
        setBaseCandidate(hostCandidate);
        setHostCandidate(hostCandidate);
        setPriority((byte)100, hostCandidate == null ? 65535 : hostCandidate.getLocalPreference());
    }

    @Override
    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    @Override
    public String getType()
    {
        return "srflx";
    }
}
