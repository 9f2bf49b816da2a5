/*
 * Runs the client side of a DTLS handshake over a record layer and a reliable-handshake layer,
 * driving a DTLSClient. connect sends ClientHello and, after a HelloVerifyRequest, sends it again
 * with the cookie. It then checks ServerHello through processServerHello and reads the server's
 * certificate, an optional certificate request and ServerHelloDone. It answers with its
 * certificate when asked, the key exchange, a CertificateVerify when it can sign, ChangeCipherSpec
 * and Finished, and then checks the server's Finished. The context and handshake state carry the
 * offered and chosen parameters between these steps. Any failure is reported to the record layer
 * before it is rethrown.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

/**
 * The client side of a DTLS 1.0 handshake, driving a DTLSClient: ClientHello (again with the
 * cookie of a HelloVerifyRequest), the server's hello, certificate, request and done, then its own
 * certificate, key exchange, certificate verify, ChangeCipherSpec and Finished, and the server's.
 */
public class DTLSClientProtocol
{
    /**
     * Thirty seconds, handed to the reliable-handshake layer as its handshake timeout.
     */
    static final long handshakeTimeoutMillis = 30000;

    public DTLSTransport connect(DTLSClient client, DTLSUdpTransport transport) throws Exception
    {
        TLSClientContext context = client.getContext();
        // The record layer starts at the client's hello record version. processServerHello later
        // switches it to the version the server chose.
        DTLSRecordLayer records = new DTLSRecordLayer(transport, client, client.getClientHelloRecordLayerVersion());
        DTLSReliableHandshake handshake = new DTLSReliableHandshake(records, new TLSDeferredHash(context), handshakeTimeoutMillis);
        try
        {
            context.setClientVersion(client.getClientVersion());
            DTLSClientHandshakeState state = new DTLSClientHandshakeState();
            state.setOfferedCipherSuites(client.getCipherSuites());
            state.setOfferedCompressionMethods(client.getCompressionMethods());
            state.setClientExtensions(client.getClientExtensions());
            // The first hello carries an empty cookie.
            handshake.sendMessage(DTLSReliableHandshake.ClientHello, clientHello(context, state, new byte[0]));
            DTLSReliableHandshakeMessage message = handshake.receiveMessage();
            if (message.getMessageType() == DTLSReliableHandshake.HelloVerifyRequest)
            {
                ByteInputStream request = new ByteInputStream(message.getBody());
                TLSNetworkBuffer.readVersion(request);
                // The hash is reset so that the cookie-less hello and the verify request are left
                // out of the transcript that Finished covers.
                handshake.resetHash();
                handshake.sendMessage(DTLSReliableHandshake.ClientHello, clientHello(context, state, NetworkBuffer.readStreamOpaque8(request)));
                message = handshake.receiveMessage();
            }
            // Any message other than ServerHello at this point ends the handshake with
            // unexpected_message.
            if (message.getMessageType() != DTLSReliableHandshake.ServerHello)
            {
                throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
            }
            processServerHello(client, records, state, new ByteInputStream(message.getBody()));
            // The PRF is chosen from the selected suite before the handshake hash is committed.
            context.getSecurityParameters().setPrfAlgorithm(TLSProtocol.getPrfAlgorithm(state.getSelectedCipherSuite()));
            handshake.commitHash();
            TLSKeyExchange keyExchange = client.getKeyExchange();

            TLSCertificate serverCertificate = TLSCertificate.readFrom(new ByteInputStream(handshake.receiveMessage(DTLSReliableHandshake.Certificate).getBody()));
            // A missing or empty server chain fails with bad_certificate, because the key exchange
            // needs the server's certificate.
            if (serverCertificate == null || serverCertificate.isEmpty())
            {
                throw new TLSFatalAlert(TLSAlertDescription._bad_certificate);
            }
            keyExchange.processServerCertificate(serverCertificate);
            client.getAuthentication().notifyServerCertificateReceived(serverCertificate);
            // No ServerKeyExchange is expected, so the next message must be either a certificate
            // request or ServerHelloDone.
            keyExchange.skipServerKeyExchange();
            message = handshake.receiveMessage();
            TLSCertificateRequest certificateRequest = null;
            TLSCredentials credentials = null;
            if (message.getMessageType() == DTLSReliableHandshake.CertificateRequest)
            {
                certificateRequest = TLSCertificateRequest.readFrom(new ByteInputStream(message.getBody()));
                keyExchange.validateCertificateRequest(certificateRequest);
                credentials = client.getAuthentication().getClientCredentials(certificateRequest);
                message = handshake.receiveMessage();
            }
            if (message.getMessageType() != DTLSReliableHandshake.ServerHelloDone)
            {
                throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
            }
            client.processServerSupplementalData(null);

            // A client Certificate is sent only when the server asked for one. Without credentials
            // it is an empty chain, and the key exchange is told to skip client credentials.
            if (certificateRequest != null)
            {
                if (credentials == null)
                {
                    keyExchange.skipClientCredentials();
                }
                else
                {
                    keyExchange.processClientCredentials(credentials);
                }
                ByteOutputStream certificate = new ByteOutputStream();
                (credentials == null ? TLSCertificate.getEmptyChain() : credentials.getCertificate()).writeTo(certificate);
                handshake.sendMessage(DTLSReliableHandshake.Certificate, certificate.toArray());
            }
            ByteOutputStream keyExchangeMessage = new ByteOutputStream();
            keyExchange.generateClientKeyExchange(keyExchangeMessage);
            handshake.sendMessage(DTLSReliableHandshake.ClientKeyExchange, keyExchangeMessage.toArray());
            // The master secret can be derived only after the client key exchange has been
            // generated.
            TLSProtocol.establishMasterSecret(context, keyExchange);
            // CertificateVerify is sent only for credentials that can sign. The signature covers
            // the transcript hash up to the messages already sent.
            if (credentials instanceof TLSSignerCredentials)
            {
                ByteOutputStream verify = new ByteOutputStream();
                NetworkBuffer.writeStreamOpaque16(((TLSSignerCredentials)credentials).generateCertificateSignature(handshake.getHash()), verify);
                handshake.sendMessage(DTLSReliableHandshake.CertificateVerify, verify.toArray());
            }
            // The pending epoch gets the new cipher before ChangeCipherSpec, so the Finished that
            // follows is protected with the new keys.
            records.initPendingEpoch(client.getCipher());
            handshake.sendChangeCipherSpec();
            handshake.sendMessage(DTLSReliableHandshake.Finished, context.calculateVerifyData("client finished", handshake.getHash()));
            // The expected server value is computed before the server's Finished is read, so it
            // covers the transcript through the client's Finished. The comparison runs in constant
            // time.
            byte[] expected = context.calculateVerifyData("server finished", handshake.getHash());
            if (!BitAssistant.sequencesAreEqualConstantTime(expected, handshake.receiveMessage(DTLSReliableHandshake.Finished).getBody()))
            {
                throw new TLSFatalAlert(TLSAlertDescription._decrypt_error);
            }
            client.notifyHandshakeCompleted();
            return new DTLSTransport(records, handshake, transport);
        }
        catch (Exception ex)
        {
            // The record layer is told of any failure, including a fatal alert, before the
            // exception leaves connect.
            records.fail(ex);
            throw ex;
        }
    }

