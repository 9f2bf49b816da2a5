package fm.icelink;

import fm.BitAssistant;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects RTP and RTCP as SRTP and SRTCP (RFC 3711): AES counter mode (or no cipher) with an
 * HMAC-SHA1 tag of 80 bits, or 32 bits for RTP in the weak modes; the Null mode protects nothing.
 * One context sends with the encrypt key and salt, another receives with the decrypt ones.
 */
public class Encryptor
{
    private final EncryptionMode _encryptionMode;
    private final Context _encrypt;
    private final Context _decrypt;

    public Encryptor(StreamProtocol protocol, EncryptionMode encryptionMode, byte[] encryptKey, byte[] encryptSalt, byte[] decryptKey, byte[] decryptSalt)
    {
        _encryptionMode = encryptionMode;
        _encrypt = encryptionMode == EncryptionMode.Null ? null : new Context(encryptKey, encryptSalt);
        _decrypt = encryptionMode == EncryptionMode.Null ? null : new Context(decryptKey, decryptSalt);
    }

    public EncryptionMode getEncryptionMode()
    {
        return _encryptionMode;
    }

    private boolean getEncrypts()
    {
        return _encryptionMode == EncryptionMode.Default || _encryptionMode == EncryptionMode.Aes128Weak;
    }

    private int getRtpTagLength()
    {
        return _encryptionMode == EncryptionMode.Null ? 0 : _encryptionMode == EncryptionMode.Default || _encryptionMode == EncryptionMode.NullStrong ? 10 : 4;
    }

    public byte[] encryptRTP(RTPPacket packet)
    {
        try
        {
            return protectRTP(packet);
        }
        catch (Exception ex)
        {
            throw sneakyThrow(ex);
        }
    }

    private byte[] protectRTP(RTPPacket packet) throws Exception
    {
        byte[] bytes = packet.getBytes();
        if (_encrypt == null)
        {
            return bytes;
        }
        synchronized (_encrypt)
        {
            int sequenceNumber = packet.getSequenceNumber();
            if (_encrypt.lastSequenceNumber >= 0 && sequenceNumber < _encrypt.lastSequenceNumber && _encrypt.lastSequenceNumber - sequenceNumber > 32768)
            {
                _encrypt.rolloverCounter++;
            }
            _encrypt.lastSequenceNumber = sequenceNumber;
            long index = (_encrypt.rolloverCounter << 16) | sequenceNumber;
            int headerLength = bytes.length - packet.getPayload().length;
            if (getEncrypts())
            {
                _encrypt.transform(_encrypt.rtpKey, _encrypt.rtpSalt, packet.getSynchronizationSource(), index, bytes, headerLength);
            }
            byte[] tag = tag(_encrypt.rtpAuthKey, bytes, bytes.length, _encrypt.rolloverCounter, getRtpTagLength());
            return concat(bytes, tag);
        }
    }

