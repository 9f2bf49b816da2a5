/*
 * Drives one peer connection of a conference, keyed to the conference's streams by index. The
 * offering side calls createOffer, which builds a controlling agent with every format, and later
 * calls receiveAnswer. The answering side calls receiveOffer, which negotiates first and builds a
 * controlled agent from the shared formats only. Remote candidates that arrive before the peer's
 * description are buffered in _pendingCandidates and flushed once the remote streams are
 * initialized. Agent callbacks turn local candidates into conference candidate events, Connected
 * into link-up and any other state into close. start needs the agent, so it must follow
 * createOffer or receiveOffer.
 */
package fm.icelink;

import fm.Delegate;
import fm.Dynamic;
import fm.Guid;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * A connection to one peer of a conference: it makes or answers the offer for the conference's
 * streams, trickles candidates, runs an ICE agent, tells the streams when the link is made, up
 * and down, and carries their RTP, RTCP and SCTP.
 */
public class Link extends Dynamic
{
    private final Conference _conference;
    private final String _peerId;
    private final Object _peerState;
    /**
     * Taken from the conference at construction. Its index is the stream index used in every
     * event, in _iceStreams and in _negotiatedStreams.
     */
    private final Stream[] _streams;
    /**
     * Volatile, so the array stored by negotiate is seen by readers on other threads.
     */
    private volatile Stream[] _negotiatedStreams;
    private ICEMediaStream[] _iceStreams;
    private ICEAgent _agent;
    /**
     * Non-null until addPendingCandidates swaps it to null. That null tells receiveCandidate the
     * peer's description has been applied, so candidates can go straight to the agent.
     */
    private ArrayList<Candidate> _pendingCandidates = new ArrayList<Candidate>();
    /**
     * Set once, under the link's lock, by the first close, so link-down is raised at most once.
     */
    private volatile boolean _down;
    private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
    private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
    private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTP;

    Link(Conference conference, String peerId, Object peerState)
    {
        _conference = conference;
        _peerId = peerId;
        _peerState = peerState;
        _streams = conference.getStreams();
        // Each stream hears link-init with its index before any agent exists.
        for (int i = 0; i < _streams.length; i++)
        {
            _streams[i].raiseLinkInit(new StreamLinkInitArgs(this, i));
        }
    }

    public Conference getConference()
    {
        return _conference;
    }

    public String getPeerId()
    {
        return _peerId;
    }

    public Object getPeerState()
    {
        return _peerState;
    }

    /**
     * The streams as negotiated with the peer, by index; null before the answer.
     */
    public Stream[] getNegotiatedStreams()
    {
        return _negotiatedStreams;
    }

    ICEAgent getAgent()
    {
        return _agent;
    }

    /**
     * The local streams with the conference's certificate and servers, on an agent of the role.
     */
    private void createAgent(ICEAgentRole role, StreamFormat[][] formats)
    {
        // One ICE media stream per local stream, at the same index. formats[i] holds all formats
        // when called from createOffer, or only the shared ones when called from receiveOffer.
        _iceStreams = new ICEMediaStream[_streams.length];
        for (int i = 0; i < _streams.length; i++)
        {
            Stream stream = _streams[i];
            ICEMediaFormat[] mediaFormats = new ICEMediaFormat[formats[i].length];
            for (int j = 0; j < mediaFormats.length; j++)
            {
                mediaFormats[j] = new ICEMediaFormat(formats[i][j].getPayloadType(), formats[i][j].getEncodingName(), formats[i][j].getClockRate(), formats[i][j].getEncodingParameters());
            }
            // The index i is passed so that callbacks can map traffic back to the conference
            // stream through stream.getIndex().
            _iceStreams[i] = new ICEMediaStream(_conference.getServerAddresses(), mediaFormats, stream.getType().toString().toLowerCase(), stream.getProtocol(), RtpMode.Extended, Direction.SendReceive,
                new EncryptionMode[] { EncryptionMode.Default }, EncryptionRole.Default, true, true, stream.getSctpProtocol(), stream.getSctpChannelCount(), stream.getSctpPort(), stream.getSctpMaxMessageSize(), i);
            _iceStreams[i]._maxQueuedPackets = stream.getMaxQueuedPackets();
            _iceStreams[i]._jitterBufferDelay = stream.getJitterBufferDelay();
        }
        final Link link = this;
        _agent = new ICEAgent(role, _iceStreams, Guid.newGuid().toString().substring(0, 8), Guid.newGuid().toString().replace("-", ""), _conference.getCertificate(), Guid.newGuid().toString())
        {
            @Override
            void onLocalCandidate(int streamIndex, String candidateLine)
            {
                // Each gathered local candidate becomes a conference candidate event, which the
                // application signals to the peer.
                _conference.raiseCandidate(new LinkCandidateArgs(link, new Candidate(streamIndex, candidateLine)));
            }

            @Override
            void onStateChange(ICEAgentState state)
            {
                link.onStateChange(state);
            }

            @Override
            void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream stream, ICEMediaFormat format)
            {
                StreamLinkReceiveRTPArgs args = new StreamLinkReceiveRTPArgs();
                args.with(link);
                // The stream and its negotiated counterpart are looked up by the ICE stream's
                // index, which createAgent set to the conference stream's index.
                args.setStream(_streams[stream.getIndex()]);
                args.setStreamIndex(stream.getIndex());
                args.setNegotiatedStream(_negotiatedStreams[stream.getIndex()]);
                args.setPacket(packet);
                Stream.raise(_onReceiveRTP, args);
            }

            @Override
            void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream stream)
            {
                StreamLinkReceiveRTCPArgs args = new StreamLinkReceiveRTCPArgs();
                args.with(link);
                args.setStream(_streams[stream.getIndex()]);
                args.setStreamIndex(stream.getIndex());
                args.setNegotiatedStream(_negotiatedStreams[stream.getIndex()]);
                args.setPackets(packets);
                Stream.raise(_onReceiveRTCP, args);
            }

