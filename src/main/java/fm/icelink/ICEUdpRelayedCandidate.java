/*
 * Holds a TURN-relayed address for one ICE component, along with several related values: the host
 * candidate it was allocated through, the mapped address, the server address, the allocation
 * lifetime and the long-term credentials. The constructor makes the candidate its own base. Its
 * priority uses type value 0 with the host candidate's local preference, or 65535 when there is no
 * host candidate. Every value is fixed at construction except the nonce, which setNonce can
 * replace later.
 */
package fm.icelink;

/**
 * An address a TURN server relays for a host candidate, with the long-term credentials its
 * permissions and refreshes are signed with.
 */
class ICEUdpRelayedCandidate extends ICECandidate
{
    private final TransportAddress _mappedAddress;
    private final TransportAddress _serverAddress;
    private final int _lifetime;
    private final String _username;
    private final String _realm;
    private final String _password;
    /**
     * Volatile, so a nonce stored by setNonce on one thread is seen by threads that later call
     * getNonce.
     */
    private volatile String _nonce;

    public ICEUdpRelayedCandidate(String ipAddress, int port, ICEComponent component, ICEUdpHostCandidate hostCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String username, String realm, String password, String nonce)
    {
        super(ipAddress, port, component);
        _mappedAddress = mappedAddress;
        _serverAddress = serverAddress;
        _lifetime = lifetime;
        _username = username;
        _realm = realm;
        _password = password;
        _nonce = nonce;
        // Unlike the server reflexive and peer reflexive kinds, whose base is another candidate, a
        // relayed candidate is its own base.
        setBaseCandidate(this);
        setHostCandidate(hostCandidate);
        // Type value 0 is passed here, where server reflexive candidates pass 100 and peer
        // reflexive ones 110; the local preference is borrowed from the host candidate.
        setPriority((byte)0, hostCandidate == null ? 65535 : hostCandidate.getLocalPreference());
    }

    @Override
    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    @Override
    public String getType()
    {
        return "relay";
    }

    public TransportAddress getMappedAddress()
    {
        return _mappedAddress;
    }

    /**
     * Seconds the allocation lives unless refreshed.
     */
    public int getLifetime()
    {
        return _lifetime;
    }

    public String getUsername()
    {
        return _username;
    }

    public String getRealm()
    {
        return _realm;
    }

    public String getPassword()
    {
        return _password;
    }

    public String getNonce()
    {
        return _nonce;
    }

    public void setNonce(String value)
    {
        _nonce = value;
    }
}
