/*
 * Holds an X.509 certificate and its RSA key. The key carries the private part when the
 * certificate was generated here, and only the public part when it came from a peer.
 * generateCertificate builds a self-signed certificate's DER bytes by hand through der, signs them
 * with a fresh key, and parses the result back as an X509Certificate.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An X.509 certificate with its RSA key: public and private for our own, public for a peer's.
 */
public class Certificate {
	private final X509Certificate _x509;
	private final RSAKey _key;

	private Certificate(X509Certificate x509, RSAKey key) {
		_x509 = x509;
		_key = key;
	}

	/**
	 * A peer's certificate, with its public key only.
	 */
	static Certificate fromX509(X509Certificate x509) {
		return new Certificate(x509, new RSAKey(x509.getPublicKey(), null));
	}

	RSAKey getKey() {
		return _key;
	}

	public X509Certificate toX509() {
		return _x509;
	}

	@Override
	public Certificate clone() {
		// The copy shares the same certificate and key objects rather than duplicating them.
		return new Certificate(_x509, _key);
	}

	/**
	 * Creates a self-signed certificate for a new 2048-bit RSA key, valid for a year from a day
	 * ago, signed with SHA-256.
	 */
	public static Certificate generateCertificate(String commonName) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			byte[] sha256WithRsa = der(0x30, der(0x06, new byte[] { 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x0b }), der(0x05));
			byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 0x04, 0x03 }), der(0x0c, commonName.getBytes("UTF-8")))));
			// The times are formatted in UTC to two-digit years, with a trailing Z, regardless of
			// the machine's zone and locale.
			SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			long now = System.currentTimeMillis(), day = 86400000L;
			byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - day)).getBytes("US-ASCII")), der(0x17, utc.format(new Date(now + 365 * day)).getBytes("US-ASCII")));
			// A 64-bit random value plus one is never zero. toByteArray adds a leading zero byte
			// when the top bit is set, so the integer stays positive.
			byte[] serial = der(0x02, new BigInteger(64, new java.security.SecureRandom()).add(BigInteger.ONE).toByteArray());
			// The same name is written as both issuer and subject, which makes the certificate
			// self-signed. getEncoded supplies the public key already in its DER form.
			byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), serial, sha256WithRsa, name, validity, name, keys.getPublic().getEncoded());
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(tbs);
			// The leading zero is the count of unused bits in the bit string that holds the
			// signature.
			byte[] signatureBits = der(0x03, new byte[] { 0 }, signature.sign());
			X509Certificate x509 = X509Certificate.fromAsn1(ASN1Any.parseBytes(der(0x30, tbs, sha256WithRsa, signatureBits)));
			return new Certificate(x509, new RSAKey(keys.getPublic(), keys.getPrivate()));
		} catch (Exception ex) {
			throw new IllegalStateException("Could not generate a certificate.", ex);
		}
	}

	/**
	 * A DER element: the tag, the length, then the parts.
	 */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.write(part, 0, part.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.size();
		// Lengths under 128 take one byte. Longer ones take 0x80 plus a count, then the length
		// bytes. For example, 200 gives 0x81 0xC8, and 300 gives 0x82 0x01 0x2C. Lengths of 2^24
		// or more are not handled.
		if (length < 128) {
			out.write(length);
		} else {
			int bytes = length < 256 ? 1 : length < 65536 ? 2 : 3;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				out.write(length >> (8 * i));
			}
		}
		out.write(content.toByteArray(), 0, length);
		return out.toByteArray();
	}
}
