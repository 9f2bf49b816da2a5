/*
 * Abstract signer over a combined MD5 and SHA-1 hash, plus a check that a public key fits.
 */
package fm.icelink;

/**
 * Signs and verifies handshake hashes.
 */
abstract class TLSSigner {
	public abstract byte[] generateRawSignature(AsymmetricKey privateKey, byte[] md5AndSha1) throws Exception;

	public abstract boolean isValidPublicKey(AsymmetricKey publicKey);

	public abstract boolean verifyRawSignature(byte[] sigBytes, AsymmetricKey publicKey, byte[] md5AndSha1);
}
