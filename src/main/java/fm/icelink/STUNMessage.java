/*
 * Models a STUN or TURN message and converts it to and from wire bytes. Attributes sit in a map
 * keyed by type, so setting a type replaces the earlier one. getBytes writes every attribute
 * except MESSAGE-INTEGRITY, then appends the HMAC over what came before, and ends with
 * FINGERPRINT. parseBytes checks the header and fingerprint, decodes attributes through
 * STUNAttribute.read, and saves the signed bytes that checkIntegrity later hashes with a key.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.LinkedHashMap;
import java.util.zip.CRC32;

/**
 * A STUN message (RFC 8489, TURN RFC 8656): class, method, transaction id and attributes, one of
 * each type. Written with MESSAGE-INTEGRITY (from the key its attribute holds) and FINGERPRINT.
 */
public class STUNMessage
{
    /**
     * Every header carries this fixed magic cookie; parseBytes refuses data without it, and XOR
     * addresses are masked with it.
     */
    static final long magicCookie = 0x2112A442L;
    public static final int Request = 0, Indication = 1, SuccessResponse = 2, ErrorResponse = 3;
    public static final int Binding = 1, Allocate = 3, Refresh = 4, Send = 6, Data = 7, CreatePermission = 8;

    private final int _messageClass;
    private final int _method;
    private byte[] _transactionId;
    /**
     * Writing follows first-insertion order, and replacing a type keeps its old place.
     */
    private final LinkedHashMap<Integer, STUNAttribute> _attributes = new LinkedHashMap<Integer, STUNAttribute>();
    /**
     * A read message's bytes up to its MESSAGE-INTEGRITY, header length counting it in.
     */
    private byte[] _signed;

    public STUNMessage(int messageClass, int method)
    {
        _messageClass = messageClass;
        _method = method;
        // Each new message gets a random 12-byte transaction id; parseBytes replaces it with the
        // one read.
        _transactionId = Crypto.secureRandom(12);
    }

    public int getMessageClass()
    {
        return _messageClass;
    }

    public int getMethod()
    {
        return _method;
    }

    public byte[] getTransactionId()
    {
        return _transactionId;
    }

    public void setTransactionId(byte[] value)
    {
        _transactionId = value;
    }

    public STUNAttribute getAttribute(int type)
    {
        return _attributes.get(type);
    }

    /**
     * Sets the attribute of its type, in place of any before it; null leaves the type out.
     */
    public void setAttribute(int type, STUNAttribute attribute)
    {
        if (attribute == null)
        {
            _attributes.remove(type);
        }
        else
        {
            _attributes.put(type, attribute);
        }
    }

    public STUNNonceAttribute getNonce()
    {
        return (STUNNonceAttribute)getAttribute(0x0015);
    }

    public void setNonce(STUNNonceAttribute value)
    {
        setAttribute(0x0015, value);
    }

    public STUNRealmAttribute getRealm()
    {
        return (STUNRealmAttribute)getAttribute(0x0014);
    }

    public void setRealm(STUNRealmAttribute value)
    {
        setAttribute(0x0014, value);
    }

    public STUNUsernameAttribute getUsername()
    {
        return (STUNUsernameAttribute)getAttribute(0x0006);
    }

    public void setUsername(STUNUsernameAttribute value)
    {
        setAttribute(0x0006, value);
    }

    public void setMessageIntegrity(STUNMessageIntegrityAttribute value)
    {
        setAttribute(0x0008, value);
    }

    public STUNLifetimeAttribute getLifetime()
    {
        return (STUNLifetimeAttribute)getAttribute(0x000D);
    }

    public STUNMappedAddressAttribute getMappedAddress()
    {
        return (STUNMappedAddressAttribute)getAttribute(0x0001);
    }

    public STUNXorMappedAddressAttribute getXorMappedAddress()
    {
        return (STUNXorMappedAddressAttribute)getAttribute(0x0020);
    }

    public STUNXorRelayedAddressAttribute getXorRelayedAddress()
    {
        return (STUNXorRelayedAddressAttribute)getAttribute(0x0016);
    }

