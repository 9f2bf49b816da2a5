/*
 * Tests the DTLS building blocks without sockets. One test drives a DTLSClient and a DTLSServer
 * through the handshake by hand, calling each side's notify and process methods in the order its
 * messages would arrive, and passes extensions and certificate chains through wire() so their
 * encoders and decoders are exercised too. It then checks the negotiated version, suite and SRTP
 * profile, the shared master secret and key block, a CertificateVerify signature, record
 * protection and exported keys. The other tests check the legacy PRF against a fixed vector, and
 * the use_srtp extension codec with its refusal of bad or unoffered profiles.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;
import fm.ByteInputStream;
import fm.ByteOutputStream;

import org.junit.Test;

public class DtlsNegotiationTest
{
    /**
     * Writes the extensions out and reads them back, so what the peer processes is what the codec
     * reproduced.
     */
    private static TLSDictionary wire(TLSDictionary extensions) throws TLSFatalAlert
    {
        ByteOutputStream out = new ByteOutputStream();
        TLSProtocol.writeExtensions(out, extensions);
        return TLSProtocol.readExtensions(new ByteInputStream(out.toArray()));
    }

    /**
     * Same round trip for a certificate chain.
     */
    private static TLSCertificate wire(TLSCertificate chain)
    {
        ByteOutputStream out = new ByteOutputStream();
        chain.writeTo(out);
        return TLSCertificate.readFrom(new ByteInputStream(out.toArray()));
    }

    /**
     * Strips spaces so hex vectors can be written in groups.
     */
    private static byte[] hex(String s)
    {
        return BitAssistant.getHexBytes(s.replace(" ", ""));
    }

    @Test
    public void clientAndServerAgreeOnKeysAndProtectRecords() throws Exception
    {
        Certificate clientCertificate = Certificate.generateCertificate("client"), serverCertificate = Certificate.generateCertificate("server");
        DTLSClient client = new DTLSClient(clientCertificate);
        // The client lists _80 first while the server lists _32 first; the server's choice of _32
        // shows its own order wins.
        client.setSupportedSrtpProtectionProfiles(new int[] { SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80, SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 });
        DTLSServer server = new DTLSServer(serverCertificate);
        server.setSupportedSrtpProtectionProfiles(new int[] { SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32, SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 });
        TLSClientContext clientContext = client.getContext();
        TLSServerContext serverContext = server.getContext();

        // ClientHello, as the server reads it.
        clientContext.setClientVersion(client.getClientVersion());
        // No ClientHello bytes are exchanged, so each field the server would parse is handed over
        // directly.
        server.notifyClientVersionReceived(client.getClientVersion());
        serverContext.setClientVersion(client.getClientVersion());
        // The client random is copied across because both randoms enter the master secret and key
        // derivation, which must match on both sides.
        serverContext.getSecurityParameters().setClientRandom(clientContext.getSecurityParameters().getClientRandom());
        server.notifyCipherSuitesReceived(client.getCipherSuites());
        server.notifyCompressionMethodsReceived(client.getCompressionMethods());
        // The client's extensions go through wire() before the server reads them, as they would
        // through a real ClientHello.
        server.processClientExtensions(wire(client.getClientExtensions()));
        server.notifySecureRenegotiationReceived(true);

        // ServerHello, as the client reads it.
        TLSProtocolVersion version = server.getServerVersion();
        serverContext.setServerVersion(version);
        client.notifyServerVersionReceived(version);
        clientContext.setServerVersion(version);
        // Likewise, the server random is copied to the client.
        clientContext.getSecurityParameters().setServerRandom(serverContext.getSecurityParameters().getServerRandom());
        client.notifyCipherSuiteReceived(server.getSelectedCipherSuite());
        client.notifyCompressionMethodReceived(server.getSelectedCompressionMethod());
        client.notifySecureRenegotiationReceived(true);
        client.processServerExtensions(wire(server.getServerExtensions()));
        // The agreed version is DTLS 1.0.
        assertEquals(TLSProtocolVersion.getDtls10().getVersion(), version.getVersion());
        assertEquals(47, server.getSelectedCipherSuite());
        assertEquals(0, server.getSelectedCompressionMethod());
        // _32 is chosen because it comes first in the server's list, although the client listed
        // _80 first.
        assertEquals(SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32, server.getSelectedSrtpProtectionProfile());
        assertEquals(server.getSelectedSrtpProtectionProfile(), client.getSelectedSrtpProtectionProfile());

        // Certificates both ways and RSA key transport.
        TLSKeyExchange clientExchange = client.getKeyExchange(), serverExchange = server.getKeyExchange();
        TLSCredentials serverCredentials = server.getCredentials();
        // Certificates both ways with RSA key transport, so the client skips the ServerKeyExchange
        // message.
        serverExchange.processServerCredentials(serverCredentials);
        TLSCertificate serverChain = wire(serverCredentials.getCertificate());
        clientExchange.processServerCertificate(serverChain);
        clientExchange.skipServerKeyExchange();
        // The server asks for a client certificate, and the client picks its credentials in answer
        // to that request.
        TLSCertificateRequest request = server.getCertificateRequest();
        clientExchange.validateCertificateRequest(request);
        TLSCredentials clientCredentials = client.getAuthentication().getClientCredentials(request);
        clientExchange.processClientCredentials(clientCredentials);
        ByteOutputStream keyExchange = new ByteOutputStream();
        // The ClientKeyExchange bytes are written here and read back by the server below.
        clientExchange.generateClientKeyExchange(keyExchange);
        // Each side establishes its master secret only after its half of the key exchange has run:
        // the client after generating, the server after processing.
        TLSProtocol.establishMasterSecret(clientContext, clientExchange);
        TLSCertificate clientChain = wire(clientCredentials.getCertificate());
        serverExchange.processClientCertificate(clientChain);
        serverExchange.processClientKeyExchange(new ByteInputStream(keyExchange.toArray()));
        TLSProtocol.establishMasterSecret(serverContext, serverExchange);
        // A 48-byte master secret, identical on both sides, and an identical 104-byte key block.
        assertEquals(48, clientContext.getSecurityParameters().getMasterSecret().length);
        assertArrayEquals(clientContext.getSecurityParameters().getMasterSecret(), serverContext.getSecurityParameters().getMasterSecret());
        assertArrayEquals(clientContext.calculateKeyBlock(104), serverContext.calculateKeyBlock(104));
        // The chain the client received still carries the server certificate's fingerprint after
        // the round trip.
        assertEquals(serverCertificate.toX509().getSha256FingerprintString(), serverChain.getCertificates()[0].getSha256FingerprintString());

        // CertificateVerify over the MD5 and SHA-1 hashes of the transcript.
        byte[] transcript = keyExchange.toArray();
        // The signed input puts the 16 MD5 bytes at offsets 0 to 15 and the 20 SHA-1 bytes at 16
        // to 35, 36 bytes in all, both hashing the key exchange bytes.
        byte[] hashes = new byte[36];
        System.arraycopy(Crypto.getMd5Hash(transcript), 0, hashes, 0, 16);
        System.arraycopy(Crypto.getSha1Hash(transcript), 0, hashes, 16, 20);
        // Signed with the client's credentials and checked with the public key taken from the
        // chain the server received.
        byte[] signature = ((TLSSignerCredentials)clientCredentials).generateCertificateSignature(hashes);
        RSAKey clientKey = Certificate.fromX509(clientChain.getCertificates()[0]).getKey();
        assertTrue(new TLSRsaSigner().verifyRawSignature(signature, clientKey, hashes));
        // Flipping one bit of the hashes must make the same signature fail.
        hashes[0] ^= 1;
        assertFalse(new TLSRsaSigner().verifyRawSignature(signature, clientKey, hashes));

        // Records both ways; a flipped bit is refused.
        TLSCipher clientCipher = client.getCipher(), serverCipher = server.getCipher();
        byte[] data = "application data".getBytes("UTF-8");
        // Each direction uses its own keys, so a record the client encodes decodes only on the
        // server and the other way round; both calls pass the same sequence and type values.
        byte[] record = clientCipher.encodePlaintext(1L << 48, 23, data, 0, data.length);
        assertArrayEquals(data, serverCipher.decodeCiphertext(1L << 48, 23, record, 0, record.length));
        record = serverCipher.encodePlaintext(1L << 48, 23, data, 0, data.length);
        assertArrayEquals(data, clientCipher.decodeCiphertext(1L << 48, 23, record, 0, record.length));
        // Flips one bit 20 bytes from the end of a server record; decoding must raise
        // bad_record_mac rather than return data.
        record[record.length - 20] ^= 1;
        try
        {
            clientCipher.decodeCiphertext(1L << 48, 23, record, 0, record.length);
            fail("a changed record is refused");
        }
        catch (TLSFatalAlert expected)
        {
            assertEquals(TLSAlertDescription._bad_record_mac, expected.getAlertDescription());
        }

        // Keying material exported after the manual handshake matches on both sides.
        assertArrayEquals(clientContext.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60), serverContext.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
    }

    @Test
    public void prfMatchesOpenSsl()
    {
        // openssl kdf -keylen 40 -kdfopt digest:MD5-SHA1 -kdfopt hexsecret:000102...10 -kdfopt hexseed:<"test label">a0..a7 TLS1-PRF
        byte[] secret = hex("00a59697769a2373a47e3e1656b313bb89");
        // The secret is 17 bytes, an odd length, so the legacy PRF's MD5 and SHA-1 halves are 9
        // bytes each and share byte 8, as the TLS 1.0 PRF splits it; 40 bytes are compared.
        assertArrayEquals(hex("6853501140 32E5607DF011F7FA72D0625759D1DD7181687E0F9CDEF5A73767701A62565B7634A29F".replace(" ", "")),
            TLSContext.prfLegacy(secret, "test label", hex("a020f1eb99921658"), 40));
    }

    @Test
    public void useSrtpCodecAndUnofferedServerChoices() throws Exception
    {
        // Encodes as a 2-byte list length of 4, profiles 1 and 2 as 2-byte values, then a zero MKI
        // length: {0,4, 0,1, 0,2, 0}.
        byte[] extension = TLSSrtpUtils.createUseSrtpExtension(new TLSUseSrtpData(new int[] { 1, 2 }, new byte[0]));
        assertArrayEquals(new byte[] { 0, 4, 0, 1, 0, 2, 0 }, extension);
        assertArrayEquals(new int[] { 1, 2 }, TLSSrtpUtils.readUseSrtpExtension(extension).getProtectionProfiles());
        try
        {
            // A list length of 3 is not a whole number of 2-byte profiles.
            TLSSrtpUtils.readUseSrtpExtension(new byte[] { 0, 3, 0, 1, 0, 0 });
            fail("an odd profile list is refused");
        }
        catch (Exception expected)
        {
        }

        DTLSClient client = new DTLSClient(Certificate.generateCertificate("client"));
        client.setSupportedSrtpProtectionProfiles(new int[] { SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 });
        // Only the versions are set before the server's extensions are processed.
        client.getContext().setClientVersion(client.getClientVersion());
        client.notifyServerVersionReceived(client.getClientVersion());
        TLSDictionary reply = new TLSDictionary();
        // The server's reply selects NULL_HMAC_SHA1_80, which the client never offered, so
        // processing it raises a fatal alert with description 47.
        TLSSrtpUtils.addUseSrtpExtension(reply, new TLSUseSrtpData(new int[] { SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_80 }, new byte[0]));
        try
        {
            client.processServerExtensions(reply);
            fail("a profile that was not offered is refused");
        }
        catch (TLSFatalAlert expected)
        {
            assertEquals(47, expected.getAlertDescription());
        }

        // A server with no profiles configured chooses no null-cipher profile.
        DTLSServer server = new DTLSServer(Certificate.generateCertificate("server"));
        TLSDictionary offer = new TLSDictionary();
        TLSSrtpUtils.addUseSrtpExtension(offer, new TLSUseSrtpData(new int[] { SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_80, SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_32 }, new byte[0]));
        // Reading an offer of only null-cipher profiles succeeds; the refusal, alert description
        // 40, comes only when the reply is built.
        server.processClientExtensions(offer);
        try
        {
            server.getServerExtensions();
            fail("only null-cipher profiles offered is refused");
        }
        catch (TLSFatalAlert expected)
        {
            assertEquals(40, expected.getAlertDescription());
        }
    }
}
