/*
 * Tests ICEAgent end to end. A TURN server runs once for the whole class. pair() builds a
 * controlling and a controlled Peer whose agents pass local candidates straight into each other
 * and push state changes and received RTP, RTCP and SCTP into queues. Each test starts both agents
 * and polls those queues with timeouts. The cases cover a host connection with DTLS-SRTP carrying
 * RTP both ways and RTCP on close, a relay-only controlling side through TURN, checks sent with a
 * wrong peer password, and one SCTP message.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two agents in one JVM on 127.0.0.1, each with one stream set up as Link sets them up, handing
 * their candidates straight to each other.
 */
public class IceAgentTest
{
    /**
     * One certificate, generated once, is shared by both agents.
     */
    private static final Certificate certificate = Certificate.generateCertificate("test");

    @BeforeClass
    public static void startTurnServer() throws Exception
    {
        // TurnServer is static; the relay test reads its port.
        TurnServer.start();
    }

    @AfterClass
    public static void stopTurnServer()
    {
        TurnServer.stop();
    }

    private static class Peer
    {
        final ICEMediaStream stream;
        final ICEAgent agent;
        /**
         * other must be set before start, as pair() does, because candidates are handed to
         * other.agent as soon as they are gathered.
         */
        Peer other;
        /**
         * Holds RTP packets, individual RTCP packets and SCTP messages in arrival order, so tests
         * check both type and order.
         */
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        final LinkedBlockingQueue<ICEAgentState> states = new LinkedBlockingQueue<ICEAgentState>();

        Peer(ICEAgentRole role, StreamProtocol protocol, TransportAddress[] servers)
        {
            // An RTP stream gets one VP8 format with payload type 96 at 90000; an SCTP stream gets
            // no media formats.
            stream = new ICEMediaStream(servers, protocol == StreamProtocol.Rtp ? new ICEMediaFormat[] { new ICEMediaFormat(96, "VP8", 90000, null) } : new ICEMediaFormat[0], "video", protocol, RtpMode.Extended,
                Direction.SendReceive, new EncryptionMode[] { EncryptionMode.Default }, EncryptionRole.Default, true, true, "webrtc-datachannel", 65536, 5000, 65536, 0);
            // The role name supplies the strings passed in, for example "Controlling" and
            // "Controlling-password".
            agent = new ICEAgent(role, new ICEMediaStream[] { stream }, role.name(), role.name() + "-password", certificate, role.name())
            {
                @Override
                void onLocalCandidate(int streamIndex, String candidateLine)
                {
                    other.agent.addRemoteCandidate(streamIndex, candidateLine);
                }

                @Override
                void onStateChange(ICEAgentState state)
                {
                    states.add(state);
                }

                @Override
                void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream s, ICEMediaFormat format)
                {
                    received.add(packet);
                }

                @Override
                void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream s)
                {
                    received.addAll(java.util.Arrays.asList(packets));
                }