    /**
     * The suites go with the renegotiation SCSV (RFC 5746), which the server looks for.
     */
    private static byte[] clientHello(TLSClientContext context, DTLSClientHandshakeState state, byte[] cookie)
    {
        ByteOutputStream out = new ByteOutputStream();
        TLSNetworkBuffer.writeVersion(context.getClientVersion(), out);
        byte[] random = context.getSecurityParameters().getClientRandom();
        out.writeBuffer(random, 0, random.length);
        // The session id is always empty, so no earlier session is offered for resumption.
        NetworkBuffer.writeStreamOpaque8(new byte[0], out);
        NetworkBuffer.writeStreamOpaque8(cookie, out);
        int[] suites = state.getOfferedCipherSuites();
        // The length counts the offered suites plus the SCSV, two bytes each. For example, 3
        // suites give 8.
        NetworkBuffer.writeStream16(2 * (suites.length + 1), out);
        for (int suite : suites)
        {
            NetworkBuffer.writeStream16(suite, out);
        }
        NetworkBuffer.writeStream16(0x00FF, out);
        int[] methods = state.getOfferedCompressionMethods();
        NetworkBuffer.writeStream8(methods.length, out);
        for (int method : methods)
        {
            NetworkBuffer.writeStream8(method, out);
        }
        // Extensions are written only when the client supplied some.
        if (state.getClientExtensions() != null)
        {
            TLSProtocol.writeExtensions(out, state.getClientExtensions());
        }
        return out.toArray();
    }

    /**
     * Takes the server's choices, refusing any the client did not offer.
     */
    private static void processServerHello(DTLSClient client, DTLSRecordLayer records, DTLSClientHandshakeState state, ByteInputStream in) throws Exception
    {
        TLSClientContext context = client.getContext();
        TLSProtocolVersion version = TLSNetworkBuffer.readVersion(in);
        client.notifyServerVersionReceived(version);
        // A version for which isEqualOrEarlierVersionOf against the client's version fails is
        // refused with illegal_parameter.
        if (!version.isEqualOrEarlierVersionOf(context.getClientVersion()))
        {
            throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
        }
        context.setServerVersion(version);
        records.setVersion(version);
        byte[] random = NetworkBuffer.readStream(32, in);
        byte[] sessionId = NetworkBuffer.readStreamOpaque8(in);
        int suite = NetworkBuffer.readStream16(in);
        int method = NetworkBuffer.readStream8(in);
        // A null random, a null session id or a negative method is treated as a decode_error. The
        // suite is instead checked against the offer below.
        if (random == null || sessionId == null || method < 0)
        {
            throw new TLSFatalAlert(TLSAlertDescription._decode_error);
        }
        context.getSecurityParameters().setServerRandom(random);
        client.notifySessionIdReceived(sessionId);
        // Taking a suite or method the client never offered is refused with illegal_parameter.
        if (!TLSProtocol.arrayContains(state.getOfferedCipherSuites(), suite) || !TLSProtocol.arrayContains(state.getOfferedCompressionMethods(), method))
        {
            throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
        }
        state.setSelectedCipherSuite(suite);
        state.setSelectedCompressionMethod(method);
        client.notifyCipherSuiteReceived(suite);
        client.notifyCompressionMethodReceived(method);
        // Extensions are read only when bytes remain after the compression method.
        TLSDictionary extensions = in.getAvailable() > 0 ? TLSProtocol.readExtensions(in) : null;
        byte[] renegotiationInfo = extensions == null ? null : (byte[])extensions.get("65281");
        // Secure renegotiation is on only when the extension keyed 65281 holds exactly one zero
        // byte. For example, {0} turns it on, while a missing extension, {} or {0, 0} leaves it
        // off.
        state.setSecureRenegotiation(renegotiationInfo != null && renegotiationInfo.length == 1 && renegotiationInfo[0] == 0);
        client.notifySecureRenegotiationReceived(state.getSecureRenegotiation());
        client.processServerExtensions(extensions);
    }
}