    public STUNErrorCodeAttribute getErrorCode()
    {
        return (STUNErrorCodeAttribute)getAttribute(0x0009);
    }

    /**
     * The exception an error response stands for; null for other messages.
     */
    public Exception getErrorException()
    {
        STUNErrorCodeAttribute error = getErrorCode();
        if (_messageClass != ErrorResponse || error == null)
        {
            return null;
        }
        // Codes without their own class, such as 400 or 420, fall back to the base
        // STUNErrorException.
        switch (error.getErrorCode())
        {
            case 300: return new STUNTryAlternateException(this);
            case 401: return new STUNUnauthorizedException(this);
            case 437: return new STUNAllocationMismatchException(this);
            case 438: return new STUNStaleNonceException(this);
            case 500: return new STUNServerErrorException(this);
        }
        return new STUNErrorException(this);
    }

    private int getMessageType()
    {
        // Interleaves class bits with method bits: class bit 0 goes to bit 4 and class bit 1 to
        // bit 8. A Binding success response (method 1, class 2) gives 0x0101, and an Allocate
        // request gives 0x0003.
        return (_method & 0x000F) | ((_method & 0x0070) << 1) | ((_method & 0x0F80) << 2) | ((_messageClass & 1) << 4) | ((_messageClass & 2) << 7);
    }

    private void writeHeader(ByteOutputStream out, int length)
    {
        NetworkBuffer.writeStream16(getMessageType(), out);
        NetworkBuffer.writeStream16(length, out);
        NetworkBuffer.writeStream32(magicCookie, out);
        out.writeBuffer(_transactionId, 0, 12);
    }

    public byte[] getBytes()
    {
        ByteOutputStream body = new ByteOutputStream();
        STUNMessageIntegrityAttribute integrity = null;
        for (STUNAttribute attribute : _attributes.values())
        {
            // MESSAGE-INTEGRITY is held back wherever it sits in the map, so it follows all other
            // attributes.
            if (attribute instanceof STUNMessageIntegrityAttribute)
            {
                integrity = (STUNMessageIntegrityAttribute)attribute;
                continue;
            }
            byte[] value = attribute.getValueBytes(_transactionId);
            NetworkBuffer.writeStream16(attribute.getType(), body);
            NetworkBuffer.writeStream16(value.length, body);
            body.writeBuffer(value, 0, value.length);
            // The length field keeps the unpadded size; zero bytes pad the body to a 4-byte
            // boundary.
            while (body.size() % 4 != 0)
            {
                body.write(0);
            }
        }
        if (integrity != null)
        {
            // The HMAC covers the message up to it, with the length counting it in.
            ByteOutputStream signed = new ByteOutputStream();
            // 24 is the attribute's 4-byte header plus the 20 HMAC bytes.
            writeHeader(signed, body.size() + 24);
            signed.writeBuffer(body.toArray(), 0, body.size());
            byte[] hmac = Crypto.getHmacSha1(integrity.getKey(), signed.toArray());
            NetworkBuffer.writeStream16(0x0008, body);
            NetworkBuffer.writeStream16(20, body);
            body.writeBuffer(hmac, 0, 20);
        }
        ByteOutputStream out = new ByteOutputStream();
        // The length already counts the 8-byte FINGERPRINT attribute, because the CRC is taken
        // over a header that does.
        writeHeader(out, body.size() + 8);
        out.writeBuffer(body.toArray(), 0, body.size());
        // The CRC covers the header and body written so far, without the fingerprint attribute
        // itself.
        long crc = crc(out.toArray(), out.size());
        NetworkBuffer.writeStream16(0x8028, out);
        NetworkBuffer.writeStream16(4, out);
        NetworkBuffer.writeStream32(crc, out);
        return out.toArray();
    }

