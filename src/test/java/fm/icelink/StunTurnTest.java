/*
 * Runs STUN and TURN exchanges over real loopback UDP sockets against an external TURN server
 * process that TurnServer starts once for the class and stops after it. The exchange helper
 * resends one request until an answer arrives, checks that the transaction ID matches, and returns
 * the parsed response. The tests cover a binding request, the two-step long-term-credential
 * allocation (a refusal that carries realm and nonce, then a signed request), and parser rejection
 * of corrupted, truncated or non-STUN bytes along with address-type helpers.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against Debian's coturn (TurnServer).
 */
public class StunTurnTest
{
    @BeforeClass
    public static void startTurnServer() throws Exception
    {
        // Runs once before any test and picks the port that exchange sends to.
        TurnServer.start();
    }

    @AfterClass
    public static void stopTurnServer()
    {
        // Runs after every test in the class and destroys the server process.
        TurnServer.stop();
    }

    /**
     * Sends a request until an answer comes, for up to ten seconds while the server starts.
     */
    private static STUNMessage exchange(DatagramSocket socket, STUNMessage request) throws Exception
    {
        // The same bytes are resent on every attempt, so the transaction ID stays the same across
        // retries.
        byte[] bytes = request.getBytes();
        // 40 attempts of 250 ms each give the ten seconds.
        socket.setSoTimeout(250);
        for (int attempt = 0; attempt < 40; attempt++)
        {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), TurnServer.port));
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            try
            {
                socket.receive(answer);
            }
            catch (SocketTimeoutException ex)
            {
                // A timeout means no answer yet, so the request is sent again.
                continue;
            }
            STUNMessage response = STUNMessage.parseBytes(answer.getData(), 0, answer.getLength());
            // An answer for another transaction fails the test rather than being skipped.
            assertArrayEquals(request.getTransactionId(), response.getTransactionId());
            return response;
        }
        throw new AssertionError("the TURN server did not answer");
    }

    @Test
    public void bindingGivesTheSocketsAddress() throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            STUNMessage response = exchange(socket, new STUNBindingRequest());
            assertEquals(STUNMessage.SuccessResponse, response.getMessageClass());
            assertEquals(new TransportAddress("127.0.0.1", socket.getLocalPort()),
                new TransportAddress(response.getXorMappedAddress().getIPAddress(), response.getXorMappedAddress().getPort()));
        }
    }

    @Test
    public void allocateNeedsLongTermCredentialsThenRelays() throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            STUNAllocateRequest request = new STUNAllocateRequest();
            request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
            // The first request carries no credentials and is expected to be refused with a 401.
            request.setEvenPort(new STUNEvenPortAttribute(false));
            request.setUsername(new STUNUsernameAttribute("alice"));
            STUNMessage refusal = exchange(socket, request);
            // The error response is turned into a typed exception carrying the realm and nonce
            // that the signed retry must echo.
            Exception error = refusal.getErrorException();
            assertTrue(error instanceof STUNUnauthorizedException);
            String realm = ((STUNUnauthorizedException)error).getRealm().getValue();
            assertEquals("test.realm", realm);
            String nonce = ((STUNUnauthorizedException)error).getNonce().getValue();

            STUNAllocateRequest signed = new STUNAllocateRequest();
            signed.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
            signed.setUsername(new STUNUsernameAttribute("alice"));
            signed.setRealm(new STUNRealmAttribute(realm));
            signed.setNonce(new STUNNonceAttribute(nonce));
            // The long-term key is built from username, realm and password, which must match the
            // user and realm the server was started with.
            signed.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("alice", realm, "secret")));
            STUNMessage allocation = exchange(socket, signed);
            assertNull(allocation.getErrorException());
            assertEquals(STUNMessage.SuccessResponse, allocation.getMessageClass());
            assertEquals("127.0.0.1", allocation.getXorRelayedAddress().getIPAddress());
            // The relay port must fall in the range the server was started with.
            assertTrue(allocation.getXorRelayedAddress().getPort() >= 49200 && allocation.getXorRelayedAddress().getPort() <= 49300);
            assertTrue(allocation.getLifetime().getLifetime() > 0);
            // The mapped port is the client socket's own, as in the binding test.
            assertEquals(socket.getLocalPort(), allocation.getXorMappedAddress().getPort());
        }
    }

    @Test
    public void refusesWhatIsNotAWellFormedMessage() throws Exception
    {
        byte[] bytes = new STUNBindingRequest().getBytes();
        assertEquals(STUNMessage.Binding, STUNMessage.parseBytes(bytes, 0, bytes.length).getMethod());
        // Corrupting the final byte must make an otherwise valid message fail to parse.
        bytes[bytes.length - 1] ^= 1;
        // The three inputs are the corrupted message, ASCII text, and a binding request cut to 24
        // bytes.
        for (byte[] data : new byte[][] { bytes, "not a STUN message at all".getBytes("US-ASCII"), java.util.Arrays.copyOf(new STUNBindingRequest().getBytes(), 24) })
        {
            try
            {
                STUNMessage.parseBytes(data, 0, data.length);
                fail("refused");
            }
            catch (Exception expected)
            {
            }
        }
        assertEquals(AddressType.IPv6, LocalNetwork.getAddressType("::1"));
        assertEquals(AddressType.IPv4, LocalNetwork.getAddressType("127.0.0.1"));
        // 256 is out of range for an IPv4 octet, so no address type is given.
        assertNull(LocalNetwork.getAddressType("256.1.1.1"));
        assertTrue(TransportAddress.isAny("0.0.0.0"));
    }
}
