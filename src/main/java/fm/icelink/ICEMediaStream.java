package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.Dynamic;
import fm.Guid;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Objects;

/** Represents an ICE media stream. */
class ICEMediaStream extends Dynamic
{
    /** Size of the underlying socket's receive buffer queue. */
    int _maxQueuedPackets = -1;

    /** Time to insert artificial delay into jitter buffer. */
    int _jitterBufferDelay = 0;

    /** Minimum port. */
    int _portMin = -1;

    /** Maximum port. */
    int _portMax = -1;

    /** Dynamic property key for server allocate args. */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";

    /** Dynamic property key for server bind args. */
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";

    /** Authentication username for TURN allocation attempts. */
    private String _turnUsernames[];

    /** Authentication realm for TURN allocation attempts. */
    private String _turnRealms[];

    /** Authentication password for TURN allocation attempts. */
    private String _turnPasswords[];

    /** The ICE agent. */
    private ICEAgent _agent;
    /** The encryption modes. */
    private ArrayList __encryptionModes = new ArrayList();
    /** The crypto attributes. */
    private ArrayList __cryptoAttributes = new ArrayList();
    /** The media formats. */
    private ArrayList __mediaFormats = new ArrayList();
    /** The components. */
    private ICEComponent[] _components;
    /** Indexes stream within the SDP offer/answer. */
    private int _index;
    /** The next sent sequence number value. */
    private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;
    /** The sent packet count. */
    private long _sentPacketCount = 0;
    /** The sent octet count. */
    private long _sentOctetCount = 0;
    /** The first RTP timestamp sent. */
    private long _firstSendRTPTimestamp = -1;
    /** The time the first packet was sent. */
    private long _firstSendTicks = -1;
    /** The number of RTP cycles per tick sent. */
    private double _sendRTPCyclesPerTick = -1;
    /** The last time a report was sent. */
    private long _lastReportSent = -1;
    /** The report lock. */
    private Object _lastReportLock = new Object();
    /** Interval in ticks to send reports. */
    private int _reportIntervalInTicks = 50000000;
    /** CNAME used in RTCP messages. */
    private String _cname;
    /** The remote SSRC received. */
    private long _remoteSynchronizationSource = -1;
    /** The minimum packet index. */
    private long _minReceivedPacketIndex = -1;
    /** The maximum packet index. */
    private long _maxReceivedPacketIndex = -1;
    /** The received packet count. */
    private long _receivedPacketCount = 0;
    /** The last received packet count for calculating fractional lost. */
    private long _lastReceivedPacketCount = 0;
    /** The last expected packet count for calculating fractional lost. */
    private long _lastExpectedPacketCount = 0;
    /** The last receive transit. */
    private long _lastReceiveTransit = 0;
    /** The receive jitter. */
    private double _receiveJitter = 0;
    /** The last sender report timestamp. */
    private long _lastSenderReportTimestamp = 0;
    /** The last sender report time. */
    private long _lastSenderReportTicks = 0;
    /** The first RTP timestamp received. */
    private long _firstReceiveRTPTimestamp = -1;
    /** The time the first packet was received. */
    private long _firstReceiveTicks = -1;
    /** The number of RTP cycles per tick received. */
    private double _receiveRTPCyclesPerTick = -1;
    /** The RTP receive lock. */
    private Object _receiveRTPLock = new Object();
    /** The RTCP receive lock. */
    private Object _receiveRTCPLock = new Object();
    /** The remote highest sequence number received. */
    private long _receivedHighestSequenceNumber = -1;
    /** The remote rollover counter received. */
    private long _receivedROC = 0;
    /** Whether the stream is completed. */
    private boolean __completed;
    /** The count of components remaining during close. */
    private int _closeRemaining = 0;
    /** The close lock. */
    private Object _closeLock = new Object();
    /** The direction of the stream. */
    private Direction _direction;
    /** The addresses of ICE servers. */
    private TransportAddress _serverAddresses[];
    /** The protocol. */
    private StreamProtocol _protocol;
    /** The RTP mode. */
    private RtpMode _rtpMode;
    /** The SDP media type. */
    private String _sdpMediaType;
    /** The offer DTLS flag. */
    private boolean __offerDtls = false;
    /** The use DTLS flag. */
    private boolean __useDtls = false;
    /** The DTLS certificate. */
    private Certificate _dtlsCertificate;
    /** The DTLS local fingerprint algorithm. */
    private String __dtlsLocalFingerprintAlgorithm = null;
    /** The DTLS local fingerprint. */
    private String __dtlsLocalFingerprint = null;
    /** The DTLS remote fingerprint algorithm. */
    private String __dtlsRemoteFingerprintAlgorithm = null;
    /** The DTLS remote fingerprint. */
    private String __dtlsRemoteFingerprint = null;
    /** The encryption role. */
    private EncryptionRole __encryptionRole;
    /** Whether the stream should be disabled when generating SDP. */
    private boolean _disabled;
    /** Whether RTP packets and RTCP packets are multiplexed on the same port. */
    private boolean __multiplexRtpRtcp;

    private String _username, _password, _peerUsername, _peerPassword;

    private String __sctpProtocol;
    private int __sctpChannelCount;
    private int __sctpPort;
    private long __sctpMaxMessageSize;

    /**
     * Add a final DTLS encryption mode.
     * @param encryptionMode The encryption mode.
     */
    void addDtlsFinalEncryptionMode(EncryptionMode encryptionMode)
    {
        __encryptionModes.add(encryptionMode);
    }

    /**
     * Adds a media format to the stream.
     * @param mediaFormat The media format.
     */
    public void addMediaFormat(ICEMediaFormat mediaFormat)
    {
        __mediaFormats.add(mediaFormat);
    }