    /**
     * Null when the data is not RTP; throws when its tag does not match.
     */
    public RTPPacket decryptRTP(byte[] data) throws Exception
    {
        if (data == null || data.length < 12 || (data[0] & 0xC0) != 0x80 || isRtcpType(data[1]))
        {
            return null;
        }
        if (_decrypt == null)
        {
            return RTPPacket.parseBytes(data);
        }
        // The header is read before decryption: padding, if any, is still encrypted.
        int length = data.length - getRtpTagLength();
        int headerLength = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0 && headerLength + 4 <= length)
        {
            headerLength += 4 + 4 * (int)RTPPacket.readNumber(data, headerLength + 2, 2);
        }
        if (headerLength > length)
        {
            return null;
        }
        synchronized (_decrypt)
        {
            int sequenceNumber = (int)RTPPacket.readNumber(data, 2, 2);
            long rolloverCounter = _decrypt.guessRolloverCounter(sequenceNumber);
            byte[] tag = tag(_decrypt.rtpAuthKey, data, length, rolloverCounter, getRtpTagLength());
            if (!BitAssistant.sequencesAreEqualConstantTime(tag, BitAssistant.subArray(data, length, tag.length)))
            {
                throw new Exception("SRTP authentication failed.");
            }
            _decrypt.update(sequenceNumber, rolloverCounter);
            byte[] packet = BitAssistant.subArray(data, 0, length);
            if (getEncrypts())
            {
                _decrypt.transform(_decrypt.rtpKey, _decrypt.rtpSalt, RTPPacket.readNumber(data, 8, 4), (rolloverCounter << 16) | sequenceNumber, packet, headerLength);
            }
            return RTPPacket.parseBytes(packet);
        }
    }

    public byte[] encryptRTCP(RTCPPacket[] packets)
    {
        byte[] bytes = RTCPPacket.getBytes(packets);
        try
        {
            return protect(bytes, 8, RTPPacket.readNumber(bytes, 4, 4));
        }
        catch (Exception ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Protects an SCTP stand-in datagram as SRTCP would, its first two bytes left clear.
     */
    public byte[] encryptSCTP(SCTPPacket packet) throws Exception
    {
        return protect(packet.getBytes(), 2, 0);
    }

    /**
     * Encrypts from the offset on with the RTCP session key, then appends the E flag and index
     * and an 80-bit tag (RFC 3711 §3.4).
     */
    private byte[] protect(byte[] bytes, int offset, long ssrc) throws Exception
    {
        if (_encrypt == null)
        {
            return bytes;
        }
        synchronized (_encrypt)
        {
            long index = _encrypt.rtcpIndex;
            _encrypt.rtcpIndex = (index + 1) & 0x7FFFFFFFL;
            if (getEncrypts())
            {
                _encrypt.transform(_encrypt.rtcpKey, _encrypt.rtcpSalt, ssrc, index, bytes, offset);
            }
            ByteOutputStream out = new ByteOutputStream();
            out.writeBuffer(bytes, 0, bytes.length);
            NetworkBuffer.writeStream32((getEncrypts() ? 0x80000000L : 0) | index, out);
            byte[] authenticated = out.toArray();
            return concat(authenticated, tag(_encrypt.rtcpAuthKey, authenticated, authenticated.length, -1, 10));
        }
    }

    /**
     * Null when the data is not RTCP, empty when it does not parse; throws when its tag does not
     * match.
     */
    public RTCPPacket[] decryptRTCP(byte[] data) throws Exception
    {
        if (data == null || data.length < 8 || (data[0] & 0xC0) != 0x80 || !isRtcpType(data[1]))
        {
            return null;
        }
        byte[] packet = unprotect(data, 8, 8, RTPPacket.readNumber(data, 4, 4));
        RTCPPacket[] packets = packet == null ? null : RTCPPacket.parseBytes(packet, 0, packet.length);
        return packets == null ? new RTCPPacket[0] : packets;
    }

    /**
     * Null when the data is not an SCTP stand-in datagram; throws when its tag does not match.
     */
    public SCTPPacket decryptSCTP(byte[] data) throws Exception
    {
        byte[] packet = unprotect(data, 2, 9, 0);
        return packet == null ? null : SCTPPacket.parseBytes(packet);
    }

    /**
     * Checks the tag and decrypts from the offset on; null when shorter than the minimum.
     */
    private byte[] unprotect(byte[] data, int offset, int minimum, long ssrc) throws Exception
    {
        if (_decrypt == null)
        {
            return data;
        }
        int length = data.length - 14;
        if (length < minimum)
        {
            return null;
        }
        byte[] tag = tag(_decrypt.rtcpAuthKey, data, length + 4, -1, 10);
        if (!BitAssistant.sequencesAreEqualConstantTime(tag, BitAssistant.subArray(data, length + 4, 10)))
        {
            throw new Exception("SRTCP authentication failed.");
        }
        long word = RTPPacket.readNumber(data, length, 4);
        byte[] packet = BitAssistant.subArray(data, 0, length);
        if ((word & 0x80000000L) != 0)
        {
            _decrypt.transform(_decrypt.rtcpKey, _decrypt.rtcpSalt, ssrc, word & 0x7FFFFFFFL, packet, offset);
        }
        return packet;
    }

    /**
     * RTCP packet types 192 to 223 take the place of RTP payload types 64 to 95 (RFC 5761).
     */
    private static boolean isRtcpType(byte secondByte)
    {
        int type = secondByte & 0xFF;
        return type >= 192 && type <= 223;
    }

    /**
     * HMAC-SHA1 over the data, and the rollover counter for RTP (none for RTCP, -1), cut short.
     */
    private static byte[] tag(byte[] authKey, byte[] data, int length, long rolloverCounter, int tagLength) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
        mac.update(data, 0, length);
        if (rolloverCounter >= 0)
        {
            mac.update(new byte[] { (byte)(rolloverCounter >> 24), (byte)(rolloverCounter >> 16), (byte)(rolloverCounter >> 8), (byte)rolloverCounter });
        }
        return BitAssistant.subArray(mac.doFinal(), 0, tagLength);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] result = new byte[a.length + b.length];
        BitAssistant.copy(a, 0, result, 0, a.length);
        BitAssistant.copy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * AES counter-mode keystream from a key and a 16-byte counter block.
     */
    static byte[] keystream(byte[] key, byte[] iv, int length) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(new byte[length]);
    }

    /**
     * The session keys of one direction, derived from its master key and salt, and the counters.
     */
    static class Context
    {
        final byte[] rtpKey, rtpAuthKey, rtpSalt, rtcpKey, rtcpAuthKey, rtcpSalt;
        long rolloverCounter;
        int lastSequenceNumber = -1;
        long rtcpIndex;

        Context(byte[] masterKey, byte[] masterSalt)
        {
            rtpKey = derive(masterKey, masterSalt, 0, 16);
            rtpAuthKey = derive(masterKey, masterSalt, 1, 20);
            rtpSalt = derive(masterKey, masterSalt, 2, 14);
            rtcpKey = derive(masterKey, masterSalt, 3, 16);
            rtcpAuthKey = derive(masterKey, masterSalt, 4, 20);
            rtcpSalt = derive(masterKey, masterSalt, 5, 14);
        }

        /**
         * The AES-CM PRF over the master salt with the label in its eighth byte (key derivation
         * rate 0).
         */
        static byte[] derive(byte[] masterKey, byte[] masterSalt, int label, int length)
        {
            byte[] iv = new byte[16];
            BitAssistant.copy(masterSalt, 0, iv, 0, 14);
            iv[7] ^= (byte)label;
            try
            {
                return keystream(masterKey, iv, length);
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * XORs the keystream for the packet with the bytes from offset on.
         */
        static void transform(byte[] key, byte[] salt, long ssrc, long index, byte[] data, int offset) throws Exception
        {
            byte[] iv = new byte[16];
            BitAssistant.copy(salt, 0, iv, 0, 14);
            for (int i = 0; i < 4; i++)
            {
                iv[4 + i] ^= (byte)(ssrc >> (8 * (3 - i)));
            }
            for (int i = 0; i < 6; i++)
            {
                iv[8 + i] ^= (byte)(index >> (8 * (5 - i)));
            }
            byte[] stream = keystream(key, iv, data.length - offset);
            for (int i = offset; i < data.length; i++)
            {
                data[i] ^= stream[i - offset];
            }
        }

        /**
         * The rollover counter a received sequence number most likely belongs to (RFC 3711 3.3.1).
         */
        long guessRolloverCounter(int sequenceNumber)
        {
            if (lastSequenceNumber < 0)
            {
                return rolloverCounter;
            }
            if (lastSequenceNumber < 32768)
            {
                return sequenceNumber - lastSequenceNumber > 32768 ? (rolloverCounter - 1) & 0xFFFFFFFFL : rolloverCounter;
            }
            return lastSequenceNumber - 32768 > sequenceNumber ? (rolloverCounter + 1) & 0xFFFFFFFFL : rolloverCounter;
        }

        void update(int sequenceNumber, long guessedRolloverCounter)
        {
            if (lastSequenceNumber < 0 || guessedRolloverCounter > rolloverCounter || (guessedRolloverCounter == rolloverCounter && sequenceNumber > lastSequenceNumber))
            {
                rolloverCounter = guessedRolloverCounter;
                lastSequenceNumber = sequenceNumber;
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
