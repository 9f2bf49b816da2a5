package fm.icelink;

/**
 * An address a TURN server relays over TCP (RFC 6062) for a TCP host candidate.
 */
class ICETcpRelayedCandidate extends ICECandidate
{
    public ICETcpRelayedCandidate(String ipAddress, int port, ICEComponent component)
    {
        super(ipAddress, port, component);
        setBaseCandidate(this);
    }

    @Override
    public String getType()
    {
        return "relay";
    }
}
