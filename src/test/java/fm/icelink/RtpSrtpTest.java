/*
 * Round-trips RTP and compound RTCP through their byte forms, checks SRTP keystream and
 * session-key derivation against the RFC 3711 test vectors, and drives two Encryptor instances
 * with mirrored keys through protect and unprotect. The helpers build an RTP packet with fixed
 * header fields and a four-packet compound RTCP (sender report with one report block, receiver
 * report, BYE, PLI), both reused across tests. The encryption test also covers the rollover across
 * sequence-number wrap, rejection of altered packets, and that SRTP and SRTCP are not accepted in
 * place of each other.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.BitAssistant;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class RtpSrtpTest
{
    private static byte[] hex(String s)
    {
        // Spaces are stripped so long vectors can be written in readable groups.
        return BitAssistant.getHexBytes(s.replace(" ", ""));
    }

    private static RTPPacket packet(int sequenceNumber, byte[] payload)
    {
        RTPPacket packet = new RTPPacket(payload);
        packet.setPayloadType((byte)96);
        packet.setSequenceNumber(sequenceNumber);
        // The timestamp and SSRC both exceed 2^31, so a parse that read them as signed 32-bit
        // values would not give them back.
        packet.setTimestamp(0xFFFFFFF0L);
        packet.setSynchronizationSource(0xCAFEBABEL);
        return packet;
    }

    private static RTCPPacket[] compound(Date now)
    {
        RTCPSrPacket sr = new RTCPSrPacket(0xCAFEBABEL, now, 160, 3, 480);
        // A fraction lost of 64 reads back as 64/256 = 0.25; 70000 exceeds 16 bits and the LSR
        // exceeds 2^31, which tests the extended and unsigned fields.
        sr.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock(0x12345678L, (short)64, -3, 70000, 12, 0xABCD1234L, 65536) });
        RTCPByePacket bye = new RTCPByePacket(new long[] { 0xCAFEBABEL, 7 });
        bye.setReasonForLeaving("done");
        RTCPPliPacket pli = new RTCPPliPacket();
        pli.setPacketSenderSynchronizationSource(1);
        pli.setMediaSourceSynchronizationSource(0x12345678L);
        // The receiver report is built from SSRC 9 alone, which parsing must give back.
        return new RTCPPacket[] { sr, new RTCPRrPacket(9), bye, pli };
    }

    @Test
    public void writesAndParsesRtpAndCompoundRtcp()
    {
        // 65535 is the highest 16-bit sequence number and must survive unchanged.
        RTPPacket packet = packet(65535, new byte[] { 1, 2, 3 });
        packet.setMarker(true);
        packet.setContributingSources(new long[] { 42 });
        byte[] bytes = packet.getBytes();
        // A single contributing source adds 4 bytes after the fixed header, then the 3 payload
        // bytes follow.
        assertEquals(RTPPacket.getHeaderLength() + 4 + 3, bytes.length);
        RTPPacket parsed = RTPPacket.parseBytes(bytes);
        assertTrue(parsed.getMarker());
        assertEquals(96, parsed.getPayloadType());
        assertEquals(65535, parsed.getSequenceNumber());
        assertEquals(0xFFFFFFF0L, parsed.getTimestamp());
        assertEquals(0xCAFEBABEL, parsed.getSynchronizationSource());
        assertArrayEquals(new long[] { 42 }, parsed.getContributingSources());
        assertArrayEquals(new byte[] { 1, 2, 3 }, parsed.getPayload());
        // First byte 0x40 carries version 1 in its top two bits rather than RTP's 2, so the parser
        // returns null.
        assertNull(RTPPacket.parseBytes(new byte[] { 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
        // The delta wraps modulo 65536: going from 65534 to 2 passes 65535, 0, 1, 2, which is +4,
        // and the opposite direction is -4.
        assertEquals(4, RTPPacket.getSequenceNumberDelta(2, 65534));
        assertEquals(-4, RTPPacket.getSequenceNumberDelta(65534, 2));

        // A fixed instant with 123 ms keeps the result repeatable and checks that sub-second time
        // survives the NTP round trip.
        Date now = new Date(1700000000123L);
        byte[] rtcp = RTCPPacket.getBytes(compound(now));
        RTCPPacket[] packets = RTCPPacket.parseBytes(rtcp, 0, rtcp.length);
        assertEquals(4, packets.length);
        RTCPSrPacket sr = (RTCPSrPacket)packets[0];
        assertEquals(now, sr.getTimestamp());
        assertEquals(480, sr.getOctetCount());
        RTCPReportBlock block = sr.getReportBlocks()[0];
        assertEquals(0.25, block.getPercentLost(), 0);
        assertEquals(-3, block.getCumulativeLost());
        assertEquals(70000, block.getExtendedHighestSequenceNumber());
        assertEquals(0xABCD1234L, block.getLastSenderReport());
        assertEquals(9, ((RTCPRrPacket)packets[1]).getSynchronizationSource());
        assertArrayEquals(new long[] { 0xCAFEBABEL, 7 }, ((RTCPByePacket)packets[2]).getSynchronizationSources());
        assertEquals("done", ((RTCPByePacket)packets[2]).getReasonForLeaving());
        assertEquals(0x12345678L, ((RTCPPliPacket)packets[3]).getMediaSourceSynchronizationSource());
        // The compact NTP time is the middle 32 bits: whole seconds in the high half.
        assertEquals((1700000000L + 2208988800L) & 0xFFFF, NetworkTimeProtocol.dateTimeToCompactNTP(now) >>> 16);
        // Cutting off the last 4 bytes makes the compound data inconsistent with its length
        // fields, and parsing returns null.
        assertNull(RTCPPacket.parseBytes(rtcp, 0, rtcp.length - 4));
    }

    @Test
    public void matchesRfc3711TestVectors() throws Exception
    {
        // B.2: AES-CM keystream for SSRC 0 and index 0.
        byte[] keystream = new byte[48];
        // The output buffer is 48 bytes, three AES blocks of keystream, compared with the vector's
        // three groups.
        Encryptor.Context.transform(hex("2B7E151628AED2A6ABF7158809CF4F3C"), hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD"), 0, 0, keystream, 0);
        assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4 D23513162B02D0F72A43A2FE4A5F97AB 41E95B3BB0A2E8DD477901E4FCA894C0"), keystream);
        // B.3: session keys from a master key and salt.
        Encryptor.Context context = new Encryptor.Context(hex("E1F97A0D3E018BE0D64FA32C06DE4139"), hex("0EC675AD498AFEEBB6960B3AABE6"));
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"), context.rtpKey);
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"), context.rtpSalt);
        assertArrayEquals(hex("CEE518CD1F5209C74600F8D3EB46D8F445A83CD5"), context.rtpAuthKey);
    }

    @Test
    public void peersOpenWhatTheOtherProtectsAndRefuseChanges() throws Exception
    {
        byte[] keyA = hex("000102030405060708090A0B0C0D0E0F"), saltA = hex("101112131415161718191A1B1C1D");
        byte[] keyB = hex("202122232425262728292A2B2C2D2E2F"), saltB = hex("303132333435363738393A3B3C3D");
        // Each side's local key and salt are the other side's remote ones, so what a protects, b
        // can open.
        Encryptor a = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Default, keyA, saltA, keyB, saltB);
        Encryptor b = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Default, keyB, saltB, keyA, saltA);
        byte[] payload = "media payload".getBytes("UTF-8");
        // Across the sequence number wrap, the rollover counter moves on at both ends.
        for (int sequenceNumber : new int[] { 65534, 65535, 0, 1 })
        {
            byte[] protectedPacket = a.encryptRTP(packet(sequenceNumber, payload));
            // Protection keeps the 12-byte header and the payload length and adds a 10-byte tag in
            // Default mode.
            assertEquals(12 + payload.length + 10, protectedPacket.length);
            assertFalse(Arrays.equals(payload, Arrays.copyOfRange(protectedPacket, 12, 12 + payload.length)));
            // decryptRTCP returns null for an SRTP packet instead of throwing, so the caller can
            // tell the two kinds apart.
            assertNull("SRTP is not SRTCP", b.decryptRTCP(protectedPacket));
            RTPPacket opened = b.decryptRTP(protectedPacket);
            // Going from 65535 to 0 bumps the rollover counter on both sides; if only one side
            // moved, the packet index and so the keystream and tag would differ.
            assertEquals(sequenceNumber, opened.getSequenceNumber());
            assertArrayEquals(payload, opened.getPayload());
        }
        byte[] changed = a.encryptRTP(packet(2, payload));
        // Byte 14 is the third payload byte; flipping one bit must make authentication fail with
        // an exception.
        changed[14] ^= 1;
        try
        {
            b.decryptRTP(changed);
            fail("a changed packet is refused");
        }
        catch (Exception expected)
        {
        }

        // The direction is reversed here: b protects reports and a opens them, which uses the
        // other key pair.
        byte[] protectedReports = b.encryptRTCP(compound(new Date()));
        assertNull("SRTCP is not SRTP", a.decryptRTP(protectedReports));
        RTCPPacket[] reports = a.decryptRTCP(protectedReports);
        assertEquals(4, reports.length);
        assertEquals("done", ((RTCPByePacket)reports[2]).getReasonForLeaving());
        // Flipping a bit inside the protected data must fail authentication on decrypt.
        protectedReports[10] ^= 1;
        try
        {
            a.decryptRTCP(protectedReports);
            fail("a changed report is refused");
        }
        catch (Exception expected)
        {
        }

        Encryptor weak = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Aes128Weak, keyA, saltA, keyA, saltA);
        // The weak mode adds only a 4-byte tag, against 10 in Default.
        assertEquals(12 + payload.length + 4, weak.encryptRTP(packet(5, payload)).length);
    }
}
