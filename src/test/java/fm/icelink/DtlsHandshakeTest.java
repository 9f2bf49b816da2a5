/*
 * Runs real DTLS handshakes between a DTLSClient and a DTLSServer over loopback UDP. transport()
 * wraps a socket in a DTLSUdpTransport whose outgoing datagrams can be dropped by sequence number,
 * and starts a receive loop that feeds incoming datagrams to it. handshake() runs the server's
 * accept on a pooled thread while the client connects on the test thread, then returns both
 * endpoints and the fingerprints each one saw. The tests check the agreed SRTP profile, matching
 * exported keying material, the certificates exchanged, retransmission after lost flights, and
 * refusal of an unexpected server certificate.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.SingleAction;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/**
 * Two peers over UDP sockets on 127.0.0.1, each behind a DTLSUdpTransport as ICEComponent sets
 * one up.
 */
public class DtlsHandshakeTest
{
    /**
     * A cached pool gives each receive loop and each server accept a thread of its own; tearDown
     * stops it with shutdownNow.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Fresh certificates for each test instance; the tests compare their SHA-256 fingerprints with
     * what each side reports.
     */
    private final Certificate clientCertificate = Certificate.generateCertificate("client"), serverCertificate = Certificate.generateCertificate("server");

    @After
    public void tearDown()
    {
        threads.shutdownNow();
    }