                @Override
                void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream s)
                {
                    received.add(message);
                }
            };
            stream.initializeEncryption(true, EncryptionRole.Default);
        }

        void start(String... turn)
        {
            agent.start(new ICELocalAddress[] { new ICELocalAddress("127.0.0.1", 0) }, -1, -1, turn.length > 0 ? new String[] { turn[0] } : null,
                turn.length > 0 ? new String[] { turn[1] } : null, turn.length > 0 ? new String[] { turn[2] } : null);
        }
    }

    private static Peer[] pair(StreamProtocol protocol, TransportAddress[] controllingServers)
    {
        // Only the controlling side gets TURN servers; the controlled side gets none.
        Peer a = new Peer(ICEAgentRole.Controlling, protocol, controllingServers), b = new Peer(ICEAgentRole.Controlled, protocol, new TransportAddress[0]);
        a.other = b;
        b.other = a;
        // Each stream is initialised from the other's description before either agent starts.
        a.stream.initialize(b.stream);
        b.stream.initialize(a.stream);
        return new Peer[] { a, b };
    }

    /**
     * Payload type 96 matches the VP8 format; the first payload byte varies so packets can be told
     * apart.
     */
    private static RTPPacket packet(int payloadByte)
    {
        RTPPacket packet = new RTPPacket(new byte[] { (byte)payloadByte, 2, 3 });
        packet.setPayloadType((byte)96);
        packet.setTimestamp(1000);
        return packet;
    }

    @Test
    public void hostCandidatesConnectWithDtlsSrtpAndCarryRtpRtcpAndBye() throws Exception
    {
        Peer[] peers = pair(StreamProtocol.Rtp, new TransportAddress[0]);
        peers[0].start();
        peers[1].start();
        // The first state each agent reports must be Connected.
        assertEquals(ICEAgentState.Connected, peers[0].states.poll(20, TimeUnit.SECONDS));
        assertEquals(ICEAgentState.Connected, peers[1].states.poll(20, TimeUnit.SECONDS));
        assertNotNull(peers[0].stream.getComponents()[0].getActiveCandidatePair());
        // The controlled side's component uses default encryption, which is DTLS-SRTP set up by
        // initializeEncryption.
        assertEquals(EncryptionMode.Default, peers[1].stream.getComponents()[0].getEncryptor().getEncryptionMode());

        peers[0].stream.sendRTP(packet(7));
        RTPPacket received = (RTPPacket)peers[1].received.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 7, 2, 3 }, received.getPayload());
        peers[1].stream.sendRTP(packet(8));
        assertArrayEquals(new byte[] { 8, 2, 3 }, ((RTPPacket)peers[0].received.poll(5, TimeUnit.SECONDS)).getPayload());

        // The closing side sends its sender report and BYE; the other hears them and closes.
        peers[0].agent.close();
        // Peer b must hear a sender report, then a BYE, then report Closed.
        assertTrue(peers[1].received.poll(5, TimeUnit.SECONDS) instanceof RTCPSrPacket);
        assertTrue(peers[1].received.poll(5, TimeUnit.SECONDS) instanceof RTCPByePacket);
        assertEquals(ICEAgentState.Closed, peers[1].states.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void relayOnlyAgentConnectsThroughTurn() throws Exception
    {
        Peer[] peers = pair(StreamProtocol.Rtp, new TransportAddress[] { new TransportAddress("127.0.0.1", TurnServer.port) });
        // With private and public candidates both suppressed, the controlling side's only
        // candidate is relayed, as the assertion below confirms.
        peers[0].agent.setSuppressPrivateCandidates(true);
        peers[0].agent.setSuppressPublicCandidates(true);
        // TURN credentials, in start's order: user, realm, password.
        peers[0].start("alice", "test.realm", "secret");
        peers[1].start();
        assertEquals(ICEAgentState.Connected, peers[0].states.poll(30, TimeUnit.SECONDS));
        assertTrue(peers[0].stream.getComponents()[0].getActiveCandidatePair().getLocalCandidate() instanceof ICEUdpRelayedCandidate);
        assertEquals(ICEAgentState.Connected, peers[1].states.poll(10, TimeUnit.SECONDS));
        // Counted as payload, as over a host pair, not as the Send indication that carried it.
        assertEquals(3, peers[0].stream.sendRTP(packet(5)));
        // The three payload bytes arrive intact on the controlled side.
        assertArrayEquals(new byte[] { 5, 2, 3 }, ((RTPPacket)peers[1].received.poll(5, TimeUnit.SECONDS)).getPayload());
        peers[0].agent.close();
        peers[1].agent.close();
    }

    @Test
    public void checksWithTheWrongPasswordAreRefused() throws Exception
    {
        Peer[] peers = pair(StreamProtocol.Rtp, new TransportAddress[0]);
        // The controlling side is given a wrong peer password, so the checks it sends to b carry
        // credentials that b rejects.
        peers[0].stream.setPeerPassword("not the password");
        peers[0].start();
        peers[1].start();
        // b reports no state at all within 3 seconds, and neither side has an active pair.
        assertNull(peers[1].states.poll(3, TimeUnit.SECONDS));
        assertNull(peers[0].stream.getComponents()[0].getActiveCandidatePair());
        assertNull(peers[1].stream.getComponents()[0].getActiveCandidatePair());
        // b's own checks still succeed, so its first pair is Succeeded even though no pair becomes
        // active.
        assertTrue(peers[1].stream.getComponents()[0].getCheckList().getCandidatePairs()[0].getState() == ICECandidatePairState.Succeeded);
        peers[0].agent.close();
        peers[1].agent.close();
    }

    @Test
    public void sctpMessageCrosses() throws Exception
    {
        // An SCTP stream with no media formats.
        Peer[] peers = pair(StreamProtocol.Sctp, new TransportAddress[0]);
        peers[0].start();
        peers[1].start();
        assertEquals(ICEAgentState.Connected, peers[0].states.poll(20, TimeUnit.SECONDS));
        assertEquals(ICEAgentState.Connected, peers[1].states.poll(20, TimeUnit.SECONDS));
        SCTPMessage message = new SCTPMessage("hello".getBytes("UTF-8"));
        message.setPayloadType(51);
        // Sent from the controlled side; the payload and payload type 51 must arrive unchanged at
        // the controlling side.
        peers[1].stream.sendSCTP(new SendSCTPArgs(null, 3, message));
        SCTPMessage received = (SCTPMessage)peers[0].received.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", new String(received.getPayload(), "UTF-8"));
        assertEquals(51, received.getPayloadType());
        peers[0].agent.close();
    }
}
