package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;

import java.util.HashMap;

/**
 * A set of streams to link with peers. Each link needs its offer, answer and candidates carried
 * to the peer, which the offer/answer and candidate events hand out, and takes the peer's through
 * receiveOfferAnswer and receiveCandidate.
 */
public class Conference extends Dynamic
{
    private final Stream[] _streams;
    private final HashMap<String, Link> _links = new HashMap<String, Link>();
    private Certificate _certificate;
    private TransportAddress[] _serverAddresses = new TransportAddress[0];
    private String[] _relayUsernames = new String[0];
    private String[] _relayRealms = new String[0];
    private String[] _relayPasswords = new String[0];
    private ICELocalAddress[] _localAddresses;
    private VirtualAdapter[] _virtualAdapters;
    private int _portMin = -1;
    private int _portMax = -1;
    private SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer;
    private SingleAction<LinkCandidateArgs> _onLinkCandidate;
    private SingleAction<BaseLinkArgs> _onLinkUp;
    private SingleAction<BaseLinkArgs> _onLinkDown;

    public Conference(Stream[] streams)
    {
        _streams = streams;
    }

    public Stream[] getStreams()
    {
        return _streams;
    }

    synchronized Certificate getCertificate()
    {
        if (_certificate == null)
        {
            _certificate = Certificate.generateCertificate("icelink");
        }
        return _certificate;
    }

    TransportAddress[] getServerAddresses()
    {
        return _serverAddresses;
    }

    String[] getRelayUsernames()
    {
        return _relayUsernames;
    }

    String[] getRelayRealms()
    {
        return _relayRealms;
    }

    String[] getRelayPasswords()
    {
        return _relayPasswords;
    }

    /**
     * STUN/TURN servers ("host:port") and, by index, the TURN long-term credentials.
     */
    public void setServers(String[] addresses, String[] usernames, String[] realms, String[] passwords)
    {
        _serverAddresses = new TransportAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++)
        {
            int colon = addresses[i].lastIndexOf(':');
            _serverAddresses[i] = new TransportAddress(addresses[i].substring(0, colon), Integer.parseInt(addresses[i].substring(colon + 1)));
        }
        _relayUsernames = usernames;
        _relayRealms = realms;
        _relayPasswords = passwords;
    }

    ICELocalAddress[] getLocalAddresses()
    {
        return _localAddresses == null ? ICELocalAddress.getAll() : _localAddresses;
    }

    /**
     * The local IP addresses to gather host candidates on; by default every adapter's.
     */
    public void setLocalAddresses(String[] value)
    {
        _localAddresses = new ICELocalAddress[value.length];
        for (int i = 0; i < value.length; i++)
        {
            _localAddresses[i] = new ICELocalAddress(value[i], 0);
        }
    }

    VirtualAdapter[] getVirtualAdapters()
    {
        return _virtualAdapters;
    }

    /**
     * Gathers on in-memory adapters of these addresses instead of this machine's sockets.
     */
    public void setVirtualAdapters(String[] ipAddresses)
    {
        _virtualAdapters = new VirtualAdapter[ipAddresses.length];
        for (int i = 0; i < ipAddresses.length; i++)
        {
            _virtualAdapters[i] = new VirtualAdapter(ipAddresses[i]);
        }
        setLocalAddresses(ipAddresses);
    }

    int getPortMin()
    {
        return _portMin;
    }

    int getPortMax()
    {
        return _portMax;
    }

    /**
     * The UDP ports host candidates take; by default any the system gives.
     */
    public void setPortRange(int min, int max)
    {
        _portMin = min;
        _portMax = max;
    }

    public synchronized Link getLink(String peerId)
    {
        return _links.get(peerId);
    }

    public synchronized Link[] getLinks()
    {
        return _links.values().toArray(new Link[0]);
    }

    /**
     * Links to a peer: raises the offer to signal, then gathers candidates.
     */
    public void link(String peerId, Object peerState)
    {
        Link link = new Link(this, peerId, peerState);
        synchronized (this)
        {
            _links.put(peerId, link);
        }
        Stream.raise(_onLinkOfferAnswer, new LinkOfferAnswerArgs(link, link.createOffer()));
        link.start();
    }

    /**
     * An offer links to its peer and raises the answer; an answer completes the link this
     * conference offered. Throws when an answer has no offered link, or nothing can be
     * negotiated (the link then goes down).
     */
    public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState)
    {
        Link link = getLink(peerId);
        if (!offerAnswer.getIsOffer())
        {
            if (link == null || link.getAgent() == null || link.getAgent().getRole() != ICEAgentRole.Controlling)
            {
                throw new IllegalStateException("No link was offered to peer " + peerId + ".");
            }
            link.receiveAnswer(offerAnswer);
            return;
        }
        if (link != null)
        {
            link.close();
        }
        link = new Link(this, peerId, peerState);
        synchronized (this)
        {
            _links.put(peerId, link);
        }
        OfferAnswer answer;
        try
        {
            answer = link.receiveOffer(offerAnswer);
        }
        catch (RuntimeException ex)
        {
            link.close();
            throw ex;
        }
        Stream.raise(_onLinkOfferAnswer, new LinkOfferAnswerArgs(link, answer));
        link.start();
    }

    /**
     * A peer's candidate for its link; dropped when there is none.
     */
    public void receiveCandidate(Candidate candidate, String peerId)
    {
        Link link = getLink(peerId);
        if (link != null)
        {
            link.receiveCandidate(candidate);
        }
    }

    public void unlink(String peerId)
    {
        Link link = getLink(peerId);
        if (link != null)
        {
            link.close();
        }
    }

    public void unlinkAll()
    {
        for (Link link : getLinks())
        {
            link.close();
        }
    }

    void raiseCandidate(LinkCandidateArgs args)
    {
        Stream.raise(_onLinkCandidate, args);
    }

    void raiseLinkUp(Link link)
    {
        Stream.raise(_onLinkUp, new BaseLinkArgs().with(link));
    }

    void raiseLinkDown(Link link)
    {
        synchronized (this)
        {
            _links.remove(link.getPeerId(), link);
        }
        Stream.raise(_onLinkDown, new BaseLinkArgs().with(link));
    }

    public void addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onLinkOfferAnswer = Delegate.combine(_onLinkOfferAnswer, value);
    }

    public void removeOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onLinkOfferAnswer = Delegate.remove(_onLinkOfferAnswer, value);
    }

    public void addOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onLinkCandidate = Delegate.combine(_onLinkCandidate, value);
    }

    public void removeOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onLinkCandidate = Delegate.remove(_onLinkCandidate, value);
    }

    public void addOnLinkUp(SingleAction<BaseLinkArgs> value)
    {
        _onLinkUp = Delegate.combine(_onLinkUp, value);
    }

    public void addOnLinkDown(SingleAction<BaseLinkArgs> value)
    {
        _onLinkDown = Delegate.combine(_onLinkDown, value);
    }
}