    /**
     * A transport on its own socket, sending to the other port; the datagrams whose numbers are
     * listed are lost on the way out.
     */
    private DTLSUdpTransport transport(final DatagramSocket socket, final int remotePort, final int... lost)
    {
        // Numbers every outgoing datagram from 0 in sending order, dropped ones included; with
        // lost {0, 1, 2, 3, 9}, the first four and the tenth never reach the socket.
        final AtomicInteger sent = new AtomicInteger();
        final DTLSUdpTransport transport = new DTLSUdpTransport(1500, new SingleAction<byte[]>()
        {
            public void invoke(byte[] datagram)
            {
                try
                {
                    int number = sent.getAndIncrement();
                    for (int drop : lost)
                    {
                        if (drop == number)
                        {
                            return;
                        }
                    }
                    // Datagrams that are kept go to the other peer's port on the loopback address.
                    socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), remotePort));
                }
                catch (Exception ex)
                {
                    // invoke cannot throw checked exceptions, so send failures are wrapped.
                    throw new RuntimeException(ex);
                }
            }
        });
        threads.submit(new Callable<Void>()
        {
            public Void call() throws Exception
            {
                // The loop runs until the socket is closed; a receive blocked at that point ends
                // with an exception instead, which finishes the task.
                while (!socket.isClosed())
                {
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(packet);
                    // Only the bytes actually received are copied out of the 2048-byte buffer, so
                    // the transport never sees leftover bytes from an earlier datagram.
                    transport.deliverReceivedPacket(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
                return null;
            }
        });
        return transport;
    }

    /**
     * Runs a handshake; each side records the certificate it was shown.
     */
    private Object[] handshake(int[] serverLosses, final String expectedServerFingerprint) throws Exception
    {
        // Both sockets bind to ephemeral loopback ports, and try-with-resources closes them on
        // every return, which ends their receive loops.
        try (DatagramSocket clientSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket serverSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            final DTLSUdpTransport clientTransport = transport(clientSocket, serverSocket.getLocalPort());
            // Only the server's outgoing datagrams are subject to loss.
            final DTLSUdpTransport serverTransport = transport(serverSocket, clientSocket.getLocalPort(), serverLosses);
            final DTLSServer server = new DTLSServer(serverCertificate);
            // The server supports only the _80 profile while the client offers _80 and _32, so _80
            // is the profile both should select.
            server.setSupportedSrtpProtectionProfiles(new int[] { SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 });
            final AtomicReference<String> seenClient = new AtomicReference<String>(), seenServer = new AtomicReference<String>();
            server.addClientCertificateReceived(new SingleAction()
            {
                public void invoke(Object args)
                {
                    seenClient.set(((TLSClientCertificateReceivedArgs)args).getClientCertificate().getCertificates()[0].getSha256FingerprintString());
                }
            });
            DTLSClient client = new DTLSClient(clientCertificate);
            client.setSupportedSrtpProtectionProfiles(new int[] { SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80, SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 });
            client.getAuthentication().addServerCertificateReceived(new SingleAction()
            {
                public void invoke(Object args)
                {
                    String fingerprint = ((TLSServerCertificateReceivedArgs)args).getServerCertificate().getCertificates()[0].getSha256FingerprintString();
                    seenServer.set(fingerprint);
                    // Throwing from this callback is how the client refuses the server's
                    // certificate and aborts its handshake.
                    if (!fingerprint.equals(expectedServerFingerprint))
                    {
                        throw new IllegalStateException("The server's certificate is not the one expected.");
                    }
                }
            });
            // accept blocks until the client's flights arrive, so it must run on another thread
            // while connect runs here.
            Future<DTLSTransport> accepted = threads.submit(new Callable<DTLSTransport>()
            {
                public DTLSTransport call() throws Exception
                {
                    return new DTLSServerProtocol().accept(server, serverTransport);
                }
            });
            DTLSTransport connection;
            try
            {
                connection = new DTLSClientProtocol().connect(client, clientTransport);
            }
            catch (Exception ex)
            {
                // After the client refuses, the server must also fail within 10 seconds; a server
                // that succeeds fails the test, and a timeout propagates out and fails it too. A
                // null result marks a refused handshake.
                try
                {
                    accepted.get(10, TimeUnit.SECONDS);
                    fail("the server finished a handshake the client refused");
                }
                catch (java.util.concurrent.ExecutionException expected)
                {
                }
                return null;
            }
            // On success, both connections are closed and the result holds the client, the server,
            // the client fingerprint the server saw and the server fingerprint the client saw, in
            // that order.
            accepted.get(10, TimeUnit.SECONDS).close();
            connection.close();
            return new Object[] { client, server, seenClient.get(), seenServer.get() };
        }
    }

    @Test
    public void peersAgreeOnSrtpKeysAndSeeEachOthersCertificates() throws Exception
    {
        // No losses, and the expected fingerprint is that of the real server certificate.
        Object[] result = handshake(new int[0], serverCertificate.toX509().getSha256FingerprintString());
        DTLSClient client = (DTLSClient)result[0];
        DTLSServer server = (DTLSServer)result[1];
        assertEquals(SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80, client.getSelectedSrtpProtectionProfile());
        assertEquals(SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80, server.getSelectedSrtpProtectionProfile());
        // The 60 bytes exported under the DTLS-SRTP label must be identical on both sides.
        byte[] clientKeys = client.getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60);
        assertEquals(60, clientKeys.length);
        assertArrayEquals(clientKeys, server.getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
        // result[2] is what the server saw from the client, and result[3] is what the client saw
        // from the server.
        assertEquals(clientCertificate.toX509().getSha256FingerprintString(), result[2]);
        assertEquals(serverCertificate.toX509().getSha256FingerprintString(), result[3]);
    }

    @Test
    public void lostFlightsAreSentAgain() throws Exception
    {
        // The server's whole first flight is lost once (ServerHello to ServerHelloDone), and so is
        // its Finished at the end (after the flight sent again and the ChangeCipherSpec): the
        // client repeats its flights, and the server answers again, the second time once done.
        Object[] result = handshake(new int[] { 0, 1, 2, 3, 9 }, serverCertificate.toX509().getSha256FingerprintString());
        // Identical keying material shows the handshake completed despite the dropped datagrams.
        assertArrayEquals(((DTLSClient)result[0]).getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60), ((DTLSServer)result[1]).getContext().exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
    }

    @Test
    public void aCertificateThatIsNotTheExpectedOneIsRefused() throws Exception
    {
        // A fingerprint from another certificate makes the client throw, so handshake returns
        // null.
        assertNull(handshake(new int[0], Certificate.generateCertificate("other").toX509().getSha256FingerprintString()));
    }
}