    /**
     * Assigns local preferences to host candidates.
     * @param candidates The host candidates generated from a single local address.
     */
    private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate candidates[])
    {
        // Calculate priority ratio.
        long speeds[] = new long[candidates.length];
        // -1 marks "no speed seen yet". With an empty array both stay -1, and nothing is assigned.
        long minSpeed = -1;
        long maxSpeed = -1;

        for (int i = 0; i < candidates.length; i++)
        {
            long speed = candidates[i].getAdapterSpeed();
            speeds[i] = speed;
            if (minSpeed == -1 || speed < minSpeed)
                minSpeed = speed;
            if (maxSpeed == -1 || speed > maxSpeed)
                maxSpeed = speed;
        }

        long range = maxSpeed - minSpeed;
        double multiplier = 0;
        if (range > 0)
        {
            // Adapter speeds are scaled linearly onto 0..65535. Example: speeds 100, 550 and 1000
            // give range 900 and a multiplier of about 72.82, so 550 maps to (int)(450 * 72.82) =
            // 32767 and 1000 maps to 65535.
            multiplier = 65535.0 / (double)range;
        }

        // Assign local preferences.
        {
            TLSDictionary localPreferenceHash = new TLSDictionary();

            for (ICEUdpHostCandidate candidate : candidates)
            {
                long diff = candidate.getAdapterSpeed() - minSpeed;
                // A zero multiplier means all speeds are equal, or there is only one candidate.
                // Every candidate then starts at 65535 and is separated only by the collision
                // loop.
                if (multiplier == 0)
                    candidate.setLocalPreference(65535);
                else
                    candidate.setLocalPreference((int)(diff * multiplier));

                boolean subtract = true;

                // Local preferences must be unique. A collision steps the value down by one until
                // a free value is found. Once the value reaches 0, stepping turns upward instead,
                // so values never go negative. Example: two candidates both scaled to 65535 become
                // 65535 and 65534.
                while (localPreferenceHash.containsKey(IntegerExtensions.toString(candidate.getLocalPreference())))
                {
                    if (candidate.getLocalPreference() == 0)
                        subtract = false;

                    if (subtract)
                        candidate.setLocalPreference(candidate.getLocalPreference() - 1);
                    else
                        candidate.setLocalPreference(candidate.getLocalPreference() + 1);
                }

                localPreferenceHash.set(IntegerExtensions.toString(candidate.getLocalPreference()), new Object());
            }
        }
    }

    /**
     * Closes the stream.
     * @param reason The reason for closing the stream.
     * @param onClosed The on-closed delegate, called when the stream has been closed.
     */
    public void close(String reason, final CallbackState onClosed)
    {
        // Send goodbye message.
        sendBye(reason);
        // The counter is set before any component close starts, because a close callback may run
        // before the loop finishes. The last callback to arrive triggers onClosed.
        _closeRemaining = ArrayExtensions.getLength(getComponents());

        // Close each component.
        for (ICEComponent component : getComponents())
        {
            component.close(reason, new CallbackState(new SingleAction<Object>()
            {
                public void invoke(Object state)
                {
                    closeComplete(state);
                }
            }, onClosed));
        }
    }

    /**
     * Called when a stream's component has closed.
     * @param onClosed The on-closed delegate, called when the stream has been closed.
     */
    final void closeComplete(Object onClosed)
    {
        // The decrement and the check share the lock, so exactly one callback sees the count reach
        // zero. onClosed runs outside the lock.
        synchronized (_closeLock)
        {
            _closeRemaining--;

            if (_closeRemaining > 0)
                return;
        }

        // onClosed arrives as the CallbackState passed through each component close. It may be
        // null, and then nothing runs.
        if (onClosed != null)
            ((CallbackState)onClosed).execute();
    }

    /**
     * Creates a UDP socket of the appropriate type.
     * @param isIPv6 Whether the socket is IPv6.
     * @param ipAddress The IP address.
     * @param port The port.
     * @param udpSocket The socket to create (if relevant).
     * @param virtualUdpSocket The virtual UDP socket to created (if relevant).
     * @param inUse Whether the port is in use.
     */
    private void createSocket(boolean isIPv6, String ipAddress, int port, Holder udpSocket, Holder virtualUdpSocket, BooleanHolder inUse)
    {
        // Create the socket.
        if (getAgent().getVirtualAdapters() != null)
        {
            // With virtual adapters, the real socket holder is always cleared. The IP address must
            // match a virtual adapter exactly, or an exception is thrown.
            udpSocket.setValue(null);

            VirtualAdapter virtualAdapter = null;
            for (VirtualAdapter adapter : getAgent().getVirtualAdapters())
            {
                String adapterIPAddress = adapter.getIPAddress();
                if (Objects.equals(adapterIPAddress, ipAddress))
                {
                    virtualAdapter = adapter;
                    break;
                }
            }
            if (virtualAdapter == null)
                throw sneakyThrow(new Exception("Could not find matching virtual adapter."));
            // Virtual sockets are never reported as in use.
            inUse.setValue(false);
            virtualUdpSocket.setValue(new VirtualUdpSocket(virtualAdapter));
            ((VirtualUdpSocket)virtualUdpSocket.getValue()).bind(ipAddress, port);
        }
        else
        {
            virtualUdpSocket.setValue(null);

            udpSocket.setValue(new UdpSocket(isIPv6));
            ((UdpSocket)udpSocket.getValue()).setMaxQueuedPackets(_maxQueuedPackets);

            try
            {
                ((UdpSocket)udpSocket.getValue()).bind(ipAddress, port, inUse);
            }
            catch (Exception ex)
            {
                // Any bind failure is treated as "port in use", so the caller retries with another
                // port instead of failing.
                inUse.setValue(true);
            }
        }
    }

    /**
     * Discovers candidates by initiating a discovery process using one or more local addresses.
     * @param localAddresses The local addresses.
     * @param turnUsernames The TURN usernames.
     * @param turnRealms The TURN realms.
     * @param turnPasswords The TURN passwords.
     */
    public void discoverCandidates(ICELocalAddress localAddresses[], final String turnUsernames[], final String turnRealms[], final String turnPasswords[])
    {
        // TURN credentials are kept per stream because serverAllocateNext picks them by server
        // index when falling back to later servers.
        _turnUsernames = turnUsernames;
        _turnRealms = turnRealms;
        _turnPasswords = turnPasswords;

        // Create all host candidates.
        ArrayList<ICEUdpHostCandidate> hostCandidates = new ArrayList<ICEUdpHostCandidate>();
        for (final ICELocalAddress localAddress : localAddresses)
        {
            // A local address that fails is logged and skipped, so gathering continues with the
            // remaining addresses.
            try
            {
                ArrayListExtensions.addRange(
                    hostCandidates,
                    gatherHostCandidates(localAddress));
            }
            catch (Exception ex)
            {
                Log.warn(
                    StringExtensions.format(
                        "Could not gather host candidates from {0}.",
                        localAddress.toString()),
                    ex);
            }
        }

        // Assign local preferences.
        assignLocalPreferencesToHostCandidates(
            hostCandidates.toArray(new ICEUdpHostCandidate[0]));

        // Add the host candidates in one batch.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            // Every host candidate is added to its component before any candidate is raised, so
            // listeners see complete components.
            hostCandidate.getComponent().addCandidate(
                hostCandidate,
                getAgent().getRole());
        }

        // Now that host candidates are assigned,
        // dispatch them.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            raiseLocalCandidate(hostCandidate);
        }

        // Start listening on all hosts.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            // Listening starts only after candidates are registered and raised. Responses to the
            // bind and allocate requests arrive through this broker.
            hostCandidate.getMessageBroker().startListening();

            // Only the first server address is contacted up front. Later addresses are used only
            // as fallbacks after failures.
            if (ArrayExtensions.getLength(getServerAddresses()) > 0)
            {
                ICEServerBindArgs iceServerBindArgs = new ICEServerBindArgs(getServerAddresses()[0], hostCandidate);
                iceServerBindArgs.setOnSuccess(new SingleAction<ICEServerBindSuccessArgs>()
                {
                    public void invoke(ICEServerBindSuccessArgs args)
                    {
                        discoverCandidatesServerBindSuccess(args);
                    }
                });
                serverBind(iceServerBindArgs);

                // When server addresses exist, the TURN username, realm and password arrays must
                // each have at least one element. Index 0 pairs with the first server.
                ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(getServerAddresses()[0], hostCandidate, _turnUsernames[0], _turnRealms[0], _turnPasswords[0]);
                serverAllocateArgs.setOnSuccess(new SingleAction<ICEServerAllocateSuccessArgs>()
                {
                    public void invoke(ICEServerAllocateSuccessArgs args)
                    {
                        discoverCandidatesServerAllocateSuccess(args);
                    }
                });
                serverAllocate(serverAllocateArgs);
            }
        }
    }

    /**
     * Called when discover server allocate succeeds.
     * @param args The event arguments.
     */
    final void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs args)
    {
        // Add server reflexive and relayed candidates.
        if (!isRedundant(args.getServerReflexiveCandidate(), args.getHostCandidate().getComponent()))
        {
            // Binding and allocation can both report the same reflexive address. The redundancy
            // check keeps whichever arrives second from being added or raised again.
            args.getHostCandidate().getComponent().addCandidate(
                args.getServerReflexiveCandidate(),
                getAgent().getRole());

            raiseLocalCandidate(args.getServerReflexiveCandidate());
        }

        // The relayed candidate is checked separately, so it is still added when the reflexive one
        // is redundant.
        if (!isRedundant(args.getRelayedCandidate(), args.getHostCandidate().getComponent()))
        {
            args.getHostCandidate().getComponent().addCandidate(
                args.getRelayedCandidate(),
                getAgent().getRole());

            raiseLocalCandidate(args.getRelayedCandidate());
        }
    }

    /**
     * Called when discover server bind succeeds.
     * @param args The event arguments.
     */
    final void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs args)
    {
        if (!isRedundant(args.getServerReflexiveCandidate(), args.getHostCandidate().getComponent()))
        {
            args.getHostCandidate().getComponent().addCandidate(
                args.getServerReflexiveCandidate(),
                getAgent().getRole());

            raiseLocalCandidate(args.getServerReflexiveCandidate());
        }
    }

    /**
     * Initializes an ICE media stream from an SDP media description.
     * @param mediaDescription The media description.
     * @param offer The SDP offer/answer.
     * @param serverAddresses The array of ICE server addresses used when performing STUN/TURN.
     * @param unifiedIndex The index of the stream within the SDP offer/answer.
     * @return The new ICE media stream.
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage offer, TransportAddress serverAddresses[], int unifiedIndex)
    {
        // Get session-level attributes.
        ArrayList<SDPRtpMapAttribute> rtpMapAttributes = new ArrayList<SDPRtpMapAttribute>();
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;
        SDPSetupAttribute setupAttribute = null;
        SDPRtcpMuxAttribute rtcpMuxAttribute = null;
        SDPSctpPortAttribute sctpPortAttribute = null;
        SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;

        Direction direction = Direction.SendReceive;

        // Session-level attributes are read first. Media-level values then override them for
        // single-valued attributes and direction, while crypto attributes from both levels
        // accumulate.
        for (SDPAttribute sessionAttribute : offer.getSessionAttributes())
        {
            if (sessionAttribute instanceof SDPCryptoAttribute)
                cryptoAttributes.add((SDPCryptoAttribute)sessionAttribute);
            else if (sessionAttribute instanceof SDPFingerprintAttribute)
                fingerprintAttribute = (SDPFingerprintAttribute)sessionAttribute;
            else if (sessionAttribute instanceof SDPIceUfragAttribute)
                iceUfragAttribute = (SDPIceUfragAttribute)sessionAttribute;
            else if (sessionAttribute instanceof SDPIcePasswordAttribute)
                icePasswordAttribute = (SDPIcePasswordAttribute)sessionAttribute;
            else if (sessionAttribute instanceof SDPSetupAttribute)
                setupAttribute = (SDPSetupAttribute)sessionAttribute;
            else if (sessionAttribute instanceof SDPSendReceiveAttribute)
                direction = Direction.SendReceive;
            else if (sessionAttribute instanceof SDPSendOnlyAttribute)
                direction = Direction.SendOnly;
            else if (sessionAttribute instanceof SDPReceiveOnlyAttribute)
                direction = Direction.ReceiveOnly;
            else if (sessionAttribute instanceof SDPInactiveAttribute)
                direction = Direction.Inactive;
        }

        // Get media-level attributes.
        for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
        {
            // rtcp-mux and SCTP attributes are honoured only at media level.
            if (mediaAttribute instanceof SDPRtpMapAttribute)
                rtpMapAttributes.add((SDPRtpMapAttribute)mediaAttribute);
            else if (mediaAttribute instanceof SDPCryptoAttribute)
                cryptoAttributes.add((SDPCryptoAttribute)mediaAttribute);
            else if (mediaAttribute instanceof SDPFingerprintAttribute)
                fingerprintAttribute = (SDPFingerprintAttribute)mediaAttribute;
            else if (mediaAttribute instanceof SDPIceUfragAttribute)
                iceUfragAttribute = (SDPIceUfragAttribute)mediaAttribute;
            else if (mediaAttribute instanceof SDPIcePasswordAttribute)
                icePasswordAttribute = (SDPIcePasswordAttribute)mediaAttribute;
            else if (mediaAttribute instanceof SDPSetupAttribute)
                setupAttribute = (SDPSetupAttribute)mediaAttribute;
            else if (mediaAttribute instanceof SDPRtcpMuxAttribute)
                rtcpMuxAttribute = (SDPRtcpMuxAttribute)mediaAttribute;
            else if (mediaAttribute instanceof SDPSendReceiveAttribute)
                direction = Direction.SendReceive;
            else if (mediaAttribute instanceof SDPSendOnlyAttribute)
                direction = Direction.SendOnly;
            else if (mediaAttribute instanceof SDPReceiveOnlyAttribute)
                direction = Direction.ReceiveOnly;
            else if (mediaAttribute instanceof SDPInactiveAttribute)
                direction = Direction.Inactive;
            else if (mediaAttribute instanceof SDPSctpPortAttribute)
                sctpPortAttribute = (SDPSctpPortAttribute)mediaAttribute;
            else if (mediaAttribute instanceof SDPSctpMaxMessageSizeAttribute)
                sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)mediaAttribute;
        }

        // Create new ICE media streams.
        String sctpProtocol = "icelink";
        // Any transport protocol containing "SCTP" makes an SCTP stream. Everything else is RTP.
        StreamProtocol protocol;
        ICEMediaFormat mediaFormats[];

        // Get stream protocol.
        if (StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0)
            protocol = StreamProtocol.Sctp;
        else
            protocol = StreamProtocol.Rtp;

        // Get media format info.
        if (protocol == StreamProtocol.Sctp)
        {
            // Get/store the metadata.
            sctpProtocol = mediaDescription.getMedia().getFormatDescription();
            // SCTP streams carry no RTP media formats. The format field becomes the SCTP protocol
            // name instead.
            mediaFormats = new ICEMediaFormat[0];
        }
        else
        {
            mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpMapAttributes)];
            for (int i = 0; i < ArrayListExtensions.getCount(rtpMapAttributes); i++)
            {
                SDPRtpMapAttribute rtpMapAttribute = ArrayListExtensions.getItem(rtpMapAttributes).get(i);
                mediaFormats[i] = new ICEMediaFormat(rtpMapAttribute.getPayloadType(), rtpMapAttribute.getEncodingName(), rtpMapAttribute.getClockRate(), rtpMapAttribute.getEncodingParameters());
            }
        }

        // Get encryption modes.
        ArrayList encryptionModes = new ArrayList();
        boolean offerDtls;

        // Get whether we're offering DTLS.
        if (fingerprintAttribute != null)
            offerDtls = true;
        else
            offerDtls = false;

        // Get the encryption modes.
        for (SDPCryptoAttribute cryptoAttr : cryptoAttributes)
        {
            // Only these four suites produce encryption modes. Unrecognized suites are dropped
            // here but remain in the stored crypto attributes.
            if (Objects.equals(cryptoAttr.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()))
                encryptionModes.add(EncryptionMode.Default);
            else if (Objects.equals(cryptoAttr.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()))
                encryptionModes.add(EncryptionMode.Aes128Weak);
            else if (Objects.equals(cryptoAttr.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()))
                encryptionModes.add(EncryptionMode.NullStrong);
            else if (Objects.equals(cryptoAttr.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
                encryptionModes.add(EncryptionMode.NullWeak);
        }

        // Null encryption is assumed only when there is no recognized crypto suite and no
        // fingerprint.
        if (ArrayListExtensions.getCount(encryptionModes) == 0 && !offerDtls)
            encryptionModes.add(EncryptionMode.Null);

        // Get encryption role.
        EncryptionRole encryptionRole = EncryptionRole.Default;
        // Only explicit active or passive set a role. actpass, other values or a missing setup
        // attribute leave Default.
        if (setupAttribute != null)
        {
            if (Objects.equals(setupAttribute.getSetup(), SDPSetup.getActive()))
                encryptionRole = EncryptionRole.Active;
            else if (Objects.equals(setupAttribute.getSetup(), SDPSetup.getPassive()))
                encryptionRole = EncryptionRole.Passive;
        }

        // The channel count is fixed at 65536, and the SCTP port and max message size default to
        // 5000 and 65536 when the attributes are absent.
        RtpMode rtpMode = RtpMode.Extended;
        boolean multiplexRtpRtcp = false;
        int sctpChannelCount = 65536;
        int sctpPort = 5000;
        long sctpMaxMessageSize = 65536;

        if (protocol == StreamProtocol.Sctp)
        {
            if (sctpPortAttribute != null)
                sctpPort = sctpPortAttribute.getPort();
            if (sctpMaxMessageSizeAttribute != null)
            {
                sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
                multiplexRtpRtcp = false;
            }
        }
        else
        {
            // For RTP, rtcp-mux presence decides whether one or two components are created.
            multiplexRtpRtcp = rtcpMuxAttribute != null;
            rtpMode = SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
        }

        // Create the media stream object.
        ICEMediaStream result = new ICEMediaStream(
            serverAddresses,
            mediaFormats,
            mediaDescription.getMedia().getMediaType(),
            protocol,
            rtpMode,
            direction,
            (EncryptionMode[])encryptionModes.toArray(new EncryptionMode[0]),
            encryptionRole,
            offerDtls,
            multiplexRtpRtcp,
            sctpProtocol,
            sctpChannelCount,
            sctpPort,
            sctpMaxMessageSize,
            unifiedIndex);

        // Set the crypto info.
        result.setCryptoAttributes(cryptoAttributes);
        // The parsed fingerprint is stored in the local fingerprint fields, which
        // getFingerprintAttribute then reads. The stream is then marked disabled for port 0, or
        // for an SCTP description without an sctp-port attribute.
        if (fingerprintAttribute != null)
            result.setFingerprintAttribute(fingerprintAttribute);

        // Check if disabled.
        if (mediaDescription.getMedia().getTransportPort() == 0 || (protocol == StreamProtocol.Sctp && sctpPortAttribute == null))
            result.setDisabled(true);

        // Set the initial username/password if available.
        if (iceUfragAttribute != null)
            result.setUsername(iceUfragAttribute.getUfrag());
        if (icePasswordAttribute != null)
            result.setPassword(icePasswordAttribute.getPassword());

        return result;
    }

    /**
     * Initializes ICE media streams from SDP media descriptions.
     * @param mediaDescriptions The media descriptions.
     * @param offer The SDP offer/answer.
     * @param serverAddresses The array of ICE server addresses used when performing STUN/TURN.
     * @return The new ICE media streams.
     */
    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription mediaDescriptions[], SDPMessage offer, TransportAddress serverAddresses[])
    {
        ArrayList streams = new ArrayList();
        // The unified index is the description's position in the input array.
        int unifiedIndex = 0;

        for (SDPMediaDescription mediaDescription : mediaDescriptions)
        {
            streams.add(fromSDPMediaDescription(mediaDescription, offer, serverAddresses, unifiedIndex));
            unifiedIndex++;
        }

        return (ICEMediaStream[])streams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Gather host candidates from a local address.
     * @param localAddress The local address.
     */
    private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress)
    {
        ArrayList hostCandidates = new ArrayList();

        // Loop until a pair of ports is available.
        boolean keepTrying = true;
        ArrayList triedPorts = new ArrayList();
        AddressType addressType = LocalNetwork.getAddressType(localAddress.getIPAddress());
        boolean isIPv6 = addressType == AddressType.IPv6;
        // The port drawn is half of the range bound, doubled, so the RTP port is always even and
        // port + 1 can be taken for RTCP. Example: a draw of 5003 yields RTP port 10006 and RTCP
        // port 10007.
        while (keepTrying)
        {
            // Randomize port.
            int port = LockedRandomizer.next(_portMin / 2, (_portMax / 2) + 1) * 2;
            // Ports are tracked as strings. Only ports whose RTP bind reported in-use are recorded
            // here.
            if (!triedPorts.contains(IntegerExtensions.toString(port)))
            {
                // Create rtp socket.
                Holder rtpUdpSocketHolder = new Holder(null);
                Holder rtpVirtualUdpSocketHolder = new Holder(null);
                BooleanHolder rtpInUseHolder = new BooleanHolder(keepTrying);
                createSocket(isIPv6, localAddress.getIPAddress(), port, rtpUdpSocketHolder, rtpVirtualUdpSocketHolder, rtpInUseHolder);
                UdpSocket rtpUdpSocket = (UdpSocket)rtpUdpSocketHolder.getValue();
                VirtualUdpSocket rtpVirtualUdpSocket = (VirtualUdpSocket)rtpVirtualUdpSocketHolder.getValue();
                keepTrying = rtpInUseHolder.getValue();
                if (keepTrying)
                {
                    triedPorts.add(IntegerExtensions.toString(port));
                }
                else
                {
                    // Create rtcp socket, if relevant.
                    StreamProtocol protocol = getProtocol();
                    // Multiplexed and SCTP streams need one socket, bound to the single component.
                    // Otherwise the RTP socket goes to component 1 and the RTCP socket to
                    // component 2.
                    if (getMultiplexRtpRtcp() || protocol == StreamProtocol.Sctp)
                    {
                        hostCandidates.add(new ICEUdpHostCandidate(
                            rtpUdpSocket, rtpVirtualUdpSocket, this, getComponents()[0], localAddress.getAdapterSpeed()));
                    }
                    else
                    {
                        Holder rtcpUdpSocketHolder = new Holder(null);
                        Holder rtcpVirtualUdpSocketHolder = new Holder(null);
                        BooleanHolder rtcpInUseHolder = new BooleanHolder(keepTrying);
                        // The RTCP socket must sit exactly one port above RTP. If it is in use,
                        // the RTP socket is closed and the loop draws a new pair.
                        createSocket(isIPv6, localAddress.getIPAddress(), port + 1, rtcpUdpSocketHolder, rtcpVirtualUdpSocketHolder, rtcpInUseHolder);
                        UdpSocket rtcpUdpSocket = (UdpSocket)rtcpUdpSocketHolder.getValue();
                        VirtualUdpSocket rtcpVirtualUdpSocket = (VirtualUdpSocket)rtcpVirtualUdpSocketHolder.getValue();
                        keepTrying = rtcpInUseHolder.getValue();
                        if (keepTrying)
                        {
                            triedPorts.add(IntegerExtensions.toString(port));
                            if (rtpUdpSocket != null)
                                rtpUdpSocket.close();
                            if (rtpVirtualUdpSocket != null)
                                rtpVirtualUdpSocket.close();
                        }
                        else
                        {
                            // Create host candidates and add to list.
                            hostCandidates.add(new ICEUdpHostCandidate(
                                rtpUdpSocket, rtpVirtualUdpSocket, this, getComponents()[0], localAddress.getAdapterSpeed()));
                            hostCandidates.add(new ICEUdpHostCandidate(
                                rtcpUdpSocket, rtcpVirtualUdpSocket, this, getComponents()[1], localAddress.getAdapterSpeed()));
                        }
                    }
                }
            }

            // The search gives up once every even port of the range has been found in use.
            if (keepTrying && ArrayListExtensions.getCount(triedPorts) >= (_portMax / 2) - (_portMin / 2) + 1)
                throw sneakyThrow(new Exception("All ports are in use."));
        }

        return (ICEUdpHostCandidate[])hostCandidates.toArray(new ICEUdpHostCandidate[0]);
    }

    /** Gets the agent. */
    ICEAgent getAgent()
    {
        return _agent;
    }

    /** Gets the CNAME. */
    String getCname()
    {
        return _cname;
    }

    /**
     * Gets whether the stream is completed.
     * @return Whether the stream is completed.
     */
    public boolean getCompleted()
    {
        return __completed;
    }

    /**
     * Gets the ICE components.
     * @return The ICE components.
     */
    public ICEComponent[] getComponents()
    {
        return _components;
    }

    /**
     * Gets the crypto attributes.
     * @return The crypto attributes.
     */
    public SDPCryptoAttribute[] getCryptoAttributes()
    {
        return (SDPCryptoAttribute[])__cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
    }

    /**
     * Gets the direction of the stream.
     * @return The direction of the stream.
     */
    public Direction getDirection()
    {
        return _direction;
    }

    /**
     * Gets whether the stream is disabled.
     * @return Whether the stream is disabled.
     */
    public boolean getDisabled()
    {
        return _disabled;
    }

    /**
     * Gets the DTLS certificate.
     * @return The DTLS certificate.
     */
    Certificate getDtlsCertificate()
    {
        return _dtlsCertificate;
    }

    /**
     * Gets the local DTLS fingerprint.
     * @return The local DTLS fingerprint.
     */
    public String getDtlsLocalFingerprint()
    {
        return __dtlsLocalFingerprint;
    }

    /**
     * Gets the local DTLS fingerprint algorithm.
     * @return The local DTLS fingerprint algorithm.
     */
    public String getDtlsLocalFingerprintAlgorithm()
    {
        return __dtlsLocalFingerprintAlgorithm;
    }

    /**
     * Gets the remote DTLS fingerprint.
     * @return The remote DTLS fingerprint.
     */
    public String getDtlsRemoteFingerprint()
    {
        return __dtlsRemoteFingerprint;
    }

    /**
     * Gets the remote DTLS fingerprint algorithm.
     * @return The remote DTLS fingerprint algorithm.
     */
    public String getDtlsRemoteFingerprintAlgorithm()
    {
        return __dtlsRemoteFingerprintAlgorithm;
    }

    /**
     * Gets the encryption modes.
     * @return The encryption modes.
     */
    public EncryptionMode[] getEncryptionModes()
    {
        return (EncryptionMode[])__encryptionModes.toArray(new EncryptionMode[0]);
    }

    /**
     * Gets the encryption role.
     * @return The encryption role.
     */
    public EncryptionRole getEncryptionRole()
    {
        return __encryptionRole;
    }

    /**
     * Gets the fingerprint attribute.
     * @return The fingerprint attribute.
     */
    public SDPFingerprintAttribute getFingerprintAttribute()
    {
        // A fingerprint is reported only when both the algorithm and the value are set.
        if (__dtlsLocalFingerprintAlgorithm != null && __dtlsLocalFingerprint != null)
            return new SDPFingerprintAttribute(__dtlsLocalFingerprintAlgorithm, __dtlsLocalFingerprint);
        else
            return null;
    }

    /**
     * Gets the index that identifies the stream in the SDP offer/answer.
     * @return The index that identifies the stream in the SDP offer/answer.
     */
    public int getIndex()
    {
        return _index;
    }

    /** Gets the codec associated with the specified type. */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType)
    {
        // The first format with a matching payload type wins, and null means no match.
        for (ICEMediaFormat mediaFormat : getMediaFormats())
        {
            if (mediaFormat.getRtpPayloadType() == payloadType)
                return mediaFormat;
        }
        return null;
    }

    /**
     * Gets the media formats.
     * @return The media formats.
     */
    public ICEMediaFormat[] getMediaFormats()
    {
        return (ICEMediaFormat[])__mediaFormats.toArray(new ICEMediaFormat[0]);
    }

    /**
     * Gets whether RTP packets and RTCP packets are multiplexed on the same port.
     * @return Whether RTP packets and RTCP packets are multiplexed on the same port.
     */
    public boolean getMultiplexRtpRtcp()
    {
        return __multiplexRtpRtcp;
    }

    /**
     * Gets whether we're offering DTLS.
     * @return Whether we're offering DTLS.
     */
    public boolean getOfferDtls()
    {
        return __offerDtls;
    }

    /** Gets the password used to identify the local client. */
    String getPassword()
    {
        return _password;
    }

    /** Gets the password used to identify the peer. */
    String getPeerPassword()
    {
        return _peerPassword;
    }

    /** Gets the username used to identify the peer. */
    String getPeerUsername()
    {
        return _peerUsername;
    }

    /**
     * Gets the protocol.
     * @return The protocol.
     */
    public StreamProtocol getProtocol()
    {
        return _protocol;
    }

    /** Gets a packet index associated with the specified sequence number. */
    private long getReceivedPacketIndex(int sequenceNumber)
    {
        long index;
        long roc;
        // The first packet seen sets the baseline. Its index is the raw sequence number, and ROC
        // stays 0.
        if (_receivedHighestSequenceNumber == -1)
        {
            _receivedHighestSequenceNumber = sequenceNumber;
            index = (long)sequenceNumber;
        }
        else
        {
            // In the lower half of the sequence space, a number more than 0x8000 ahead is read as
            // a late packet from the previous cycle. It is indexed with ROC - 1 and does not
            // change the stored highest number or ROC. Example: ROC 2, highest 10, sequence 65530
            // gives 65520 > 32768, so the index is 1 * 65536 + 65530 = 131066.
            if (_receivedHighestSequenceNumber < 0x8000)
            {
                if (sequenceNumber - _receivedHighestSequenceNumber > 0x8000)
                    roc = (_receivedROC - 1) % 0x100000000L;
                else
                {
                    roc = _receivedROC;
                    _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
                }
            }
            else
            {
                // In the upper half, a number more than 0x8000 behind the highest is read as a
                // wrap. ROC advances, and the wrapped number becomes the new highest even though
                // it is numerically smaller.
                if (_receivedHighestSequenceNumber - 0x8000 > sequenceNumber)
                {
                    roc = (_receivedROC + 1) % 0x100000000L;
                    _receivedHighestSequenceNumber = sequenceNumber;
                    _receivedROC = roc;
                }
                else
                {
                    roc = _receivedROC;
                    _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
                }
            }
            // The index extends the 16-bit sequence number with the rollover count. Example: ROC
            // 0, highest 65530, sequence 3 gives 65530 - 32768 = 32762 > 3, so ROC becomes 1 and
            // the index is 65536 + 3 = 65539.
            index = (roc * 0x10000) + sequenceNumber;
        }
        return index;
    }

    /** Gets an RTCP report. */
    private RTCPReportPacket getReport()
    {
        RTCPReportPacket packet;

        // A sender report is produced once anything has been sent. Otherwise a receiver report
        // goes out with the RTCP component's SSRC.
        if (_sentPacketCount > 0)
        {
            // Create RTCP sender report.
            Log.debug("Generating RTCP sender report.");

            long timestamp = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow())
                - _firstSendTicks) * _sendRTPCyclesPerTick) + _firstSendRTPTimestamp;
            packet = new RTCPSrPacket(
                getRtcpComponent().getSynchronizationSource(),
                DateExtensions.getUtcNow(),
                timestamp,
                _sentPacketCount,
                _sentOctetCount);
        }
        else
        {
            // Create RTCP receiver report.
            Log.debug("Generating RTCP receiver report.");

            packet = new RTCPRrPacket(
                getRtcpComponent().getSynchronizationSource());
        }

        // Add report block.
        RTCPReportBlock reportBlock = getReportBlock();
        if (reportBlock != null)
            packet.setReportBlocks(new RTCPReportBlock[] { reportBlock });

        return packet;
    }

    /** Gets an RTCP report block. */
    private RTCPReportBlock getReportBlock()
    {
        RTCPReportBlock reportBlock;
        // No report block is included until a packet with a known payload type has been received.
        if (_maxReceivedPacketIndex == -1)
        {
            reportBlock = null;
        }
        else
        {
            long extendedHighestSequence;
            long extendedExpected;
            long extendedReceived;
            long expectedInterval;
            long receivedInterval;
            long jitter;
            synchronized (_receiveRTPLock)
            {
                // Get sequence info.
                extendedHighestSequence = _maxReceivedPacketIndex;
                // Expected is the inclusive span of indexes. Example: indexes 100 through 199 give
                // 100 expected.
                extendedExpected = (_maxReceivedPacketIndex - _minReceivedPacketIndex) + 1;
                extendedReceived = _receivedPacketCount;

                // Get expected packet count since last report.
                expectedInterval = extendedExpected - _lastExpectedPacketCount;
                // The interval baselines advance under the receive lock, so each report's fraction
                // lost covers only the period since the previous report.
                _lastExpectedPacketCount = extendedExpected;

                // Get received packet count since last report.
                receivedInterval = extendedReceived - _lastReceivedPacketCount;
                _lastReceivedPacketCount = extendedReceived;
                jitter = (long)_receiveJitter;
            }

            int lost = (int)(extendedExpected - extendedReceived);

            // Get lost packet count since last report.
            int lostInterval = (int)(expectedInterval - receivedInterval);

            // Calculate fractional lost.
            short fractionLost = 0;
            // A zero or negative interval loss, for example when duplicates push received above
            // expected, reports 0 rather than a negative fraction.
            if (expectedInterval == 0 || lostInterval <= 0)
            {
                fractionLost = 0;
            }
            else
            {
                // Fraction lost is fixed point with 8 fractional bits, as in an RTCP report block.
                // Example: 5 lost of 100 expected gives (5 << 8) / 100 = 12, which is about 4.7%.
                fractionLost = (short)((lostInterval << 8) / expectedInterval);
            }

            // Get delay since last report.
            long lastSenderReport;
            long lastSenderReportTime;
            synchronized (_receiveRTCPLock)
            {
                lastSenderReport = _lastSenderReportTimestamp;
                lastSenderReportTime = _lastSenderReportTicks;
            }
            long delaySinceLastSenderReport = 0;
            // Zero ticks means no sender report has arrived yet, so the delay stays 0.
            if (lastSenderReportTime > 0)
            {
                // This converts ticks to units of 1/65536 second. 0.0065536 is 65536 / 10,000,000,
                // so one second of ticks (10,000,000) becomes 65536.
                delaySinceLastSenderReport = (long)(((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTime)) * 0.0065536);
            }

            // Create report block.
            reportBlock = new RTCPReportBlock(
                _remoteSynchronizationSource,
                fractionLost,
                lost,
                extendedHighestSequence,
                jitter,
                lastSenderReport,
                delaySinceLastSenderReport);
        }
        return reportBlock;
    }

    /** Gets the RTCP component. */
    private ICEComponent getRtcpComponent()
    {
        // With one component, RTCP shares it with RTP. Otherwise RTCP uses the second component.
        return ArrayExtensions.getLength(getComponents()) == 1 ? getComponents()[0] : getComponents()[1];
    }

    /** Gets the RTP component. */
    private ICEComponent getRtpComponent()
    {
        return getComponents()[0];
    }

    /**
     * Gets the RTP mode.
     * @return The RTP mode.
     */
    public RtpMode getRtpMode()
    {
        return _rtpMode;
    }

    public int getSctpChannelCount()
    {
        return __sctpChannelCount;
    }

    /**
     * Gets the SCTP component.
     * @return The SCTP component.
     */
    private ICEComponent getSctpComponent()
    {
        return getComponents()[0];
    }

    public long getSctpMaxMessageSize()
    {
        return __sctpMaxMessageSize;
    }

    public int getSctpPort()
    {
        return __sctpPort;
    }

    public String getSctpProtocol()
    {
        return __sctpProtocol;
    }

    /**
     * Gets the SDP media type.
     * @return The SDP media type.
     */
    public String getSdpMediaType()
    {
        return _sdpMediaType;
    }

    /**
     * Gets the set of ICE server addresses used when performing STUN/TURN.
     * @return The set of ICE server addresses used when performing STUN/TURN.
     */
    public TransportAddress[] getServerAddresses()
    {
        return _serverAddresses;
    }

    /** Gets whether private addresses should be suppressed. */
    boolean getSuppressPrivateCandidates()
    {
        // Without an agent, no candidate types are suppressed.
        return (getAgent() != null && getAgent().getSuppressPrivateCandidates());
    }

    /** Gets whether public addresses should be suppressed. */
    boolean getSuppressPublicCandidates()
    {
        return (getAgent() != null && getAgent().getSuppressPublicCandidates());
    }

    /** Gets whether relayed addresses should be suppressed. */
    boolean getSuppressRelayCandidates()
    {
        return (getAgent() != null && getAgent().getSuppressRelayCandidates());
    }

    /**
     * Gets whether we're using DTLS.
     * @return Whether we're using DTLS.
     */
    public boolean getUseDtls()
    {
        return __useDtls;
    }

    /** Gets the username used to identify the local client. */
    String getUsername()
    {
        return _username;
    }

    /**
     * Creates a new ICE media stream.
     * @param serverAddresses The set of ICE server addresses used when performing STUN/TURN.
     * @param mediaFormats The media formats associated with the stream.
     * @param sdpMediaType The SDP media type (e.g. "audio" or "video").
     * @param protocol The protocol for the stream.
     * @param rtpMode The RTP mode.
     * @param direction The direction of the stream (send, receive, both).
     * @param initialEncryptionModes The initial encryption modes associated with the stream.
     * @param encryptionRole The encryption role.
     * @param offerDtls Whether we want to offer DTLS.
     * @param multiplexRtpRtcp Whether to multiplex RTP and RTCP.
     * @param sctpProtocol The SCTP protocol.
     * @param sctpChannelCount The SCTP channel count.
     * @param sctpPort The SCTP port.
     * @param sctpMaxMessageSize The SCTP max message size.
     * @param index The index of the stream in the SDP offer/answer.
     */
    public ICEMediaStream(
        TransportAddress serverAddresses[],
        ICEMediaFormat mediaFormats[],
        String sdpMediaType,
        StreamProtocol protocol,
        RtpMode rtpMode,
        Direction direction,
        EncryptionMode initialEncryptionModes[],
        EncryptionRole encryptionRole,
        boolean offerDtls,
        boolean multiplexRtpRtcp,
        String sctpProtocol,
        int sctpChannelCount,
        int sctpPort,
        long sctpMaxMessageSize,
        int index)
    {
        // Validate arguments
        if (serverAddresses == null)
            throw sneakyThrow(new Exception("serverAddresses cannot be null."));
        if (mediaFormats == null)
            throw sneakyThrow(new Exception("mediaFormats cannot be null."));
        if (sdpMediaType == null)
            throw sneakyThrow(new Exception("sdpMediaType cannot be null."));

        // If non-default encryption modes are provided, we won't offer DTLS.
        if (offerDtls)
        {
            // Any initial mode other than Default turns off DTLS offering.
            for (EncryptionMode encryptionMode : initialEncryptionModes)
            {
                if (encryptionMode != EncryptionMode.Default)
                    offerDtls = false;
            }
        }

        // Set ICE media stream properties.
        setServerAddresses(serverAddresses);
        // Server addresses, formats and media type must be non-null. Their checks above throw
        // before anything is stored.
        setSdpMediaType(sdpMediaType);
        setIndex(index);
        setRtpMode(rtpMode);
        setDirection(direction);
        setProtocol(protocol);

        // This check runs after the mode scan, so an SCTP stream with a fingerprint but a
        // non-Default crypto mode is also rejected.
        if (protocol == StreamProtocol.Sctp && !offerDtls)
            throw sneakyThrow(new Exception("SCTP streams require DTLS."));

        // Set crypto options.
        ArrayListExtensions.addRange(__encryptionModes, initialEncryptionModes);
        __encryptionRole = encryptionRole;
        __offerDtls = offerDtls;

        // Set RTCP options.
        __multiplexRtpRtcp = multiplexRtpRtcp;

        // Set SCTP options.
        __sctpProtocol = sctpProtocol;
        __sctpChannelCount = sctpChannelCount;
        __sctpPort = sctpPort;
        __sctpMaxMessageSize = sctpMaxMessageSize;

        // Set initial media formats.
        ArrayListExtensions.addRange(__mediaFormats, mediaFormats);

        // Create a default encryption mode if none exist.
        if (ArrayListExtensions.getCount(__encryptionModes) == 0)
            __encryptionModes.add(EncryptionMode.Default);

        // Create the component collection.
        if (getMultiplexRtpRtcp() || protocol == StreamProtocol.Sctp)
        {
            // Component ids are 1 for RTP and 2 for RTCP. Multiplexed and SCTP streams get only
            // component 1.
            setComponents(new ICEComponent[]
            {
                new ICEComponent(1, this)
            });
        }
        else
        {
            setComponents(new ICEComponent[]
            {
                new ICEComponent(1, this),
                new ICEComponent(2, this)
            });
        }
    }

    /**
     * Initializes the stream with peer properties from the provided offer stream.
     * @param offerStream The offer stream, used as a model for initalizing properties.
     */
    public void initialize(ICEMediaStream offerStream)
    {
        // Set username and password.
        if (offerStream.getUsername() != null)
            setPeerUsername(offerStream.getUsername());
        if (offerStream.getPassword() != null)
            setPeerPassword(offerStream.getPassword());
        if (offerStream.getFingerprintAttribute() != null)
            setRemoteFingerprintAttribute(offerStream.getFingerprintAttribute());

        // Initialize encryption using input attributes.
        initializeEncryption(offerStream);
    }

    /**
     * Initializes encryption for the stream.
     * @param offerStream The offer stream, used as a model for initalizing properties.
     */
    private void initializeEncryption(ICEMediaStream offerStream)
    {
        // If no crypto data is available, set encryptor and return.
        boolean localSecure, remoteSecure;
        localSecure = (ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls());
        remoteSecure = (ArrayExtensions.getLength(offerStream.getCryptoAttributes()) > 0 || offerStream.getOfferDtls());

        // There are four outcomes. Neither side secure uses Null encryption. Both secure
        // negotiates a crypto suite unless both offer DTLS. Exactly one side secure throws.
        if (!localSecure && !remoteSecure)
        {
            Encryptor encryptor = new Encryptor(
                getProtocol(),
                EncryptionMode.Null,
                null,
                null,
                null,
                null);
            for (ICEComponent candidate : getComponents())
            {
                candidate.setEncryptor(encryptor);
            }
        }
        else if (localSecure && remoteSecure)
        {
            // Negotiate crypto from the shared options unless both sides offer DTLS.
            if (!getOfferDtls() || !offerStream.getOfferDtls())
            {
                // Process crypto attributes in the offer.
                for (SDPCryptoAttribute localCryptoAttribute : getCryptoAttributes())
                {
                    // Local attributes are tried in their own order against every remote
                    // attribute, and the first matching recognized suite wins.
                    for (SDPCryptoAttribute remoteCryptoAttribute : offerStream.getCryptoAttributes())
                    {
                        // Make sure crypto suites match.
                        if (!Objects.equals(localCryptoAttribute.getCryptoSuite(), remoteCryptoAttribute.getCryptoSuite()))
                            continue;

                        // Generate a warning if we're going to be using an
                        // unknown encryption mode.
                        if (!(Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()) || Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()) ||
                            Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()) || Objects.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132())))
                        {
                            // Let the calling application know that it's possibly running into an issue.
                            Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[]
                            {
                                localCryptoAttribute.getCryptoSuite()
                            });
                            // An unrecognized matching suite is skipped, and the search goes on to
                            // later pairs.
                            continue;
                        }

                        // Create the encryptor using the crypto data.
                        Encryptor encryptor = new Encryptor(
                            getProtocol(),
                            SDPCryptoSuite.getEncryptionMode(localCryptoAttribute.getCryptoSuite()),
                            localCryptoAttribute.getKey(),
                            localCryptoAttribute.getSalt(),
                            remoteCryptoAttribute.getKey(),
                            remoteCryptoAttribute.getSalt());
                        // One encryptor is shared by all components, using the local key and salt
                        // first and the remote pair second.
                        for (ICEComponent candidate : getComponents())
                        {
                            candidate.setEncryptor(encryptor);
                        }

                        // Accept the first crypto suite that we perfectly match.
                        return;
                    }
                }

                // If we made it this far, no common crypto standard could be negotiated.
                throw sneakyThrow(new Exception("A common encryption standard could not be negotiated."));
            }
        }
        else if (localSecure && !remoteSecure)
        {
            // When both offer DTLS, nothing is set here. The encryptor comes from the DTLS setup
            // in the other initializeEncryption overload.
            throw sneakyThrow(new Exception("Remote stream is not secure."));
        }
        else if (!localSecure && remoteSecure)
        {
            // DTLS on the remote side gets its own message. Otherwise the message lists the remote
            // crypto suites.
            if (offerStream.getOfferDtls())
                throw sneakyThrow(new Exception("Remote stream requires a secure connection using DTLS."));
            else
            {
                ArrayList cryptoSuites = new ArrayList();
                for (SDPCryptoAttribute cryptoAttribute : offerStream.getCryptoAttributes())
                {
                    cryptoSuites.add(cryptoAttribute.getCryptoSuite());
                }
                throw sneakyThrow(new Exception(StringExtensions.format(
                    "Remote stream requires a secure connection using one of the following crypto suites: {0}",
                    StringExtensions.join(", ", (String[])cryptoSuites.toArray(new String[0])))));
            }
        }

    }

    /**
     * Initializes encryption for the stream.
     * @param useDtls Whether to use DTLS.
     * @param encryptionRole The encryption role.
     */
    public void initializeEncryption(boolean useDtls, EncryptionRole encryptionRole)
    {
        __useDtls = useDtls;

        if (__useDtls)
        {
            // Initialize DTLS for each component
            for (ICEComponent component : getComponents())
            {
                // Each component gets its own clone of the certificate. The agent and the DTLS
                // certificate must both be set before DTLS is used.
                component.initializeDtls(
                    getEncryptionRole(),
                    getAgent().getRole(),
                    getEncryptionModes(),
                    getDtlsCertificate().clone());
            }

            // Set local fingerprint.
            __dtlsLocalFingerprintAlgorithm = "sha-256";
            // The local fingerprint is always SHA-256 over the certificate's X.509 form.
            __dtlsLocalFingerprint = getDtlsCertificate().toX509().getSha256FingerprintString();
        }

        // Generate the crypto data for each encryption mode.
        ArrayList cryptoAttributes = new ArrayList();
        for (EncryptionMode encryptionMode : getEncryptionModes())
        {
            if (encryptionMode == EncryptionMode.Default ||
                encryptionMode == EncryptionMode.Aes128Weak ||
                encryptionMode == EncryptionMode.NullStrong ||
                encryptionMode == EncryptionMode.NullWeak)
            {
                // A GUID without dashes is 32 hex digits, giving a 16-byte key. The salt takes the
                // first 14 bytes of another GUID.
                byte key[] = BitAssistant.getHexBytes(Guid.newGuid().toString().replace("-", ""));
                byte salt[] = BitAssistant.subArray(BitAssistant.getHexBytes(Guid.newGuid().toString().replace("-", "")), 0, 14);
                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(encryptionMode);

                // Every generated attribute uses tag 1. Null mode produces no crypto attribute.
                SDPCryptoAttribute cryptoAttribute = new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt);
                cryptoAttributes.add(cryptoAttribute);
            }
        }

        // Save the generated crypto data.
        ArrayListExtensions.addRange(__cryptoAttributes, cryptoAttributes.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Determines whether the specified candidate is redundant.
     * @param candidate The candidate to evaluate.
     * @param component The component to evaluate against.
     * @return Whether the specified candidate is redundant.
     */
    private boolean isRedundant(ICECandidate candidate, ICEComponent component)
    {
        boolean result = false;
        for (ICECandidate existingCandidate : component.getCandidates())
        {
            // Candidates are compared by redundancy key through Objects.equals, so two null keys
            // count as a match.
            if (Objects.equals(existingCandidate.getRedundancyKey(), candidate.getRedundancyKey()))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Process one or more RTCP packets.
     * @param packets The packets.
     * @param localCandidate The local candidate.
     * @param remoteAddress The remote transport address.
     */
    public void processRTCPPackets(RTCPPacket packets[], ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        // Process packets internally.
        for (RTCPPacket packet : packets)
        {
            if (packet instanceof RTCPByePacket)
            {
                RTCPByePacket byePacket = (RTCPByePacket)packet;
                Log.debug("Received RTCP goodbye.");
                // A goodbye without a reason still closes with a default reason.
                raisePeerClose(byePacket.getReasonForLeaving() != null ? byePacket.getReasonForLeaving() : "Received RTCP goodbye.");
            }
            else if (packet instanceof RTCPSrPacket)
            {
                // Store the last sender report timestamp and time.
                RTCPSrPacket srPacket = (RTCPSrPacket)packet;
                Log.debug("Received RTCP sender report.");
                // The compact NTP form of the peer's report time and the local receipt time feed
                // the last-SR and delay fields of later report blocks.
                synchronized (_receiveRTCPLock)
                {
                    _lastSenderReportTimestamp = NetworkTimeProtocol.dateTimeToCompactNTP(srPacket.getTimestamp());
                    _lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                }
            }
            else if (packet instanceof RTCPRrPacket)
            {
                Log.debug("Received RTCP receiver report.");
            }
            else if (packet instanceof RTCPAppPacket)
            {
                Log.debug("Received RTCP application-specific message.");
            }
            else if (packet instanceof RTCPSdesPacket)
            {
                Log.debug("Received RTCP source description.");
            }
            else if (packet instanceof RTCPAfbPacket)
            {
                Log.debug("Received RTCP application feedback.");
            }
            else if (packet instanceof RTCPPliPacket)
            {
                Log.debug("Received RTCP picture loss indication.");
            }
            else if (packet instanceof RTCPSliPacket)
            {
                Log.debug("Received RTCP slice loss indication.");
            }
            else if (packet instanceof RTCPRpsiPacket)
            {
                Log.debug("Received RTCP reference picture selection indication.");
            }
            else if (packet instanceof RTCPGenericNackPacket)
            {
                Log.debug("Received RTCP generic NACK.");
            }
        }

        // Inform the calling application.
        if (getAgent() != null)
            getAgent().raisePeerRTCPPackets(packets, localCandidate, remoteAddress, this);
    }

    /**
     * Processes an RTP packet.
     * @param packet The packet.
     * @param localCandidate The local candidate.
     * @param remoteAddress The remote transport address.
     */
    public void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        // Inform the calling application of the RTP packet.
        if (getAgent() == null)
            return;

        // Without an agent, the packet is dropped before any statistics update.
        long packetIndex = getReceivedPacketIndex(packet.getSequenceNumber());
        ICEMediaFormat codecUsed = getMediaFormatFromPayloadType(packet.getPayloadType());

        // Packets whose payload type matches no media format are dropped silently. They are
        // neither counted nor forwarded.
        if (codecUsed == null)
            return;

        synchronized (_receiveRTPLock)
        {
            long time = DateExtensions.getTicks(DateExtensions.getUtcNow());
            // The first counted packet fixes the remote SSRC and the baseline index, timestamp and
            // time.
            if (_remoteSynchronizationSource == -1)
            {
                _remoteSynchronizationSource = packet.getSynchronizationSource();
                _minReceivedPacketIndex = packetIndex;
                _firstReceiveRTPTimestamp = packet.getTimestamp();
                _firstReceiveTicks = time;
                // Ticks run at 10,000,000 per second, so a 90000 Hz clock gives 0.009 RTP cycles
                // per tick. The receive baseline is captured once, from the first packet with a
                // known payload type.
                _receiveRTPCyclesPerTick = ((double)codecUsed.getClockRate()) / 10000000.0;
            }
            _maxReceivedPacketIndex = packetIndex;
            _receivedPacketCount++;

            // Calculate jitter.
            long receivedRTPTimestamp = (long)((time - _firstReceiveTicks) * _receiveRTPCyclesPerTick);
            // Arrival time is converted into RTP clock units relative to the first packet, and the
            // packet's own timestamp is then subtracted. Only the change in transit between
            // packets (D) feeds the jitter, so constant offsets cancel.
            long transit = (receivedRTPTimestamp - _firstReceiveRTPTimestamp) - packet.getTimestamp();
            long d = transit - _lastReceiveTransit;
            _lastReceiveTransit = transit;
            if (d < 0)
                d = -d;
            double jitter = _receiveJitter;
            // Each sample moves the jitter estimate 1/16 of the way toward |D|. Example: estimate
            // 16 and |D| 32 give 16 + (32 - 16) * 0.0625 = 17. The stored value is a double;
            // reports truncate it.
            _receiveJitter = jitter + ((d - jitter) * 0.0625);
        }

        getAgent().raisePeerRTPPacket(packet, localCandidate, remoteAddress, this, codecUsed);

        // Reports are piggybacked on receive and send traffic. There is no timer here.
        sendReportIfNeeded();
    }

    /**
     * Processes an SCTP message.
     * @param message The message.
     * @param localReference The local reference.
     */
    void processSCTPMessage(SCTPMessage message, int localReference)
    {
        // Inform the calling application of the SCTP message.
        if (getAgent() == null)
            return;

        getAgent().raisePeerSCTPMessage(message, localReference, this);
    }

    /**
     * Performs actions when the component has lost its transport-layer connection.
     */
    void raiseDeadComponent()
    {
        if (getAgent() != null)
            getAgent().raiseDeadStream();
    }

    private void raiseLocalCandidate(ICECandidate candidate)
    {
        if (getAgent() != null)
            getAgent().raiseLocalCandidate(candidate);
    }

    /**
     * Raises a peer close event.
     * @param reason The reason behind why the peer has disconnect.
     */
    private void raisePeerClose(String reason)
    {
        if (getAgent() != null)
            getAgent().raisePeerClose(reason);
    }

    /**
     * Raises an peer request event.
     * @param message The STUN message associated with the request.
     * @param localCandidate The local candidate to which the request was issued.
     * @param remoteAddress The endpoint from which the request was issued.
     **/
    public void raisePeerRequest(STUNMessage message, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        if (getAgent() != null)
            getAgent().raisePeerRequest(message, localCandidate, remoteAddress, this);
    }

    /**
     * Raises ICEServerAllocateComplete event.
     * @param args ICEServerAllocateArgs.
     */
    private void raiseServerAllocateComplete(ICEServerAllocateArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICEServerAllocateCompleteArgs completeArgs = new ICEServerAllocateCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setServerAddressIndex(args.getServerAddressIndex());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setUsername(args.getUsername());
            completeArgs.setRealm(args.getRealm());
            completeArgs.setPassword(args.getPassword());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);

            args.getOnComplete().invoke(completeArgs);
        }
    }

    /**
     * Raises ICEServerAllocateFailure event.
     * @param args ICEServerAllocateArgs.
     * @param error Exception.
     */
    private void raiseServerAllocateFailure(ICEServerAllocateArgs args, Exception error)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerAllocateFailureArgs failureArgs = new ICEServerAllocateFailureArgs();
            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setServerAddressIndex(args.getServerAddressIndex());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setUsername(args.getUsername());
            failureArgs.setRealm(args.getRealm());
            failureArgs.setPassword(args.getPassword());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(error);

            args.getOnFailure().invoke(failureArgs);
        }
    }

    /**
     * Raises ICEServerAllocateSuccess event.
     * @param args ICEServerAllocateArgs.
     * @param serverReflexiveCandidate The server reflexive candidate.
     * @param relayedCandidate The relayed candidate.
     */
    private void raiseServerAllocateSuccess(ICEServerAllocateArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerAllocateSuccessArgs successArgs = new ICEServerAllocateSuccessArgs();
            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setServerAddressIndex(args.getServerAddressIndex());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setUsername(args.getUsername());
            successArgs.setRealm(args.getRealm());
            successArgs.setPassword(args.getPassword());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            successArgs.setRelayedCandidate(relayedCandidate);

            args.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Raises ICEServerBindComplete event.
     * @param args ICEServerBindArgs.
     */
    private void raiseServerBindComplete(ICEServerBindArgs args)
    {
        if (args.getOnComplete() != null)
        {
            ICEServerBindCompleteArgs completeArgs = new ICEServerBindCompleteArgs();
            completeArgs.setServerAddress(args.getServerAddress());
            completeArgs.setServerAddressIndex(args.getServerAddressIndex());
            completeArgs.setHostCandidate(args.getHostCandidate());
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setMediaStream(this);

            args.getOnComplete().invoke(completeArgs);
        }
    }

    /**
     * Raises ICEServerBindFailure event.
     * @param args ICEServerBindArgs.
     * @param error Exception.
     */
    private void raiseServerBindFailure(ICEServerBindArgs args, Exception error)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerBindFailureArgs failureArgs = new ICEServerBindFailureArgs();
            failureArgs.setServerAddress(args.getServerAddress());
            failureArgs.setServerAddressIndex(args.getServerAddressIndex());
            failureArgs.setHostCandidate(args.getHostCandidate());
            failureArgs.setDynamicProperties(args.getDynamicProperties());
            failureArgs.setMediaStream(this);
            failureArgs.setException(error);

            args.getOnFailure().invoke(failureArgs);
        }
    }

    /**
     * Raises ICEServerBindSuccess event.
     * @param args ICEServerBindArgs.
     * @param serverReflexiveCandidate The server reflexive candidate.
     */
    private void raiseServerBindSuccess(ICEServerBindArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerBindSuccessArgs successArgs = new ICEServerBindSuccessArgs();
            successArgs.setServerAddress(args.getServerAddress());
            successArgs.setServerAddressIndex(args.getServerAddressIndex());
            successArgs.setHostCandidate(args.getHostCandidate());
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.setMediaStream(this);
            successArgs.setServerReflexiveCandidate(serverReflexiveCandidate);

            args.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Removes an encryption mode.
     * @param encryptionMode The encryption mode.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode)
    {
        __encryptionModes.remove(encryptionMode);

        // getCryptoAttributes returns a new array, so removing from __cryptoAttributes inside this
        // loop does not disturb the iteration. Every attribute whose suite maps to the mode is
        // removed, not just the first.
        for (SDPCryptoAttribute localCryptoAttribute : getCryptoAttributes())
        {
            if (encryptionMode == SDPCryptoSuite.getEncryptionMode(localCryptoAttribute.getCryptoSuite()))
                __cryptoAttributes.remove(localCryptoAttribute);
        }
    }

    /**
     * Removes a media format from the stream.
     * @param mediaFormat The media format.
     * @return Returns whether the media format was removed.
     */
    public boolean removeMediaFormat(ICEMediaFormat mediaFormat)
    {
        return __mediaFormats.remove(mediaFormat);
    }

    /**
     * Sends RTCP Bye packets to the peer if a connection is open.
     * @param reason The reason for leaving.
     */
    private void sendBye(String reason)
    {
        try
        {
            // The goodbye goes out in a compound with a report first. Any failure is only logged,
            // so close continues.
            RTCPPacket packets[] = new RTCPPacket[2];
            packets[0] = getReport();

            RTCPByePacket byePacket = new RTCPByePacket(new long[]
            {
                getRtcpComponent().getSynchronizationSource()
            });
            byePacket.setReasonForLeaving(reason);
            packets[1] = byePacket;

            sendRTCP(packets);
        }
        catch (Exception ex)
        {
            Log.debug("Could not send RTCP goodbye.", ex);
        }
    }

    /** Sends an RTCP report to the peer if a connection is open. */
    private void sendReport()
    {
        try
        {
            RTCPPacket packets[] = new RTCPPacket[]
            {
                getReport()
            };
            sendRTCP(packets);
        }
        catch (Exception ex)
        {
            Log.debug("Could not send RTCP report.", ex);
        }
    }

    /** Sends an RTCP report if enough time has elapsed. */
    private void sendReportIfNeeded()
    {
        // The first call only starts the interval clock. The interval is 50,000,000 ticks, or 5
        // seconds.
        if (_lastReportSent == -1)
        {
            _lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
        else
        {
            long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
            if (now - _lastReportSent > _reportIntervalInTicks)
            {
                boolean send = false;
                synchronized (_lastReportLock)
                {
                    // The check is repeated under the lock so that concurrent callers send only
                    // one report per interval.
                    if (now - _lastReportSent > _reportIntervalInTicks)
                    {
                        send = true;
                        _lastReportSent = now;
                    }
                }
                if (send)
                    sendReport();
            }
        }
    }

    /**
     * Sends one or more RTCP messages to a remote client.
     * @param packets The packets.
     * @return The number of bytes sent.
     */
    public int sendRTCP(RTCPPacket packets[])
    {
        if (ArrayExtensions.getLength(packets) > 0)
        {
            // An RTCP compound packet must begin with a sender or receiver report. A report is
            // prepended unless the caller already put one first.
            if (!(packets[0] instanceof RTCPSrPacket) && !(packets[0] instanceof RTCPRrPacket))
            {
                // Include sender/receiver report.
                ArrayList packetList = new ArrayList();
                packetList.add(getReport());
                for (RTCPPacket packet : packets)
                {
                    packetList.add(packet);
                }
                packets = (RTCPPacket[])packetList.toArray(new RTCPPacket[0]);
            }

            // Reset the packet sender SSRC for PLI packets.
            for (RTCPPacket packet : packets)
            {
                // PLI packets always carry this stream's RTCP SSRC as sender, whatever the caller
                // set.
                if (packet instanceof RTCPPliPacket)
                {
                    ((RTCPPliPacket)packet).setPacketSenderSynchronizationSource(
                        getRtcpComponent().getSynchronizationSource());
                }
            }

            // Encrypt and send the packets.
            if (getRtcpComponent().getEncryptor() != null)
            {
                byte bytes[] = getRtcpComponent().getEncryptor().encryptRTCP(packets);
                int sent = getRtcpComponent().sendRaw(bytes);

                // Raise error if socket was closed.
                if (sent == -1)
                    throw sneakyThrow(new Exception("Socket closed."));

                // Subtract the overhead for the report and token.
                if (sent > 0)
                {
                    // The return value estimates the payload bytes. Each packet is charged 8
                    // bytes, plus 14 more when the mode is not Null. Example: 2 encrypted packets
                    // and 100 bytes sent give 100 - 2 * (8 + 14) = 56.
                    for (int i = 0; i < ArrayExtensions.getLength(packets); i++)
                    {
                        sent -= 8;

                        if (getRtcpComponent().getEncryptor().getEncryptionMode() != EncryptionMode.Null)
                        {
                            sent -= 4;
                            sent -= 10;
                        }
                    }
                }
                return sent;
            }
        }
        // -1 is returned both for an empty packet array and when the RTCP component has no
        // encryptor yet. Nothing is sent in either case.
        return -1;
    }

    /**
     * Sends RTP data to a remote client.
     * @param packet The packet to send.
     * @return The number of bytes sent.
     */
    public int sendRTP(RTPPacket packet)
    {
        // With no encryptor, -1 is returned and no sequence number, SSRC or statistics are
        // touched.
        int result = -1;

        // Make sure the encryptor exists.
        if (getRtpComponent().getEncryptor() == null)
            result = -1;
        else
        {

            // Set the sequence number if needed.
            if (packet.getSequenceNumber() < 0)
            {
                // Sequence numbers are assigned only when the caller left a negative value. The
                // counter starts at a random value offset by 512 and wraps from 65535 to 0.
                packet.setSequenceNumber(_sendSequenceNumber);
                _sendSequenceNumber = _sendSequenceNumber + 1;
                if (_sendSequenceNumber == 65536)
                    _sendSequenceNumber = 0;
            }

            // Set the SSRC if needed.
            if (packet.getSynchronizationSource() == 0)
            {
                // An SSRC of 0 means "unset" and is replaced with the RTP component's SSRC.
                packet.setSynchronizationSource(getRtpComponent().getSynchronizationSource());
            }

            // Save the info for RTCP reports.
            if (_firstSendRTPTimestamp == -1)
            {
                ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
                _firstSendRTPTimestamp = packet.getTimestamp();
                _firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                // Cycles per tick use the codec clock rate at 10,000,000 ticks per second.
                // Example: 48000 Hz gives 0.0048. The first packet sent must use a payload type
                // that matches one of the stream's media formats, because its format supplies this
                // rate.
                _sendRTPCyclesPerTick = ((double)mediaFormat.getClockRate()) / 10000000.0;
            }

            // The octet count for sender reports uses the payload length, measured before
            // encryption, not the bytes put on the wire.
            int packetBytes = ArrayExtensions.getLength(packet.getPayload());

            // Encrypt and send the packet.
            byte bytes[] = getRtpComponent().getEncryptor().encryptRTP(packet);
            result = getRtpComponent().sendRaw(bytes);

            // Raise error if socket was closed.
            if (result == -1)
                throw sneakyThrow(new Exception("Socket closed."));

            // The result counts payload bytes only: 12 header bytes, plus a tag of 10 or 4 bytes
            // depending on mode. Example: 172 bytes sent in Default mode give 172 - 12 - 10 = 150.
            // Null mode subtracts only the 12.
            if (result > 0)
            {
                // Subtract the overhead for the RTP headers and tokens.
                result -= 12;
                EncryptionMode encryptionMode = getRtpComponent().getEncryptor().getEncryptionMode();
                if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong)
                {
                    // Default and strong null-crypto modes add a 10-byte overhead.
                    result -= 10;
                }
                else if (encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak)
                {
                    // Weak modes add a 4-byte overhead.
                    result -= 4;
                }
            }

            // Update the statistics.
            long newPacketCount = _sentPacketCount + 1;
            long newOctetCount = _sentOctetCount + packetBytes;
            if (newPacketCount >= 4294967296L)
            {
                // Wrap at 2^32.
                newPacketCount = newPacketCount - 4294967296L;
            }
            if (newOctetCount >= 4294967296L)
            {
                // Wrap at 2^32.
                newOctetCount = newOctetCount - 4294967296L;
            }
            // Counters are advanced only after a send that did not report a closed socket. A send
            // of -1 throws before this point.
            _sentPacketCount = 1 + _sentPacketCount;
            _sentOctetCount = _sentOctetCount + packetBytes;

            // Send report if needed.
            sendReportIfNeeded();

        }
        return result;
    }

    /**
     * Sends an SCTP message on the stream.
     * @param args The arguments.
     */
    public void sendSCTP(SendSCTPArgs args)
    {
        // Send the SCTP message on the stream.
        getSctpComponent().sendSCTP(args);
    }

    private void serverAllocate(final ICEServerAllocateArgs args, int attempt, String nonce, String realm)
    {
        // Initialize message.
        STUNAllocateRequest request = new STUNAllocateRequest();
        // The allocation always asks for UDP relaying. The even-port attribute is sent with false.
        request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
        request.setEvenPort(new STUNEvenPortAttribute(false));
        request.setUsername(new STUNUsernameAttribute(args.getUsername()));

        // Assume long-term credentials if we have a realm to work with.
        boolean longTerm = false;
        // A realm selects long-term credentials. The first request carries no nonce and so gets no
        // message integrity. After the server returns a nonce, the retry is signed with the
        // long-term key built from username, realm and password.
        if (!StringExtensions.isNullOrEmpty(realm))
        {
            request.setRealm(new STUNRealmAttribute(realm));
            longTerm = true;
        }

        // Add nonce if available.
        boolean firstRequest = false;
        if (!StringExtensions.isNullOrEmpty(nonce))
            request.setNonce(new STUNNonceAttribute(nonce));
        else
            firstRequest = true;

        // Only add message-integrity if this isn't the first request and
        // we're using long-term credentials.
        if (longTerm && !firstRequest)
        {
            // Message integrity needs both a realm and a nonce. A realm without a nonce, as on the
            // first call from serverAllocate(args), sends the request unsigned.
            request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(args.getUsername(), realm, args.getPassword())));
        }

        // Send request.
        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, args.getServerAddress());
        sendRequestArgs.setAttempt(attempt);
        sendRequestArgs.setMaxAttempts(7);
        sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
        {
            public void invoke(ICESendRequestSuccessArgs args)
            {
                serverAllocateSuccess(args);
            }
        });
        sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
        {
            public void invoke(ICESendRequestFailureArgs args)
            {
                serverAllocateFailure(args);
            }
        });
        // The original args ride on the request as a dynamic value, so the success and failure
        // handlers can recover them along with any server or credential changes.
        sendRequestArgs.setDynamicValue(_serverAllocateArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
    }

    private void serverAllocate(ICEServerAllocateArgs args)
    {
        // A fresh allocation starts at attempt 0 with no nonce, keeping the realm currently held
        // in the args.
        serverAllocate(args, 0, null, args.getRealm());
    }

    /**
     * Called when an allocation request fails.
     * @param args ICESendRequestFailureArgs.
     */
    final void serverAllocateFailure(ICESendRequestFailureArgs args)
    {
        ICEServerAllocateArgs originalArgs = (ICEServerAllocateArgs)args.getDynamicValue(_serverAllocateArgsKey);

        // Once the stream is completed, late failures are ignored and no further servers are
        // tried.
        if (getCompleted())
            return;

        // After the attempt limit, the next configured server is tried. Failure and complete are
        // raised only when no servers remain.
        if (args.getAttempt() >= args.getMaxAttempts())
        {
            String allocateError = StringExtensions.format(
                "TURN allocate request to {0} failed after several attempts. {1}",
                originalArgs.getServerAddress().toString(),
                args.getException().getMessage());
            Log.error(allocateError);

            if (!serverAllocateNext(originalArgs))
            {
                Exception newException = new Exception(allocateError, args.getException());
                raiseServerAllocateFailure(originalArgs, newException);
                raiseServerAllocateComplete(originalArgs);
            }
            return;
        }

        // Nonce and realm are carried forward from the request that failed, so a later retry keeps
        // the server-issued values.
        String nonce = null;
        String realm = null;
        if (args.getRequest().getNonce() != null)
        {
            nonce = args.getRequest().getNonce().getValue();
        }
        if (args.getRequest().getRealm() != null)
        {
            realm = args.getRequest().getRealm().getValue();
        }

        boolean stale = args.getException() instanceof STUNStaleNonceException;
        boolean tryAlternate = args.getException() instanceof STUNTryAlternateException;
        boolean serverError = args.getException() instanceof STUNServerErrorException;
        boolean unauthorized = args.getException() instanceof STUNUnauthorizedException;

        // Stale nonce, alternate server, server error and unauthorized responses all retry the
        // same request. Each of them consumes one of the 7 attempts.
        if (tryAlternate || stale || serverError || unauthorized)
        {
            int newAttempt = args.getAttempt();

            if (stale)
            {
                STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
                // The nonce and realm from the error response replace the ones from the failed
                // request, keeping the earlier values when the response omits them.
                nonce = staleNonceException.getNonce() != null ? staleNonceException.getNonce().getValue() : nonce;
                realm = staleNonceException.getRealm() != null ? staleNonceException.getRealm().getValue() : realm;
            }
            else if (tryAlternate)
            {
                STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)args.getException();
                TransportAddress alternateRemoteAddress = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                // The alternate server overwrites the address in the shared args. Later retries,
                // the success check and failure reports all use the new address.
                originalArgs.setServerAddress(alternateRemoteAddress);
            }
            else if (unauthorized)
            {
                STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)args.getException();
                nonce = unauthorizedException.getNonce() != null ? unauthorizedException.getNonce().getValue() : nonce;
                realm = unauthorizedException.getRealm() != null ? unauthorizedException.getRealm().getValue() : realm;
            }

            newAttempt++;
            // The short pause before reissuing the request keeps immediate retries from flooding
            // the server.
            ManagedThread.sleep(20);
            serverAllocate(originalArgs, newAttempt, nonce, realm);
        }
        else if (args.getException() instanceof STUNAllocationMismatchException)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("Allocation mismatch originating from {0} for {1} stream. {2}", new String[]
                {
                    originalArgs.getHostCandidate().toString(),
                    this.getSdpMediaType(),
                    args.getException().getMessage()
                });
            }

            String allocateError = StringExtensions.format(
                "TURN allocate request to {0} failed: {1}",
                originalArgs.getServerAddress().toString(),
                args.getException().getMessage());
            Log.error(allocateError);

            if (!serverAllocateNext(originalArgs))
            {
                Exception newException = new Exception(allocateError, args.getException());
                raiseServerAllocateFailure(originalArgs, newException);
                raiseServerAllocateComplete(originalArgs);
            }
        }
        else
        {
            String allocateError = StringExtensions.format(
                "TURN allocate request to {0} failed: {1}",
                originalArgs.getServerAddress().toString(),
                args.getException().getMessage());
            Log.error(allocateError);
            if (!serverAllocateNext(originalArgs))
            {
                Exception newException = new Exception(allocateError, args.getException());
                raiseServerAllocateFailure(originalArgs, newException);
                raiseServerAllocateComplete(originalArgs);
            }
        }
    }

    private boolean serverAllocateNext(ICEServerAllocateArgs args)
    {
        // Servers are tried in order by index. False tells the caller that the list is exhausted.
        int newServerAddressIndex = args.getServerAddressIndex() + 1;
        if (newServerAddressIndex >= ArrayExtensions.getLength(getServerAddresses()))
            return false;

        // A server index beyond the end of a credential array keeps the credentials already in the
        // args. Shorter arrays therefore reuse the last credentials that were applied.
        if (newServerAddressIndex < ArrayExtensions.getLength(_turnUsernames))
            args.setUsername(_turnUsernames[newServerAddressIndex]);
        if (newServerAddressIndex < ArrayExtensions.getLength(_turnPasswords))
            args.setPassword(_turnPasswords[newServerAddressIndex]);
        if (newServerAddressIndex < ArrayExtensions.getLength(_turnRealms))
            args.setRealm(_turnRealms[newServerAddressIndex]);

        args.setServerAddress(getServerAddresses()[newServerAddressIndex]);
        args.setServerAddressIndex(newServerAddressIndex);
        // The next server starts over at attempt 0 with no nonce.
        serverAllocate(args);
        return true;
    }

    /**
     * Called when an allocation request succeeds.
     * @param args ICESendRequestSuccessArgs.
     */
    final void serverAllocateSuccess(ICESendRequestSuccessArgs args)
    {
        if (args.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while allocating for {1} stream.", new String[]
                {
                    IntegerExtensions.toString(args.getDiscardedPacketCount()),
                    this.getSdpMediaType()
                });
            }
        }

        ICEServerAllocateArgs allocateArgs = (ICEServerAllocateArgs)args.getDynamicValue(_serverAllocateArgsKey);

        // Throw an error if the source of the response does not match
        // the targeted endpoint.
        if (!args.getRemoteAddress().equals(allocateArgs.getServerAddress()))
        {
            // A response from any address other than the targeted server is handled like a
            // failure: the next server is tried, or failure and complete are raised.
            String allocateError = StringExtensions.format(
                "TURN allocate response source {0} does not match targeted endpoint {1}.",
                args.getRemoteAddress().toString(),
                allocateArgs.getServerAddress().toString());
            Log.error(allocateError);

            if (!serverAllocateNext(allocateArgs))
            {
                Exception newException = new Exception(allocateError);
                raiseServerAllocateFailure(allocateArgs, newException);
                raiseServerAllocateComplete(allocateArgs);
            }
            return;
        }

        // Realm and nonce are taken from the request that succeeded, falling back to the args
        // realm and an empty nonce. They are stored on the relayed candidate together with the
        // credentials.
        STUNNonceAttribute nonceAttribute = args.getRequest().getNonce();
        STUNRealmAttribute realmAttribute = args.getRequest().getRealm();
        STUNLifetimeAttribute lifetime = args.getResponse().getLifetime();

        ICEUdpHostCandidate hostCandidate = allocateArgs.getHostCandidate();
        STUNXorMappedAddressAttribute xorMappedAddress = args.getResponse().getXorMappedAddress();
        STUNXorRelayedAddressAttribute xorRelayedAddress = args.getResponse().getXorRelayedAddress();

        // A wildcard relayed address is replaced with the TURN server's own IP, so the relayed
        // candidate is reachable.
        if (TransportAddress.isAny(xorRelayedAddress.getIPAddress()))
        {
            xorRelayedAddress.setIPAddress(allocateArgs.getServerAddress().getIPAddress());
        }

        // Success delivers both a server reflexive and a relayed candidate from one response, and
        // complete always follows success.
        raiseServerAllocateSuccess(
            allocateArgs,
            new ICEUdpServerReflexiveCandidate(
                xorMappedAddress.getIPAddress(),
                xorMappedAddress.getPort(),
                hostCandidate.getComponent(),
                hostCandidate,
                allocateArgs.getServerAddress()),
            new ICEUdpRelayedCandidate(
                xorRelayedAddress.getIPAddress(),
                xorRelayedAddress.getPort(),
                hostCandidate.getComponent(),
                hostCandidate,
                new TransportAddress(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort()),
                allocateArgs.getServerAddress(),
                lifetime.getLifetime(),
                allocateArgs.getUsername(),
                realmAttribute == null ? allocateArgs.getRealm() : realmAttribute.getValue(),
                allocateArgs.getPassword(),
                nonceAttribute == null ? StringExtensions.empty : nonceAttribute.getValue()));

        // Complete is raised after success so that callers see the candidates first.
        raiseServerAllocateComplete(allocateArgs);
    }

    private void serverBind(ICEServerBindArgs args)
    {
        serverBind(args, 0, null);
    }

    private void serverBind(final ICEServerBindArgs args, int attempt, String nonce)
    {
        // Initialize message.
        STUNBindingRequest request = new STUNBindingRequest();

        // Add nonce if available.
        if (!StringExtensions.isNullOrEmpty(nonce))
            request.setNonce(new STUNNonceAttribute(nonce));

        // Send request.
        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, args.getServerAddress());
        sendRequestArgs.setAttempt(attempt);
        // Binding gives up on a server after 7 attempts.
        sendRequestArgs.setMaxAttempts(7);
        sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>()
        {
            public void invoke(ICESendRequestSuccessArgs args)
            {
                serverBindSuccess(args);
            }
        });
        sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>()
        {
            public void invoke(ICESendRequestFailureArgs args)
            {
                serverBindFailure(args);
            }
        });
        sendRequestArgs.setDynamicValue(_serverBindArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
    }

    /**
     * Called when a bind request fails.
     * @param args ICESendRequestFailureArgs.
     */
    final void serverBindFailure(ICESendRequestFailureArgs args)
    {
        ICEServerBindArgs originalArgs = (ICEServerBindArgs)args.getDynamicValue(_serverBindArgsKey);

        // Late failures after completion are dropped, so no failure or complete event is raised
        // for them.
        if (getCompleted())
            return;

        if (args.getAttempt() >= args.getMaxAttempts())
        {
            String bindError = StringExtensions.format(
                "STUN bind request to {0} failed after several attempts. {1}",
                originalArgs.getServerAddress().toString(),
                args.getException().getMessage());
            Log.error(bindError);

            if (!serverBindNext(originalArgs))
            {
                Exception newException = new Exception(bindError, args.getException());
                raiseServerBindFailure(originalArgs, newException);
                raiseServerBindComplete(originalArgs);
            }
            return;
        }

        String nonce = null;
        if (args.getRequest().getNonce() != null)
        {
            nonce = args.getRequest().getNonce().getValue();
        }

        // Unlike allocation, only a server error counts as a new attempt here. Stale nonce and
        // alternate server retries reuse the current attempt number.
        if (args.getException() instanceof STUNStaleNonceException ||
            args.getException() instanceof STUNTryAlternateException ||
            args.getException() instanceof STUNServerErrorException)
        {
            int newAttempt = args.getAttempt();

            if (args.getException() instanceof STUNStaleNonceException)
            {
                STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
                // A stale nonce response replaces the nonce for the retry. The bind request
                // carries no realm or credentials.
                nonce = staleNonceException.getNonce().getValue();
            }
            else if (args.getException() instanceof STUNTryAlternateException)
            {
                STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)args.getException();
                TransportAddress alternateRemoteAddress = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                originalArgs.setServerAddress(alternateRemoteAddress);
            }
            else
            {
                // Increment attempt.
                newAttempt++;
            }

            ManagedThread.sleep(20);
            serverBind(originalArgs, newAttempt, nonce);
        }
        else
        {
            String bindError = StringExtensions.format(
                "STUN bind request to {0} failed: {1}",
                originalArgs.getServerAddress().toString(),
                args.getException().getMessage());
            Log.error(bindError);
            if (!serverBindNext(originalArgs))
            {
                Exception newException = new Exception(bindError, args.getException());
                raiseServerBindFailure(originalArgs, newException);
                raiseServerBindComplete(originalArgs);
            }
        }
    }

    private boolean serverBindNext(ICEServerBindArgs args)
    {
        int newServerAddressIndex = args.getServerAddressIndex() + 1;
        if (newServerAddressIndex >= ArrayExtensions.getLength(getServerAddresses()))
            return false;
        // Bind fallback moves to the next server address only; there are no credentials to change.
        args.setServerAddress(getServerAddresses()[newServerAddressIndex]);
        args.setServerAddressIndex(newServerAddressIndex);
        serverBind(args);
        return true;
    }

    /**
     * Called when a bind request succeeds.
     * @param args ICESendRequestSuccessArgs.
     */
    final void serverBindSuccess(ICESendRequestSuccessArgs args)
    {
        if (args.getDiscardedPacketCount() > 0)
        {
            if (Log.getIsWarnEnabled())
            {
                Log.warnFormat("{0} packets discarded while binding for {1} stream.", new String[]
                {
                    IntegerExtensions.toString(args.getDiscardedPacketCount()),
                    this.getSdpMediaType()
                });
            }
        }

        ICEServerBindArgs bindArgs = (ICEServerBindArgs)args.getDynamicValue(_serverBindArgsKey);

        // Throw an error if the source of the response does not match
        // the targeted endpoint.
        if (!args.getRemoteAddress().equals(bindArgs.getServerAddress()))
        {
            // A response from an unexpected source is treated as a failure, and the next server
            // address is tried.
            String bindError = StringExtensions.format(
                "STUN bind response source {0} does not match targeted endpoint {1}.",
                args.getRemoteAddress().toString(),
                bindArgs.getServerAddress().toString());
            Log.error(bindError);

            if (!serverBindNext(bindArgs))
            {
                Exception newException = new Exception(bindError);
                raiseServerBindFailure(bindArgs, newException);
                raiseServerBindComplete(bindArgs);
            }
            return;
        }

        String ipAddress = null;
        int port = 0;

        ICEUdpHostCandidate hostCandidate = bindArgs.getHostCandidate();
        STUNXorMappedAddressAttribute xorMappedAddress = args.getResponse().getXorMappedAddress();
        // XOR-MAPPED-ADDRESS is preferred, with MAPPED-ADDRESS as the fallback. If neither is
        // present, the candidate is built with a null IP address and port 0.
        if (xorMappedAddress != null)
        {
            ipAddress = xorMappedAddress.getIPAddress();
            port = xorMappedAddress.getPort();
        }
        else
        {
            STUNMappedAddressAttribute mappedAddress = args.getResponse().getMappedAddress();
            if (mappedAddress != null)
            {
                ipAddress = mappedAddress.getIPAddress();
                port = mappedAddress.getPort();
            }
        }

        raiseServerBindSuccess(
            bindArgs,
            new ICEUdpServerReflexiveCandidate(
                ipAddress,
                port,
                hostCandidate.getComponent(),
                hostCandidate,
                bindArgs.getServerAddress()));

        raiseServerBindComplete(bindArgs);
    }

    /**
     * Sets the ICE agent.
     * @param value The ICE agent.
     */
    void setAgent(ICEAgent value)
    {
        _agent = value;
    }

    /**
     * Set the CNAME used in RTCP messages.
     * @param value The CNAME value.
     */
    void setCname(String value)
    {
        _cname = value;
    }

    /**
     * Sets the stream to completed.
     */
    public void setCompleted()
    {
        // Components are completed before the stream flag is set. The failure handlers check that
        // flag to stop retries.
        for (ICEComponent candidate : getComponents())
        {
            candidate.setCompleted();
        }
        __completed = true;
    }

    /**
     * Sets the ICE components.
     * @param value The ICE components.
     */
    private void setComponents(ICEComponent[] value)
    {
        _components = value;
    }

    /**
     * Sets the crypto attributes.
     * @param value The crypto attributes.
     */
    private void setCryptoAttributes(ArrayList value)
    {
        // The list is stored by reference, not copied.
        __cryptoAttributes = value;
    }

    /**
     * Sets the direction of the stream.
     * @param value The direction of the stream.
     */
    private void setDirection(Direction value)
    {
        _direction = value;
    }

    /**
     * Sets whether the stream is disabled.
     * @param value The value.
     */
    public void setDisabled(boolean value)
    {
        _disabled = value;
    }

    /**
     * Sets the DTLS certificate.
     * @param value The DTLS certificate.
     */
    void setDtlsCertificate(Certificate value)
    {
        _dtlsCertificate = value;
    }

    /**
     * Sets the fingerprint attribute.
     * @param value The fingerprint attribute.
     */
    private void setFingerprintAttribute(SDPFingerprintAttribute value)
    {
        // A null fingerprint turns off DTLS offering but leaves any stored local fingerprint in
        // place.
        if (value == null)
        {
            __offerDtls = false;
        }
        else
        {
            __dtlsLocalFingerprint = value.getFingerprint();
            __dtlsLocalFingerprintAlgorithm = value.getHashFunction();
        }
    }

    /**
     * Sets the index that identifies the stream in the SDP offer/answer.
     * @param value The index that identifies the stream in the SDP offer/answer.
     */
    private void setIndex(int value)
    {
        _index = value;
    }

    /**
     * Sets the password used to identify the local client.
     * @param value The password used to identify the local client.
     */
    void setPassword(String value)
    {
        _password = value;
    }

    /**
     * Sets the password used to identify the peer.
     * @param value The password used to identify the peer.
     */
    void setPeerPassword(String value)
    {
        _peerPassword = value;
    }

    /**
     * Sets the username used to identify the peer.
     * @param value The username used to identify the peer.
     */
    void setPeerUsername(String value)
    {
        _peerUsername = value;
    }

    /**
     * Sets the protocol.
     * @param value The protocol.
     */
    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    /**
     * Sets the remote fingerprint attribute.
     * @param value The remote fingerprint attribute.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute value)
    {
        // A null remote fingerprint turns DTLS use off. A non-null one does not turn it on.
        if (value == null)
        {
            __useDtls = false;
        }
        else
        {
            __dtlsRemoteFingerprint = value.getFingerprint();
            __dtlsRemoteFingerprintAlgorithm = value.getHashFunction();
        }
    }

    /**
     * Sets the RTP mode.
     * @param value The RTP mode.
     */
    private void setRtpMode(RtpMode value)
    {
        _rtpMode = value;
    }

    /**
     * Sets the SDP media type.
     * @param value The SDP media type.
     */
    private void setSdpMediaType(String value)
    {
        _sdpMediaType = value;
    }

    /**
     * Sets the set of ICE server addresses used when performing STUN/TURN.
     * @param value The set of ICE server addresses used when performing STUN/TURN.
     */
    private void setServerAddresses(TransportAddress value[])
    {
        _serverAddresses = value;
    }

    /**
     * Sets the username used to identify the local client.
     * @param value The username used to identify the local client.
     */
    void setUsername(String value)
    {
        _username = value;
    }

    /**
     * Creates an SDP media description from an ICE media stream.
     * @param offerStream The offer stream.
     * @return The new SDP media description.
     */
    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream offerStream)
    {
        // Create a media description.
        SDPMedia media;
        StreamProtocol protocol = offerStream.getProtocol();
        if (protocol == StreamProtocol.Sctp)
        {
            // Port 0 signals a disabled stream, and 1 is a placeholder for enabled ones.
            String transportProtocol = SDPSctpMedia.getDtlsSctpTransportProtocol();
            media = new SDPSctpMedia(
                offerStream.getSdpMediaType(),
                offerStream.getDisabled() ? 0 : 1,
                transportProtocol,
                offerStream.getSctpProtocol());
        }
        else
        {
            // Get the RTP payload types.
            int payloadTypes[] = new int[ArrayExtensions.getLength(offerStream.getMediaFormats())];
            for (int i = 0; i < ArrayExtensions.getLength(offerStream.getMediaFormats()); i++)
            {
                payloadTypes[i] = offerStream.getMediaFormats()[i].getRtpPayloadType();
            }

            // Setup media description
            boolean encrypted = offerStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(offerStream.getCryptoAttributes()) > 0;
            // The profile depends on whether a fingerprint or crypto attributes exist.
            String transportProtocol = SDPRtpAvpMedia.fromRtpMode(offerStream.getRtpMode(), encrypted);
            media = new SDPRtpAvpMedia(
                offerStream.getSdpMediaType(),
                offerStream.getDisabled() ? 0 : 1,
                transportProtocol,
                payloadTypes);
        }
        SDPMediaDescription mediaDescription = new SDPMediaDescription(media);

        // Add connection data.
        if (offerStream.getProtocol() == StreamProtocol.Rtp)
            mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
        // Placeholder addresses go into the connection data and the RTCP attribute.
        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));

        // Add ufrag and password.
        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(offerStream.getUsername()));
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(offerStream.getPassword()));

        // Direction and rtcp-mux are written only for RTP streams.
        if (offerStream.getProtocol() == StreamProtocol.Rtp)
        {
            // Add direction.
            if (offerStream.getDirection() == Direction.SendReceive)
                mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
            else if (offerStream.getDirection() == Direction.SendOnly)
                mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
            else if (offerStream.getDirection() == Direction.ReceiveOnly)
                mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
            else if (offerStream.getDirection() == Direction.Inactive)
                mediaDescription.addMediaAttribute(new SDPInactiveAttribute());

            // Add rtcp-mux.
            if (offerStream.getMultiplexRtpRtcp())
                mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
        }

        // Get the fingerprint.
        SDPFingerprintAttribute fingerprintAttribute = offerStream.getFingerprintAttribute();
        // For a Default role, a controlling agent offers actpass and any other role answers
        // active. This branch needs the agent to be set.
        if (fingerprintAttribute != null)
        {
            // Add the fingerprint.
            mediaDescription.addMediaAttribute(fingerprintAttribute);

            // Add the media-level setup attribute.
            if (offerStream.__encryptionRole == EncryptionRole.Default)
            {
                // Offerer's role depends on the ICE agent's role.
                if (offerStream.getAgent().getRole() == ICEAgentRole.Controlling)
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
                else
                    mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
            }
            else if (offerStream.__encryptionRole == EncryptionRole.Active)
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
            else if (offerStream.__encryptionRole == EncryptionRole.Passive)
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
        }
        else if (offerStream.getProtocol() == StreamProtocol.Sctp)
        {
            throw sneakyThrow(new Exception("SCTP streams must have a fingerprint attribute."));
        }

        // If there is no fingerprint attribute, we know we need to use crypto attributes.
        if (fingerprintAttribute == null)
        {
            // Add the crypto attributes.
            for (SDPCryptoAttribute cryptoAttribute : offerStream.getCryptoAttributes())
            {
                // Crypto attributes are written only when there is no fingerprint, so one
                // description never carries both DTLS and SDES keys.
                mediaDescription.addMediaAttribute(cryptoAttribute);
            }
        }

        // Add the SCTP or rtpmap attributes.
        if (offerStream.getProtocol() == StreamProtocol.Sctp)
        {
            // SCTP descriptions carry sctp-port and max-message-size instead of rtpmap lines.
            mediaDescription.addMediaAttribute(new SDPSctpPortAttribute(offerStream.getSctpPort()));
            mediaDescription.addMediaAttribute(new SDPSctpMaxMessageSizeAttribute(offerStream.getSctpMaxMessageSize()));
        }
        else
        {
            for (ICEMediaFormat format : offerStream.getMediaFormats())
            {
                mediaDescription.addMediaAttribute(
                    new SDPRtpMapAttribute(
                        format.getRtpPayloadType(),
                        format.getEncodingName(),
                        format.getClockRate(),
                        format.getEncodingParameters()));
            }
        }

        return mediaDescription;
    }

    /**
     * Creates an SDP media description from an ICE media stream.
     * @return The new SDP media description.
     */
    public SDPMediaDescription toSDPMediaDescription()
    {
        return toSDPMediaDescription(this);
    }

    /**
     * Creates SDP media descriptions from ICE media streams.
     * @param offerStreams The offer streams.
     * @return The new SDP media descriptions.
     */
    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream offerStreams[])
    {
        ArrayList mediaDescriptions = new ArrayList();
        for (ICEMediaStream offerStream : offerStreams)
        {
            mediaDescriptions.add(toSDPMediaDescription(offerStream));
        }
        return (SDPMediaDescription[])mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    /**
     * Returns the SDP media type.
     * @return The SDP media type.
     */
    @Override
    public String toString()
    {
        return getSdpMediaType();
    }

    /**
     * Updates the DTLS.
     * @param isServer Whether we're a server.
     **/
    public void updateEncryption(boolean isServer)
    {
        // DTLS components are updated only when DTLS is in use. Otherwise this call does nothing.
        if (__useDtls)
        {
            for (ICEComponent component : getComponents())
            {
                component.updateDtls(isServer);
            }
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The generic cast lets a checked Exception leave methods that do not declare it. Erasure
        // removes the cast at run time, so the original exception object propagates unchanged. The
        // RuntimeException return type exists only so callers can write "throw sneakyThrow(...)"
        // and satisfy flow analysis; this method never returns normally.
        throw (T)thrown;
    }
}
