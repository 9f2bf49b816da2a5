/*
 * Names the numeric identifiers of four DTLS-SRTP protection profiles as int constants.
 */
package fm.icelink;

/**
 * The DTLS-SRTP protection profiles (RFC 5764).
 */
public class SrtpProtectionProfile {
	public static final int SRTP_AES128_CM_HMAC_SHA1_80 = 1;
	public static final int SRTP_AES128_CM_HMAC_SHA1_32 = 2;
	public static final int SRTP_NULL_HMAC_SHA1_80 = 5;
	public static final int SRTP_NULL_HMAC_SHA1_32 = 6;
}
