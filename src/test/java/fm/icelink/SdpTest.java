/*
 * Parses a three-section offer (audio, video, data channel), requires that writing it back gives
 * exactly the same text, and reads typed attributes by their position. The second test builds
 * crypto and fingerprint attributes, round-trips the crypto one through the attribute parser, maps
 * RTP modes to protocol names, and requires IllegalArgumentException for text that is not a valid
 * description.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class SdpTest
{
    /**
     * The trailing empty string makes the join end with CRLF, so every line, the last one
     * included, is terminated, which exact equality with toString needs.
     */
    private static final String offer = String.join("\r\n",
        "v=0",
        "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0 1",
        "a=ice-ufrag:F7gI",
        "m=audio 9 RTP/SAVPF 111 0",
        "c=IN IP4 0.0.0.0",
        "a=rtcp:9 IN IP4 0.0.0.0",
        "a=sendrecv",
        "a=rtcp-mux",
        "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd",
        "a=rtpmap:111 opus/48000/2",
        "a=rtpmap:0 PCMU/8000",
        "m=video 9 RTP/AVPF 96",
        "c=IN IP6 ::1",
        "a=recvonly",
        "a=fingerprint:sha-256 4A:AD:B9:B1:3F:82:18:3B:54:02:12:DF:3E:5D:49:6B:19:E5:7C:AB:3F:4A:1E:B0:AB:6B:32:75:B0:B8:D0:9E",
        "a=setup:actpass",
        "a=rtpmap:96 VP8/90000",
        "a=ssrc:1001 cname:video",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
        "c=IN IP4 0.0.0.0",
        "a=sctp-port:5000",
        "a=max-message-size:262144",
        "") ;

    @Test
    public void parsesAndWritesASessionDescription()
    {
        SDPMessage message = SDPMessage.parse(offer);
        assertEquals(offer, message.toString());
        // The group attribute is index 0, so ice-ufrag is index 1 and is parsed into its own
        // attribute type.
        assertEquals("F7gI", ((SDPIceUfragAttribute)message.getSessionAttributes()[1]).getUfrag());
        // The value excludes the attribute name and colon.
        assertEquals("BUNDLE 0 1", message.getSessionAttributes()[0].getValue());

        SDPMediaDescription[] media = message.getMediaDescriptions();
        assertEquals(3, media.length);
        assertArrayEquals(new int[] { 111, 0 }, ((SDPRtpAvpMedia)media[0].getMedia()).getPayloadTypes());
        // The feedback profile RTP/SAVPF maps to Extended; the reverse mapping is checked in the
        // next test.
        assertEquals(RtpMode.Extended, SDPRtpAvpMedia.toRtpMode(media[0].getMedia().getTransportProtocol()));
        SDPAttribute[] audio = media[0].getMediaAttributes();
        // The c= line is connection data, not an attribute, so the rtcp line is the first media
        // attribute.
        assertEquals(9, ((SDPRtcpAttribute)audio[0]).getPort());
        assertTrue(audio[1] instanceof SDPSendReceiveAttribute);
        assertTrue(audio[2] instanceof SDPRtcpMuxAttribute);
        // The inline value is split into a 16-byte key and a 14-byte salt, and the salt's last
        // byte is checked for value.
        SDPCryptoAttribute crypto = (SDPCryptoAttribute)audio[3];
        assertEquals(EncryptionMode.Default, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
        assertEquals(16, crypto.getKey().length);
        assertEquals(14, crypto.getSalt().length);
        assertEquals(29, crypto.getSalt()[13]);
        SDPRtpMapAttribute opus = (SDPRtpMapAttribute)audio[4];
        assertEquals(111, opus.getPayloadType());
        assertEquals("opus", opus.getEncodingName());
        assertEquals(48000, opus.getClockRate());
        assertEquals("2", opus.getEncodingParameters());
        // PCMU has no third rtpmap part, so its encoding parameters are null rather than empty.
        assertNull(((SDPRtpMapAttribute)audio[5]).getEncodingParameters());

        SDPAttribute[] video = media[1].getMediaAttributes();
        assertEquals("::1", media[1].getConnectionData().getAddress());
        assertTrue(video[0] instanceof SDPReceiveOnlyAttribute);
        assertEquals("sha-256", ((SDPFingerprintAttribute)video[1]).getHashFunction());
        assertEquals(SDPSetup.getActPass(), ((SDPSetupAttribute)video[2]).getSetup());
        // The ssrc line is only checked by name, at index 4 after recvonly, fingerprint, setup and
        // rtpmap.
        assertEquals("ssrc", video[4].getName());

        // The UDP/DTLS/SCTP protocol yields SCTP media, whose format description is the last token
        // of the m= line.
        assertTrue(media[2].getMedia() instanceof SDPSctpMedia);
        assertEquals("webrtc-datachannel", media[2].getMedia().getFormatDescription());
        assertEquals(5000, ((SDPSctpPortAttribute)media[2].getMediaAttributes()[0]).getPort());
        assertEquals(262144, ((SDPSctpMaxMessageSizeAttribute)media[2].getMediaAttributes()[1]).getMaxMessageSize());
    }

    @Test
    public void writesKeysAndFingerprintsAndRefusesWhatIsNotSdp()
    {
        byte[] key = new byte[16], salt = new byte[14];
        key[0] = 1;
        salt[13] = 2;
        SDPCryptoAttribute crypto = new SDPCryptoAttribute(1, SDPCryptoSuite.getCryptoSuite(EncryptionMode.NullWeak)).setKeySalt(key, salt);
        // toString starts with "a=", which substring(2) drops, since SDPAttribute.parse takes the
        // text that follows it.
        SDPCryptoAttribute parsed = (SDPCryptoAttribute)SDPAttribute.parse(crypto.toString().substring(2));
        assertEquals("NULL_HMAC_SHA1_32", parsed.getCryptoSuite());
        assertArrayEquals(key, parsed.getKey());
        assertArrayEquals(salt, parsed.getSalt());
        // The hex is upper-cased and split by colons, one pair per byte: "abcdef" becomes
        // AB:CD:EF.
        assertEquals("a=fingerprint:sha-256 AB:CD:EF", new SDPFingerprintAttribute("sha-256", "abcdef").toString());
        assertEquals("RTP/SAVPF", SDPRtpAvpMedia.fromRtpMode(RtpMode.Extended, true));
        // Basic without encryption gives the plain profile with neither the S nor the F.
        assertEquals("RTP/AVP", SDPRtpAvpMedia.fromRtpMode(RtpMode.Basic, false));

        // The three cases are text with no v= line, o= before v=, and an m= line that lacks its
        // port and protocol.
        for (String text : new String[] { "hello world\r\n", "o=- 1 1 IN IP4 0.0.0.0\r\nv=0\r\n", "v=0\r\nm=audio\r\n" })
        {
            try
            {
                SDPMessage.parse(text);
                // Only IllegalArgumentException is caught, so any other exception type also fails
                // the test.
                fail("not SDP: " + text);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
