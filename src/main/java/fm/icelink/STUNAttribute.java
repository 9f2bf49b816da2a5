/*
 * Serves as the base STUN attribute, holding a type and raw value bytes, with helpers that read
 * the value as UTF-8 text or a number and write numbers as fixed-size bytes. read is the one
 * decoding entry point: it maps known type codes to typed subclasses, mostly by decoding through a
 * temporary base attribute, and keeps any other type as raw bytes.
 */
package fm.icelink;

import fm.Encoding;

import java.nio.charset.Charset;

/**
 * A STUN attribute: a type and a value. Types this package does not know keep their value as it
 * came.
 */
public class STUNAttribute
{
    private final int _type;
    private final byte[] _value;

    public STUNAttribute(int type, byte[] value)
    {
        _type = type;
        _value = value;
    }

    protected STUNAttribute(int type, String value)
    {
        this(type, Encoding.getUTF8().getBytes(value));
    }

    public int getType()
    {
        return _type;
    }

    /**
     * Gets the value as it goes on the wire; the transaction id is what XOR addresses are mixed
     * with.
     */
    byte[] getValueBytes(byte[] transactionId)
    {
        // Subclasses whose bytes depend on the transaction id override this; the base value
        // ignores it.
        return _value;
    }

    String getText()
    {
        return new String(_value, Charset.forName("UTF-8"));
    }

    long getNumber()
    {
        return RTPPacket.readNumber(_value, 0, _value.length);
    }

    static byte[] number(long value, int bytes)
    {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++)
        {
            // Big-endian, keeping only the low bytes: number(600, 4) gives 00 00 02 58.
            b[i] = (byte)(value >> (8 * (bytes - 1 - i)));
        }
        return b;
    }

    /**
     * Reads an attribute of the given type from its value.
     */
    static STUNAttribute read(int type, byte[] value, byte[] transactionId) throws Exception
    {
        switch (type)
        {
            // Address types start from an empty instance that STUNAddressAttribute.read fills in,
            // so each one picks up its own XOR setting.
            case 0x0001: return STUNAddressAttribute.read(new STUNMappedAddressAttribute(null, 0), value, transactionId);
            case 0x0020: return STUNAddressAttribute.read(new STUNXorMappedAddressAttribute(null, 0), value, transactionId);
            case 0x0016: return STUNAddressAttribute.read(new STUNXorRelayedAddressAttribute(null, 0), value, transactionId);
            case 0x0012: return STUNAddressAttribute.read(new STUNXorPeerAddressAttribute(null, 0), value, transactionId);
            case 0x8023: return STUNAddressAttribute.read(new STUNAlternateServerAttribute(null, 0), value, transactionId);
            case 0x0006: return new STUNUsernameAttribute(new STUNAttribute(type, value).getText());
            case 0x0014: return new STUNRealmAttribute(new STUNAttribute(type, value).getText());
            case 0x0015: return new STUNNonceAttribute(new STUNAttribute(type, value).getText());
            // The value is narrowed to int, so only the low 32 bits are kept.
            case 0x000D: return new STUNLifetimeAttribute((int)new STUNAttribute(type, value).getNumber());
            case 0x0009: return STUNErrorCodeAttribute.read(value);
            case 0x0024: return new STUNPriorityAttribute(new STUNAttribute(type, value).getNumber());
            // Any value that came with this type is ignored.
            case 0x0025: return new STUNUseCandidateAttribute();
            case 0x8029: return new STUNIceControlledAttribute(new STUNAttribute(type, value).getNumber());
            case 0x802A: return new STUNIceControllingAttribute(new STUNAttribute(type, value).getNumber());
        }
        return new STUNAttribute(type, value);
    }
}
