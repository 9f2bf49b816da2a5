package fm.icelink;

import fm.Encoding;

/**
 * STUN helpers.
 */
public class STUN
{
    /**
     * The long-term credential key (RFC 5389 15.4): MD5 of "username:realm:password".
     */
    public static byte[] createLongTermKey(String username, String realm, String password)
    {
        return Crypto.getMd5Hash(Encoding.getUTF8().getBytes(username + ":" + realm + ":" + password));
    }
}
