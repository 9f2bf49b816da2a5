/*
 * Holds an SDES crypto attribute's tag, suite, key and salt. parseValue decodes the base64 inline
 * key material and splits it. getValue joins key and salt back together and re-encodes them.
 */
package fm.icelink;

import fm.BitAssistant;

import java.util.Base64;

/**
 * SDES keys for SRTP (RFC 4568): "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:base64(key and salt)".
 */
public class SDPCryptoAttribute extends SDPAttribute
{
    private final int _tag;
    private final String _cryptoSuite;
    private byte[] _key;
    private byte[] _salt;

    public SDPCryptoAttribute(int tag, String cryptoSuite)
    {
        super("crypto");
        _tag = tag;
        _cryptoSuite = cryptoSuite;
    }

    /**
     * Reads "tag suite inline:key[|lifetime][|mki]": a 16-byte key, then the salt.
     */
    static SDPCryptoAttribute parseValue(String[] parts)
    {
        if (!parts[2].startsWith("inline:"))
        {
            throw new IllegalArgumentException("Only inline crypto keys are supported.");
        }
        // Only the part before the first "|" is key material, so any lifetime or MKI is dropped
        // and is not written back.
        byte[] keySalt = Base64.getDecoder().decode(parts[2].substring(7).split("\\|")[0]);
        // The first 16 bytes are the key and the rest the salt, so 30 decoded bytes give a 14-byte
        // salt.
        return new SDPCryptoAttribute(Integer.parseInt(parts[0]), parts[1]).setKeySalt(BitAssistant.subArray(keySalt, 0, 16), BitAssistant.subArray(keySalt, 16, keySalt.length - 16));
    }

    public int getTag()
    {
        return _tag;
    }

    public String getCryptoSuite()
    {
        return _cryptoSuite;
    }

    public byte[] getKey()
    {
        return _key;
    }

    public byte[] getSalt()
    {
        return _salt;
    }

    public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt)
    {
        _key = key;
        _salt = salt;
        return this;
    }

    @Override
    public String getValue()
    {
        // Both key and salt must be set before the value is built or the attribute is printed.
        byte[] keySalt = new byte[_key.length + _salt.length];
        BitAssistant.copy(_key, 0, keySalt, 0, _key.length);
        BitAssistant.copy(_salt, 0, keySalt, _key.length, _salt.length);
        return _tag + " " + _cryptoSuite + " inline:" + Base64.getEncoder().encodeToString(keySalt);
    }
}