            @Override
            void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream stream)
            {
                StreamLinkReceiveSCTPArgs args = new StreamLinkReceiveSCTPArgs();
                args.with(link);
                args.setStream(_streams[stream.getIndex()]);
                args.setStreamIndex(stream.getIndex());
                args.setNegotiatedStream(_negotiatedStreams[stream.getIndex()]);
                args.setChannelIndex(channelIndex);
                args.setMessage(message);
                Stream.raise(_onReceiveSCTP, args);
            }
        };
        _agent.setVirtualAdapters(_conference.getVirtualAdapters());
        for (ICEMediaStream iceStream : _iceStreams)
        {
            // Encryption is initialized on each stream after the agent exists and before describe
            // writes the description.
            iceStream.initializeEncryption(true, EncryptionRole.Default);
        }
    }

    private OfferAnswer describe(boolean isOffer)
    {
        // The SDP lists the local ICE streams' media descriptions in stream index order; isOffer
        // only marks the result.
        SDPMessage message = new SDPMessage();
        for (SDPMediaDescription description : ICEMediaStream.toSDPMediaDescriptions(_iceStreams))
        {
            message.addMediaDescription(description);
        }
        return new OfferAnswer(message.toString(), isOffer);
    }

    /**
     * The offer for all the conference's streams and formats; the agent controls.
     */
    OfferAnswer createOffer()
    {
        StreamFormat[][] formats = new StreamFormat[_streams.length][];
        for (int i = 0; i < formats.length; i++)
        {
            formats[i] = _streams[i].getFormats();
        }
        createAgent(ICEAgentRole.Controlling, formats);
        return describe(true);
    }

    /**
     * The peer's streams from its description, each paired with the local stream of its index,
     * and the formats both have (with the peer's payload types); throws when a stream is missing
     * or an RTP stream has no format in common.
     */
    private ICEMediaStream[] negotiate(OfferAnswer offerAnswer, StreamFormat[][] formats)
    {
        SDPMessage message = SDPMessage.parse(offerAnswer.getSdpMessage());
        ICEMediaStream[] remoteStreams = ICEMediaStream.fromSDPMediaDescriptions(message.getMediaDescriptions(), message, _conference.getServerAddresses());
        // Streams are matched by position, so both sides must describe the same number of streams
        // in the same order.
        if (remoteStreams.length != _streams.length)
        {
            throw new IllegalStateException("The peer described " + remoteStreams.length + " streams, not " + _streams.length + ".");
        }
        Stream[] negotiated = new Stream[_streams.length];
        for (int i = 0; i < _streams.length; i++)
        {
            ArrayList<StreamFormat> shared = new ArrayList<StreamFormat>();
            // Remote formats form the outer loop, so the shared list follows the peer's order and
            // keeps the peer's payload types. For example, if the peer has 96 VP8 and 0 PCMU and
            // the local stream has PCMU 0 and VP8 100, the shared list is VP8 with 96 followed by
            // PCMU with 0.
            for (ICEMediaFormat remote : remoteStreams[i].getMediaFormats())
            {
                for (StreamFormat local : _streams[i].getFormats())
                {
                    StreamFormat format = new StreamFormat(remote.getRtpPayloadType(), remote.getEncodingName(), remote.getClockRate(), remote.getEncodingParameters());
                    if (local.isEquivalent(format))
                    {
                        shared.add(format);
                        // The break adds each remote format at most once, even if several local
                        // formats match it.
                        break;
                    }
                }
            }
            // Non-RTP streams may end with no shared format; RTP streams may not.
            if (shared.isEmpty() && _streams[i].getProtocol() == StreamProtocol.Rtp)
            {
                throw new IllegalStateException("No " + _streams[i].getType() + " format in common with peer " + _peerId + ".");
            }
            // Written back into the caller's array, so receiveOffer builds its agent with only the
            // shared formats; receiveAnswer passes an array it discards.
            formats[i] = shared.toArray(new StreamFormat[0]);
            negotiated[i] = new Stream(_streams[i].getType(), _streams[i].getProtocol(), formats[i]);
        }
        // Stored only after every stream has passed, so a throw leaves the previous value in
        // place.
        _negotiatedStreams = negotiated;
        return remoteStreams;
    }

    /**
     * The answer to the peer's offer; the agent is controlled.
     */
    OfferAnswer receiveOffer(OfferAnswer offer)
    {
        StreamFormat[][] formats = new StreamFormat[_streams.length][];
        // Negotiation comes before agent creation because the controlled agent's streams are built
        // from the shared formats.
        ICEMediaStream[] remoteStreams = negotiate(offer, formats);
        createAgent(ICEAgentRole.Controlled, formats);
        for (int i = 0; i < _iceStreams.length; i++)
        {
            // Each local ICE stream is given the peer's stream of the same index.
            _iceStreams[i].initialize(remoteStreams[i]);
        }
        OfferAnswer answer = describe(false);
        // Flushed only after the remote streams are initialized, so buffered candidates reach an
        // agent that knows the peer's streams.
        addPendingCandidates();
        return answer;
    }

    void receiveAnswer(OfferAnswer answer)
    {
        // The offering side's agent already exists with every format. Here negotiation only
        // records the negotiated streams and rejects an unusable answer.
        ICEMediaStream[] remoteStreams = negotiate(answer, new StreamFormat[_streams.length][]);
        for (int i = 0; i < _iceStreams.length; i++)
        {
            _iceStreams[i].initialize(remoteStreams[i]);
        }
        addPendingCandidates();
    }

    /**
     * A peer's candidate; kept until its description has come.
     */
    void receiveCandidate(Candidate candidate)
    {
        // The check and the add share the lock with the swap in addPendingCandidates. A candidate
        // is therefore either buffered before the swap or passed to the agent after it, never
        // dropped.
        synchronized (this)
        {
            if (_pendingCandidates != null)
            {
                _pendingCandidates.add(candidate);
                return;
            }
        }
        _agent.addRemoteCandidate(candidate.getSdpMediaIndex(), candidate.getSdpCandidateAttribute());
    }

    private void addPendingCandidates()
    {
        ArrayList<Candidate> pending;
        synchronized (this)
        {
            // The list is taken and the field is nulled under the lock, so calls from here on skip
            // buffering.
            pending = _pendingCandidates;
            _pendingCandidates = null;
        }
        for (Candidate candidate : pending)
        {
            // Goes back through receiveCandidate, which now reaches the agent directly because the
            // field is null.
            receiveCandidate(candidate);
        }
    }

    void start()
    {
        Conference c = _conference;
        // Uses the conference's local addresses, port range and relay credentials.
        _agent.start(c.getLocalAddresses(), c.getPortMin(), c.getPortMax(), c.getRelayUsernames(), c.getRelayRealms(), c.getRelayPasswords());
    }

    private void onStateChange(ICEAgentState state)
    {
        if (state == ICEAgentState.Connected)
        {
            for (int i = 0; i < _streams.length; i++)
            {
                // Each stream gets link-up with its negotiated form, and then the conference is
                // told.
                _streams[i].raiseLinkUp(new StreamLinkUpArgs(this, i, _negotiatedStreams[i]));
            }
            _conference.raiseLinkUp(this);
        }
        else
        {
            // Any state other than Connected closes the link.
            close();
        }
    }

    /**
     * Ends the link (the peer is told with an RTCP BYE): the streams and the conference hear it
     * go down, once.
     */
    public void close()
    {
        synchronized (this)
        {
            // Only the first caller gets past this check. Later calls return without raising
            // link-down again.
            if (_down)
            {
                return;
            }
            _down = true;
        }
        // The agent is null when close runs before createOffer or receiveOffer.
        if (_agent != null)
        {
            _agent.close();
        }
        for (int i = 0; i < _streams.length; i++)
        {
            _streams[i].raiseLinkDown(new StreamLinkDownArgs(this, i));
        }
        _conference.raiseLinkDown(this);
    }

    private int indexOf(Stream stream)
    {
        for (int i = 0; i < _streams.length; i++)
        {
            // Accepts either the conference's stream or its negotiated copy, matched by reference;
            // the copy is accepted only after negotiation.
            if (_streams[i] == stream || (_negotiatedStreams != null && _negotiatedStreams[i] == stream))
            {
                return i;
            }
        }
        // Thrown for a stream of another link or conference, so each send method fails the same
        // way.
        throw new IllegalArgumentException("The stream is not on this link.");
    }

    /**
     * Sends with the format's payload type; the bytes of payload sent, or -1 before the link is up.
     */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet)
    {
        if (format != null)
        {
            // The packet's payload type is overwritten with the format's, which after negotiation
            // is the peer's number. A null format leaves the packet unchanged.
            packet.setPayloadType((byte)format.getPayloadType());
        }
        return _iceStreams[indexOf(stream)].sendRTP(packet);
    }

    public int sendRTCP(Stream stream, RTCPPacket[] packets)
    {
        return _iceStreams[indexOf(stream)].sendRTCP(packets);
    }

    public void sendSCTP(SendSCTPArgs args)
    {
        _iceStreams[indexOf(args.getStream())].sendSCTP(args);
    }

    public void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
    }

    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
    }

    public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
    }

    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
    }

    public void addOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
    {
        _onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
    }

    public void removeOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
    {
        _onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
    }
}
