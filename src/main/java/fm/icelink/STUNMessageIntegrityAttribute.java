package fm.icelink;

/**
 * The HMAC-SHA1 of a message. Made with a key, it is computed when the message is written; read
 * from a message, it holds the HMAC that came.
 */
public class STUNMessageIntegrityAttribute extends STUNAttribute
{
    private final byte[] _key;

    public STUNMessageIntegrityAttribute(byte[] key)
    {
        super(0x0008, new byte[20]);
        _key = key;
    }

    STUNMessageIntegrityAttribute(byte[] key, byte[] hmac)
    {
        super(0x0008, hmac);
        _key = key;
    }

    byte[] getKey()
    {
        return _key;
    }
}
