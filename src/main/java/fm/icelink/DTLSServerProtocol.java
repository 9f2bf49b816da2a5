/*
 * Runs the server side of one DTLS handshake over a DTLSUdpTransport and returns a DTLSTransport
 * for the finished connection. It builds a record layer, starting at DTLS 1.0, and a reliable
 * handshake whose hash buffers messages until the cipher suite fixes the PRF. The ClientHello is
 * parsed and handed to the DTLSServer through its notify and process calls first; only then are
 * its getters read for version, suite, extensions, key exchange and credentials. Any exception is
 * passed to the record layer's fail and rethrown.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

/**
 * The server side of a DTLS 1.0 handshake, driving a DTLSServer: the ClientHello, then its hello,
 * certificate, certificate request and done, the client's certificate, key exchange, certificate
 * verify, ChangeCipherSpec and Finished, and its own.
 */
public class DTLSServerProtocol
{
    public DTLSTransport accept(DTLSServer server, DTLSUdpTransport transport) throws Exception
    {
        TLSServerContext context = server.getContext();
        // Records carry DTLS 1.0 until the server picks its version below.
        DTLSRecordLayer records = new DTLSRecordLayer(transport, server, TLSProtocolVersion.getDtls10());
        // The deferred hash only buffers the ClientHello until commitHash.
        DTLSReliableHandshake handshake = new DTLSReliableHandshake(records, new TLSDeferredHash(context), DTLSClientProtocol.handshakeTimeoutMillis);
        try
        {
            DTLSServerHandshakeState state = new DTLSServerHandshakeState();
            // The server's getters below are read only after it has been given every offer from
            // the ClientHello, in processClientHello.
            processClientHello(server, state, new ByteInputStream(handshake.receiveMessage(DTLSReliableHandshake.ClientHello).getBody()));
            TLSProtocolVersion version = server.getServerVersion();
            context.setServerVersion(version);
            // From here on every record carries the chosen version.
            records.setVersion(version);
            int suite = server.getSelectedCipherSuite();
            int method = server.getSelectedCompressionMethod();
            TLSDictionary extensions = server.getServerExtensions();
            if (state.getSecureRenegotiation())
            {
                extensions = extensions == null ? new TLSDictionary() : extensions;
                // When the client signalled secure renegotiation, the hello answers with an empty
                // renegotiation_info entry.
                extensions.set("65281", TLSProtocol.createRenegotiationInfo(new byte[0]));
            }
            ByteOutputStream hello = new ByteOutputStream();
            TLSNetworkBuffer.writeVersion(version, hello);
            byte[] random = context.getSecurityParameters().getServerRandom();
            hello.writeBuffer(random, 0, random.length);
            // The session id is empty, so the server offers no session to resume.
            NetworkBuffer.writeStreamOpaque8(new byte[0], hello);
            NetworkBuffer.writeStream16(suite, hello);
            NetworkBuffer.writeStream8(method, hello);
            if (extensions != null)
            {
                TLSProtocol.writeExtensions(hello, extensions);
            }
            // The PRF is set before commitHash, which replaces the buffering hash with the real
            // one, and both come before the ServerHello is sent so that it is hashed too.
            context.getSecurityParameters().setPrfAlgorithm(TLSProtocol.getPrfAlgorithm(suite));
            handshake.commitHash();
            handshake.sendMessage(DTLSReliableHandshake.ServerHello, hello.toArray());

            TLSKeyExchange keyExchange = server.getKeyExchange();
            TLSCredentials credentials = server.getCredentials();
            keyExchange.processServerCredentials(credentials);
            ByteOutputStream certificate = new ByteOutputStream();
            credentials.getCertificate().writeTo(certificate);
            handshake.sendMessage(DTLSReliableHandshake.Certificate, certificate.toArray());
            byte[] serverKeyExchange = keyExchange.generateServerKeyExchange();
            if (serverKeyExchange != null)
            {
                // Sent only when the key exchange produces server parameters.
                handshake.sendMessage(12, serverKeyExchange);
            }
            TLSCertificateRequest certificateRequest = server.getCertificateRequest();
            if (certificateRequest != null)
            {
                // The request is checked against the key exchange before it goes out.
                keyExchange.validateCertificateRequest(certificateRequest);
                ByteOutputStream request = new ByteOutputStream();
                certificateRequest.writeTo(request);
                handshake.sendMessage(DTLSReliableHandshake.CertificateRequest, request.toArray());
            }
            handshake.sendMessage(DTLSReliableHandshake.ServerHelloDone, new byte[0]);

            TLSCertificate clientCertificate = null;
            if (certificateRequest != null)
            {
                // A Certificate message is read only when one was requested.
                clientCertificate = TLSCertificate.readFrom(new ByteInputStream(handshake.receiveMessage(DTLSReliableHandshake.Certificate).getBody()));
                if (clientCertificate == null)
                {
                    throw new TLSFatalAlert(TLSAlertDescription._decode_error);
                }
                // Told even of an empty chain, so the application decides whether to go on.
                server.notifyClientCertificateReceived(clientCertificate);
                keyExchange.processClientCertificate(clientCertificate);
            }
            keyExchange.processClientKeyExchange(new ByteInputStream(handshake.receiveMessage(DTLSReliableHandshake.ClientKeyExchange).getBody()));
            TLSProtocol.establishMasterSecret(context, keyExchange);
            // CertificateVerify is required only for a non-empty chain.
            if (clientCertificate != null && !clientCertificate.isEmpty())
            {
                // The hash is taken before receiving CertificateVerify, because receiving adds
                // that message to the hash and the signature covers only the messages before it.
                byte[] hash = handshake.getHash();
                byte[] signature = NetworkBuffer.readStreamOpaque16(new ByteInputStream(handshake.receiveMessage(DTLSReliableHandshake.CertificateVerify).getBody()));
                // The signature is checked with the key of the first certificate in the chain; a
                // null signature fails as well.
                if (signature == null || !new TLSRsaSigner().verifyRawSignature(signature, Certificate.fromX509(clientCertificate.getCertificates()[0]).getKey(), hash))
                {
                    throw new TLSFatalAlert(TLSAlertDescription._decrypt_error);
                }
            }
            // The new cipher is registered before the client's ChangeCipherSpec is read inside the
            // next receive; without it that ChangeCipherSpec does not move the read epoch, and the
            // encrypted Finished is never processed, so the handshake times out.
            records.initPendingEpoch(server.getCipher());
            // Computed before the client's Finished is received, as receiving adds it to the hash;
            // the server's own Finished below then covers it.
            byte[] expected = context.calculateVerifyData("client finished", handshake.getHash());
            // The comparison takes the same time wherever the bytes differ.
            if (!BitAssistant.sequencesAreEqualConstantTime(expected, handshake.receiveMessage(DTLSReliableHandshake.Finished).getBody()))
            {
                throw new TLSFatalAlert(TLSAlertDescription._decrypt_error);
            }
            // The ChangeCipherSpec goes under the old epoch and then moves the write epoch, so the
            // Finished after it is encrypted.
            handshake.sendChangeCipherSpec();
            handshake.sendMessage(DTLSReliableHandshake.Finished, context.calculateVerifyData("server finished", handshake.getHash()));
            server.notifyHandshakeCompleted();
            // The DTLSTransport keeps the handshake so it can send this last flight again if the
            // client repeats its own.
            return new DTLSTransport(records, handshake, transport);
        }
        catch (Exception ex)
        {
            // fail reports the error and sends an alert unless the client's alert caused it; the
            // original exception is then rethrown.
            records.fail(ex);
            throw ex;
        }
    }

