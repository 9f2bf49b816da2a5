package fm.icelink;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate in its DER form.
 */
public class X509Certificate {
	private final byte[] _der;
	private final PublicKey _publicKey;

	private X509Certificate(byte[] der, PublicKey publicKey) {
		_der = der;
		_publicKey = publicKey;
	}

	/**
	 * Null when the data is not a certificate.
	 */
	static X509Certificate fromAsn1(ASN1Any asn1) {
		try {
			java.security.cert.Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(asn1.getBytes()));
			return new X509Certificate(certificate.getEncoded(), certificate.getPublicKey());
		} catch (Exception ex) {
			return null;
		}
	}

	ASN1Any toAsn1() {
		return ASN1Any.parseBytes(_der);
	}

	PublicKey getPublicKey() {
		return _publicKey;
	}

	/**
	 * The SHA-256 digest of the DER form in hex, without colons.
	 */
	public String getSha256FingerprintString() {
		return hex(Crypto.hash("SHA-256", _der));
	}

	public String getSha1FingerprintString() {
		return hex(Crypto.getSha1Hash(_der));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
