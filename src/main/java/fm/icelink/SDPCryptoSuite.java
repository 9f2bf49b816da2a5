package fm.icelink;

/**
 * The SDES crypto suites and the encryption modes they stand for.
 */
public class SDPCryptoSuite
{
    public static String getAESCM128HMACSHA180()
    {
        return "AES_CM_128_HMAC_SHA1_80";
    }

    public static String getAESCM128HMACSHA132()
    {
        return "AES_CM_128_HMAC_SHA1_32";
    }

    public static String getNULLHMACSHA180()
    {
        return "NULL_HMAC_SHA1_80";
    }

    public static String getNULLHMACSHA132()
    {
        return "NULL_HMAC_SHA1_32";
    }

    /**
     * The mode of a suite; Null for a suite that is not known.
     */
    public static EncryptionMode getEncryptionMode(String cryptoSuite)
    {
        for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak })
        {
            if (getCryptoSuite(mode).equals(cryptoSuite))
            {
                return mode;
            }
        }
        return EncryptionMode.Null;
    }

    /**
     * The suite of a mode; null for the Null mode.
     */
    public static String getCryptoSuite(EncryptionMode mode)
    {
        switch (mode)
        {
            case Default: return getAESCM128HMACSHA180();
            case Aes128Weak: return getAESCM128HMACSHA132();
            case NullStrong: return getNULLHMACSHA180();
            case NullWeak: return getNULLHMACSHA132();
        }
        return null;
    }
}
