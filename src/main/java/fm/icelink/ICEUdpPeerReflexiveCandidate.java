package fm.icelink;

/**
 * An address learnt from a connectivity check rather than from gathering or signalling.
 */
class ICEUdpPeerReflexiveCandidate extends ICECandidate
{
    public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, ICEComponent component, ICECandidate baseCandidate)
    {
        super(ipAddress, port, component);
        setBaseCandidate(baseCandidate);
        setHostCandidate(baseCandidate == null ? null : baseCandidate.getHostCandidate());
        setPriority((byte)110, 65535);
    }

    @Override
    public String getType()
    {
        return "prflx";
    }
}