    /**
     * Reads a message; throws when the data is not one, or its fingerprint does not match.
     */
    public static STUNMessage parseBytes(byte[] data, int offset, int length) throws Exception
    {
        // Needs at least the 20-byte header, the top two bits of the first byte clear, and the
        // magic cookie at bytes 4 to 7.
        if (length < 20 || (data[offset] & 0xC0) != 0 || RTPPacket.readNumber(data, offset + 4, 4) != magicCookie)
        {
            throw new Exception("Not a STUN message.");
        }
        int type = (int)RTPPacket.readNumber(data, offset, 2);
        int bodyLength = (int)RTPPacket.readNumber(data, offset + 2, 2);
        // The header length must match the data exactly, so trailing bytes or a short read are
        // refused.
        if (bodyLength % 4 != 0 || 20 + bodyLength != length)
        {
            throw new Exception("STUN message length does not match.");
        }
        // Reverses getMessageType: 0x0111 gives method 1 and class 3, an error response.
        int method = (type & 0x000F) | ((type & 0x00E0) >> 1) | ((type & 0x3E00) >> 2);
        STUNMessage message = create((type & 0x0010) >> 4 | (type & 0x0100) >> 7, method);
        message._transactionId = BitAssistant.subArray(data, offset + 8, 12);
        int position = offset + 20, end = offset + length;
        while (position < end)
        {
            if (position + 4 > end)
            {
                throw new Exception("STUN attribute header is cut short.");
            }
            int attributeType = (int)RTPPacket.readNumber(data, position, 2);
            int attributeLength = (int)RTPPacket.readNumber(data, position + 2, 2);
            if (position + 4 + attributeLength > end)
            {
                throw new Exception("STUN attribute is cut short.");
            }
            byte[] value = BitAssistant.subArray(data, position + 4, attributeLength);
            if (attributeType == 0x8028)
            {
                // The fingerprint must be 4 bytes long, must be the last attribute, and must equal
                // the CRC of every byte before it.
                if (attributeLength != 4 || position + 8 != end || RTPPacket.readNumber(value, 0, 4) != crc(BitAssistant.subArray(data, offset, position - offset), position - offset))
                {
                    throw new Exception("STUN fingerprint does not match.");
                }
            }
            else if (attributeType == 0x0008)
            {
                message.setAttribute(0x0008, new STUNMessageIntegrityAttribute(null, value));
                // The signed bytes end just before MESSAGE-INTEGRITY; attributes after it, other
                // than the fingerprint, are still read but not covered.
                message._signed = BitAssistant.subArray(data, offset, position - offset);
                // The copied header's length is rewritten to end right after MESSAGE-INTEGRITY,
                // the same length getBytes signs: the body bytes before it plus 24.
                message._signed[2] = (byte)((position + 24 - offset - 20) >> 8);
                message._signed[3] = (byte)(position + 24 - offset - 20);
            }
            else
            {
                // A repeated type replaces the earlier one.
                message.setAttribute(attributeType, STUNAttribute.read(attributeType, value, message._transactionId));
            }
            // Advances past the value rounded up to a multiple of 4: a 5-byte value takes 12 bytes
            // with its header.
            position += 4 + ((attributeLength + 3) & ~3);
        }
        return message;
    }

    /**
     * Whether a read message carries a MESSAGE-INTEGRITY made with the key.
     */
    public boolean checkIntegrity(byte[] key)
    {
        STUNAttribute integrity = getAttribute(0x0008);
        // False for a message that was built rather than read, since only parseBytes sets _signed,
        // and false for one without MESSAGE-INTEGRITY. The base getValueBytes ignores its null
        // argument and returns the HMAC that came, and the two are compared in constant time.
        return _signed != null && integrity != null && BitAssistant.sequencesAreEqualConstantTime(Crypto.getHmacSha1(key, _signed), integrity.getValueBytes(null));
    }

    /**
     * Binding and Allocate requests get their subclasses; any other pair, responses included,
     * becomes a plain STUNMessage.
     */
    private static STUNMessage create(int messageClass, int method)
    {
        if (messageClass == Request && method == Binding)
        {
            return new STUNBindingRequest();
        }
        if (messageClass == Request && method == Allocate)
        {
            return new STUNAllocateRequest();
        }
        return new STUNMessage(messageClass, method);
    }

    private static long crc(byte[] data, int length)
    {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        // The CRC-32 is XORed with the constant the STUN fingerprint uses; getBytes and parseBytes
        // both call this, so the two agree.
        return crc.getValue() ^ 0x5354554EL;
    }
}