    /**
     * Hands the client's offers to the server in the order it takes them.
     */
    private static void processClientHello(DTLSServer server, DTLSServerHandshakeState state, ByteInputStream in) throws Exception
    {
        // DTLS puts the cookie between the session id and the cipher suites.
        TLSProtocolVersion version = TLSNetworkBuffer.readVersion(in);
        byte[] random = NetworkBuffer.readStream(32, in);
        byte[] sessionId = NetworkBuffer.readStreamOpaque8(in);
        byte[] cookie = NetworkBuffer.readStreamOpaque8(in);
        byte[] suiteBytes = NetworkBuffer.readStreamOpaque16(in);
        byte[] methodBytes = NetworkBuffer.readStreamOpaque8(in);
        // A null field or a cipher suite list of odd byte length is a decode_error.
        if (random == null || sessionId == null || cookie == null || suiteBytes == null || suiteBytes.length % 2 != 0 || methodBytes == null)
        {
            throw new TLSFatalAlert(TLSAlertDescription._decode_error);
        }
        // Each suite is two big-endian bytes: 00 2F 00 FF gives suites 0x002F and 0x00FF.
        int[] suites = new int[suiteBytes.length / 2];
        for (int i = 0; i < suites.length; i++)
        {
            suites[i] = (int)RTPPacket.readNumber(suiteBytes, 2 * i, 2);
        }
        int[] methods = new int[methodBytes.length];
        for (int i = 0; i < methods.length; i++)
        {
            methods[i] = methodBytes[i] & 0xFF;
        }
        // Extensions are optional; with no bytes left they are null.
        TLSDictionary extensions = in.getAvailable() > 0 ? TLSProtocol.readExtensions(in) : null;
        server.notifyClientVersionReceived(version);
        server.getContext().setClientVersion(version);
        server.getContext().getSecurityParameters().setClientRandom(random);
        state.setOfferedCipherSuites(suites);
        state.setOfferedCompressionMethods(methods);
        state.setClientExtensions(extensions);
        server.notifyCipherSuitesReceived(suites);
        server.notifyCompressionMethodsReceived(methods);
        server.processClientExtensions(extensions);
        byte[] renegotiationInfo = extensions == null ? null : (byte[])extensions.get("65281");
        // Secure renegotiation is on when the suites include 0x00FF, the renegotiation signalling
        // value, or renegotiation_info holds a single zero byte, which is an empty
        // renegotiated_connection.
        state.setSecureRenegotiation(TLSProtocol.arrayContains(suites, 0x00FF) || (renegotiationInfo != null && renegotiationInfo.length == 1 && renegotiationInfo[0] == 0));
        server.notifySecureRenegotiationReceived(state.getSecureRenegotiation());
    }
}
