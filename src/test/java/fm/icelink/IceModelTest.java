/*
 * Tests ICE priority arithmetic for candidates and pairs, check-list ordering and nominated-pair
 * selection on one component, and an in-memory network of virtual UDP and TCP sockets. Each test
 * builds its own component through the helper, so no lists are shared between tests. The last test
 * connects a virtual TCP client to a listener that a TURN TCP allocation accepts on. It collects
 * the accepted server side through a callback into a blocking queue, then checks the framing that
 * the TCP message broker puts around sent data.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.Holder;
import fm.IntegerHolder;
import fm.SingleAction;
import fm.TcpConnectArgs;
import fm.UdpSocket;
import fm.BooleanHolder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Candidate and pair priorities (RFC 8445), the check and valid lists, and the virtual network.
 */
public class IceModelTest
{
    /**
     * Returns the first component of a newly built audio stream with no addresses or formats, so
     * each call gets its own check list and valid list.
     */
    private static ICEComponent component()
    {
        return new ICEMediaStream(new TransportAddress[0], new ICEMediaFormat[0], "audio", StreamProtocol.Rtp, RtpMode.Extended, Direction.SendReceive,
            new EncryptionMode[] { EncryptionMode.Default }, EncryptionRole.Default, true, true, null, 0, 0, 0, 0).getComponents()[0];
    }

    @Test
    public void prioritiesFollowTheFormulas() throws Exception
    {
        ICEComponent component = component();
        // A host candidate needs a real bound socket; port 0 lets the operating system pick a free
        // loopback port.
        UdpSocket socket = new UdpSocket(false);
        socket.bind("127.0.0.1", 0, new BooleanHolder(false));
        ICEUdpHostCandidate host = new ICEUdpHostCandidate(socket, null, component.getMediaStream(), component, 0);
        // With type preference 126 the priority is 2113929216 + 16776704 + 255 = 2130706175.
        host.setLocalPreference(65534);
        // 2^24 * 126 + 2^8 * 65534 + (256 - 1)
        assertEquals(2130706175L, host.getPriority());
        // No local preference is set here; the expected value, 1677721600 + 16776960 + 255 =
        // 1694498815, shows the default is 65535 with type preference 100.
        ICEUdpServerReflexiveCandidate reflexive = new ICEUdpServerReflexiveCandidate("10.0.0.2", 4000, component, null, null);
        // 2^24 * 100 + 2^8 * 65535 + 255
        assertEquals(1694498815L, reflexive.getPriority());
        // 2^24 * 0 + 2^8 * 65535 + 255
        assertEquals((65535L << 8) + 255, new ICEUdpRelayedCandidate("10.0.0.3", 4000, component, null, null, null, 0, null, null, null, null).getPriority());

        // The host candidate is the local side and the reflexive candidate is the remote side.
        ICECandidatePair pair = new ICECandidatePair(host, reflexive, component);
        // As controlling, G is the host's 2130706175 and D the reflexive 1694498815, so min is D
        // and the trailing bit is 1 because G > D.
        pair.assignPriority(ICEAgentRole.Controlling);
        // 2^32 * min(G, D) + 2 * max(G, D) + (G > D ? 1 : 0), G the controlling side's
        assertEquals(1694498815L * 4294967296L + 2 * 2130706175L + 1, pair.getPriority());
        // As controlled, G is the remote reflexive priority, which is below D, so the trailing bit
        // drops to 0 while min and max stay the same.
        pair.assignPriority(ICEAgentRole.Controlled);
        assertEquals(1694498815L * 4294967296L + 2 * 2130706175L, pair.getPriority());
        socket.close();
    }

