/*
 * Gives the TLS code random bytes, hashes, HMACs, RSA encryption and signatures, and AES-CBC, all
 * through JDK providers. Most failures from a provider surface as IllegalStateException. The RSA
 * encrypt and decrypt methods and the AES methods instead declare Exception and pass errors on,
 * and verifyRsaMd5Sha1 turns any error into false.
 */
package fm.icelink;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptographic primitives of the TLS code, on the JDK's providers.
 */
class Crypto {
	/**
	 * One generator is shared by every call to secureRandom.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A count of 0 returns an empty array, and a negative count throws from the array allocation.
	 */
	public static byte[] secureRandom(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	public static byte[] getHmacMd5(byte[] key, byte[] data) {
		return hmac("HmacMD5", key, data);
	}

	public static byte[] getHmacSha1(byte[] key, byte[] data) {
		return hmac("HmacSHA1", key, data);
	}

	public static byte[] getMd5Hash(byte[] data) {
		return hash("MD5", data);
	}

	public static byte[] getSha1Hash(byte[] data) {
		return hash("SHA-1", data);
	}

	/**
	 * Wraps the checked exceptions, such as an unknown algorithm name, so callers need no throws
	 * clause.
	 */
	static byte[] hash(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			// The algorithm name is also given as the key's algorithm. The key bytes are used as
			// they are, and the HMAC itself handles keys of any length.
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * PKCS#1 v1.5 encryption with the public key.
	 */
	public static byte[] encryptRsa(byte[] data, RSAKey publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey.getPublicKey());
		return cipher.doFinal(data);
	}

	/**
	 * PKCS#1 v1.5 decryption with the private key; throws on bad padding.
	 */
	public static byte[] decryptRsa(byte[] data, RSAKey privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
		return cipher.doFinal(data);
	}

	/**
	 * A PKCS#1 v1.5 signature over the MD5 and SHA-1 hashes as they are, with no DigestInfo.
	 */
	public static byte[] signRsaMd5Sha1(byte[] md5AndSha1, RSAKey privateKey) {
		try {
			// NONEwithRSA adds only PKCS#1 padding to the bytes as given, so the caller supplies
			// the joined MD5 and SHA-1 hashes, which are 16 plus 20 bytes.
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(privateKey.getPrivateKey());
			signature.update(md5AndSha1);
			return signature.sign();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static boolean verifyRsaMd5Sha1(byte[] md5AndSha1, byte[] signatureBytes, RSAKey publicKey) {
		try {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initVerify(publicKey.getPublicKey());
			signature.update(md5AndSha1);
			return signature.verify(signatureBytes);
		} catch (Exception ex) {
			// A malformed key or signature reads as a mismatch here, not as an error.
			return false;
		}
	}

	public static int encryptAes128Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
		return aesCbc(Cipher.ENCRYPT_MODE, key, iv, input, inputOffset, output, outputOffset, length);
	}

	public static int decryptAes128Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
		return aesCbc(Cipher.DECRYPT_MODE, key, iv, input, inputOffset, output, outputOffset, length);
	}

	/**
	 * Identical to the 128-bit variant: only the key passed in decides the AES size.
	 */
	public static int encryptAes256Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
		return aesCbc(Cipher.ENCRYPT_MODE, key, iv, input, inputOffset, output, outputOffset, length);
	}

	public static int decryptAes256Cbc(byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
		return aesCbc(Cipher.DECRYPT_MODE, key, iv, input, inputOffset, output, outputOffset, length);
	}

	/**
	 * Works in place as well; the key's length picks AES-128 or AES-256.
	 */
	private static int aesCbc(int mode, byte[] key, byte[] iv, byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws Exception {
		// With no padding, length must be a multiple of the 16-byte block, or doFinal throws. The
		// return value is the number of bytes written to output.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(input, inputOffset, length, output, outputOffset);
	}
}