    @Test
    public void checkListOrdersAndValidListGivesTheBestNominatedPair()
    {
        ICEComponent component = component();
        ICECandidatePair[] pairs = new ICECandidatePair[3];
        for (int i = 0; i < 3; i++)
        {
            // Every pair uses one candidate as both ends, so its priority is 2^32 * p + 2 * p and
            // ranks exactly as p does.
            ICECandidate local = new ICEUdpServerReflexiveCandidate("10.0.0.1", 1000 + i, component, null, null);
            // The priority field is overwritten directly so that the three pairs rank 9, 7, 5
            // regardless of the formula.
            local._priority = new long[] { 5, 9, 7 }[i];
            pairs[i] = new ICECandidatePair(local, local, component);
            pairs[i].assignPriority(ICEAgentRole.Controlling);
            component.getCheckList().addCandidatePair(pairs[i]);
        }
        // The check list holds pairs in descending priority, not insertion order: 9 (pairs[1]), 7
        // (pairs[2]), then 5 (pairs[0]).
        assertArrayEquals(new ICECandidatePair[] { pairs[1], pairs[2], pairs[0] }, component.getCheckList().getCandidatePairs());

        // Nothing is in the valid list yet, so there is no active pair.
        assertNull(component.getActiveCandidatePair());
        for (ICECandidatePair pair : pairs)
        {
            component.getValidList().addCandidatePair(pair);
        }
        pairs[0].setNominated(true);
        pairs[2].setNominated(true);
        // pairs[1] has the highest priority but is not nominated; of the nominated pairs, pairs[2]
        // (7) beats pairs[0] (5).
        assertSame(pairs[2], component.getActiveCandidatePair());
    }

    @Test
    public void virtualSocketsCarryDatagramsAndFramedStreams() throws Exception
    {
        VirtualAdapter adapter = new VirtualAdapter("192.168.7.1");
        // Both sockets share one adapter, so datagrams between them never leave the process.
        VirtualUdpSocket a = new VirtualUdpSocket(adapter), b = new VirtualUdpSocket(adapter);
        a.bind("192.168.7.1", 0);
        b.bind("192.168.7.1", 0);
        a.sendTo(new byte[] { 1, 2, 3 }, "192.168.7.1", b.getLocalPort());
        Holder<String> from = new Holder<String>(null);
        IntegerHolder port = new IntegerHolder(0);
        // receive fills the holders with the sender's address and port, which must be a's bound
        // port.
        assertArrayEquals(new byte[] { 1, 2, 3 }, b.receive(from, port));
        assertEquals(a.getLocalPort(), port.getValue());
        b.close();
        // After close, receive returns null instead of blocking or throwing.
        assertNull(b.receive(from, port));

        VirtualTcpSocket listener = new VirtualTcpSocket(adapter, 0);
        final LinkedBlockingQueue<VirtualTcpSocket> accepted = new LinkedBlockingQueue<VirtualTcpSocket>();
        // The callback runs for each accepted connection and hands its virtual socket to the
        // queue, where the test thread waits for it.
        TURNTcpAllocation allocation = new TURNTcpAllocation(new byte[12], null, listener, new TransportAddress("192.168.7.1", 3478), "u", "p", 600, new SingleAction<TURNSocketAcceptedArgs>()
        {
            public void invoke(TURNSocketAcceptedArgs args)
            {
                accepted.add(args.getVirtualSocket());
            }
        }, null);
        allocation.startAccepting();
        VirtualTcpSocket client = new VirtualTcpSocket(adapter);
        client.connectAsync(new TcpConnectArgs("192.168.7.1", listener.getLocalPort(), 1000));
        // poll returns null if nothing is accepted within five seconds, which would fail at the
        // receive below.
        VirtualTcpSocket server = accepted.poll(5, TimeUnit.SECONDS);
        // The broker writes a two-byte big-endian length before the data: 3 becomes 0, 3.
        new ICETcpMessageBroker(null, client, null).sendData(new byte[] { 9, 8, 7 });
        byte[] frame = new byte[16];
        // One receive yields the whole 5-byte frame, length prefix included.
        assertEquals(5, server.receive(frame));
        assertArrayEquals(new byte[] { 0, 3, 9, 8, 7 }, java.util.Arrays.copyOf(frame, 5));
        allocation.close();
        assertTrue(allocation.getIsClosed());
    }
}
