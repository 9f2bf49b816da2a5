/*
 * Static helpers for the TLS handshake. They build and parse the extensions block, the
 * signature_algorithms extension and supplemental data as NetworkBuffer length-prefixed fields.
 * They map cipher suite numbers to a PRF code and PRF codes to hash codes, create or copy digest
 * objects for those codes, and derive the master secret from a key exchange. Readers work on a
 * ByteInputStream and raise a decode_error alert when bytes remain after a structure. Writers
 * first build the body in a scratch ByteOutputStream so its length prefix can be written ahead of
 * it.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.IntegerExtensions;
import fm.NetworkBuffer;
import fm.ParseAssistant;

import java.util.ArrayList;

abstract class TLSProtocol {

	protected TLSProtocol() {
	}

	/**
	 * Extension type codes; the signature_algorithms code 13 is also written as a literal in
	 * addSignatureAlgorithmsExtension and getSignatureAlgorithmsExtension.
	 */
	static int _ext_RenegotiationInfo = 65281;

	static int _ext_SessionTicket = 35;

	static int _ext_signature_algorithms = 13;

	public static void addSignatureAlgorithmsExtension(TLSDictionary extensions, TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms) {
		// The dictionary is keyed by the extension type as a decimal string, so type 13 is stored
		// under the key "13".
		extensions.set(IntegerExtensions.toString(13), createSignatureAlgorithmsExtension(supportedSignatureAlgorithms));
	}

	static boolean arrayContains(int[] a, int n) {
		// Linear scan; an empty array gives false.
		for (int i = 0; i < ArrayExtensions.getLength(a); ++i) {
			if (a[i] == n) {
				return true;
			}
		}

		return false;
	}

	static void assertEmpty(ByteInputStream stream) throws TLSFatalAlert {
		// Called after a length-delimited structure is parsed: leftover bytes mean the declared
		// length and the contents disagree.
		if (stream.getAvailable() > 0) {
			throw new TLSFatalAlert(TLSAlertDescription._decode_error);
		}
	}

	public static TLSDigest cloneHash(int hashAlgorithm, TLSDigest hash) {
		// Copies a digest's running state so one transcript can be finished without disturbing the
		// other. Code 1 expects a TLSMd5Digest and code 2 a TLSSha1Digest; a mismatched object
		// fails the cast. Any other code throws, and the throwable is rethrown undeclared.
		try {
			// Currently, only builtin hashes supported
			if (hashAlgorithm == 1) {
				// MD5
				return new TLSMd5Digest((TLSMd5Digest)hash);
			}
			else if (hashAlgorithm == 2) {
				// SHA-1
				return new TLSSha1Digest((TLSSha1Digest)hash);
			}
			else {
				throw new Exception("Unknown hash algorithm.");
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static TLSDigest clonePrfHash(TLSContext context, int prfAlgorithm, TLSDigest prfHash) {
		// Currently, only builtin hashes supported
		return (prfAlgorithm == 0)
			? new TLSCombinedHash(context, (TLSCombinedHash)prfHash)
			: cloneHash(getHashAlgorithmForPrfAlgorithm(prfAlgorithm), prfHash);
	}

	public static TLSDigest createHash(int hashAlgorithm) {
		try {
			// Currently, only builtin hashes supported
			if (hashAlgorithm == 1) {
				// MD5
				return new TLSMd5Digest();
			}
			else if (hashAlgorithm == 2) {
				// SHA-1
				return new TLSSha1Digest();
			}
			else {
				throw new Exception("Unknown hash algorithm.");
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static TLSDigest createPrfHash(TLSContext context, int prfAlgorithm) {
		// Currently, only builtin hashes supported
		return (prfAlgorithm == 0)
			? new TLSCombinedHash(context)
			: createHash(getHashAlgorithmForPrfAlgorithm(prfAlgorithm));
	}

	static byte[] createRenegotiationInfo(byte[] renegotiated_connection) {
		// Opaque8 writes a one-byte length followed by the bytes.
		ByteOutputStream buf = new ByteOutputStream();
		NetworkBuffer.writeStreamOpaque8(renegotiated_connection, buf);
		return buf.toArray();
	}

	public static byte[] createSignatureAlgorithmsExtension(TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms) {
		try {
			// Each entry takes two bytes and the byte count must fit a 16-bit length, so 1 to
			// 32767 entries are allowed; null or empty input throws.
			if (supportedSignatureAlgorithms == null || ArrayExtensions.getLength(supportedSignatureAlgorithms) < 1 || ArrayExtensions.getLength(supportedSignatureAlgorithms) >= 32768) {
				throw new Exception("Supported signature algorithm list must have length from 1 to (2^15 - 1).");
			}

			ByteOutputStream buf = new ByteOutputStream();

			// supported_signature_algorithms
			NetworkBuffer.writeStream16(ArrayExtensions.getLength(supportedSignatureAlgorithms) * 2, buf);
			for (int i = 0; i < ArrayExtensions.getLength(supportedSignatureAlgorithms); ++i) {
				supportedSignatureAlgorithms[i].writeTo(buf);
			}

			return buf.toArray();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static void establishMasterSecret(TLSContext context, TLSKeyExchange keyExchange) throws TLSFatalAlert {
		// The premaster secret is taken from the key exchange, turned into the master secret, and
		// then overwritten with zeros in finally, so it is cleared even if calculateMasterSecret
		// throws. generatePremasterSecret may itself throw, as TLSRsaKeyExchange does when it
		// holds no secret.
		byte[] pms = keyExchange.generatePremasterSecret();
		try {
			context.getSecurityParameters().setMasterSecret(context.calculateMasterSecret(pms));
		}
		finally {
			if (pms != null) {
				for (int i = 0; i < ArrayExtensions.getLength(pms); i++) {
					pms[i] = 0;
				}
			}
		}
	}

	public static int getClientCertificateType(TLSCertificate clientCertificate, TLSCertificate serverCertificate)
			throws TLSFatalAlert {
		// Returns -1 when the client sent no certificate and 1 (rsa_sign) for a usable RSA public
		// key; every other outcome ends in a fatal alert.
		if (clientCertificate.isEmpty()) {
			return -1;
		}

		// Only the first certificate of the chain is examined.
		X509Certificate x509Cert = clientCertificate.getCertificates()[0];

		try {
			Certificate cert = Certificate.fromX509(x509Cert);
			RSAKey publicKey = cert.getKey();
			if (publicKey.hasPrivate()) {
				// This is not a proper certificate -- this is a private certificate, we cannot go any further
				throw new TLSFatalAlert(TLSAlertDescription._internal_error);
			}
			else if (publicKey != null) {
				// rsa_sign
				return 1;
			}
		}
		catch (Exception ex) {
			// ignore
		}

		throw new TLSFatalAlert(TLSAlertDescription._unsupported_certificate);
	}

	public static TLSSignatureAndHashAlgorithm[] getDefaultRSASignatureAlgorithms() {
		// SHA-1 with RSA
		return new TLSSignatureAndHashAlgorithm[] { new TLSSignatureAndHashAlgorithm(2, 1) };
	}

	public static int getHashAlgorithmForPrfAlgorithm(int prfAlgorithm) {
		try {
			int hashAlgorithm;
			// PRF code 0 is the legacy PRF, which has no single hash, so it is rejected here
			// rather than mapped.
			if (prfAlgorithm == 0) {
				throw new Exception("Legacy PRF not a valid algorithm.");
			}
			else if (prfAlgorithm == 1) {
				// SHA-256
				hashAlgorithm = 4;
			}
			else if (prfAlgorithm == 2) {
				// SHA-384
				hashAlgorithm = 5;
			}
			else {
				throw new Exception("Unknown hash algorithm.");
			}

			return hashAlgorithm;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static int getPrfAlgorithm(int ciphersuite) {
		// Any suite not listed, including an unknown number, falls to the legacy PRF code 0, which
		// createPrfHash turns into a TLSCombinedHash.
		switch (ciphersuite) {
			// Cipher suites using the SHA-256 PRF
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 156:
			case 158:
			case 160:
			case 162:
			case 164:
			case 49187:
			case 49189:
			case 49191:
			case 49193:
			case 49195:
			case 49197:
			case 49199:
			case 49201:
				return 1;

			// Cipher suites using the SHA-384 PRF
			case 157:
			case 159:
			case 161:
			case 163:
			case 165:
			case 49188:
			case 49190:
			case 49192:
			case 49194:
			case 49196:
			case 49198:
			case 49200:
			case 49202:
				return 2;

			// Legacy PRF
			default:
				return 0;
		}
	}

	public static TLSSignatureAndHashAlgorithm[] getSignatureAlgorithmsExtension(TLSDictionary extensions) {
		// A null dictionary or a missing key returns null, meaning the extension is absent; data
		// that is present but malformed throws from readSignatureAlgorithmsExtension.
		if (extensions == null) {
			return null;
		}
		byte[] extensionData = (byte[])extensions.get(IntegerExtensions.toString(13));
		return extensionData == null
			? null
			: readSignatureAlgorithmsExtension(extensionData);
	}

	public static boolean hasSigningCapability(int clientCertificateType) {
		// This is the same set of codes that TLSRsaKeyExchange.validateCertificateRequest accepts.
		switch (clientCertificateType) {
			// rsa_sign, dss_sign, ecdsa_sign
			case 1:
			case 2:
			case 64:
				return true;
			default:
				return false;
		}
	}

	public static boolean isSignatureAlgorithmsExtensionAllowed(TLSProtocolVersion clientVersion) {
		// DTLS versions are mapped to their TLS equivalent first. DTLS 1.2 therefore qualifies,
		// DTLS 1.0 (mapped to TLS 1.1) does not, TLS 1.2 passes, and TLS 1.0 and 1.1 fail.
		return TLSProtocolVersion.getTls12().isEqualOrEarlierVersionOf(clientVersion.getEquivalentTlsVersion());
	}

	static TLSDictionary readExtensions(ByteInputStream input) throws TLSFatalAlert {
		// With no bytes left the message carried no extensions, and null is returned instead of an
		// empty dictionary.
		if (input.getAvailable() < 1) {
			return null;
		}

		byte[] extBytes = NetworkBuffer.readStreamOpaque16(input);
		// The extensions block must be the last thing in the message.
		assertEmpty(input);

		ByteInputStream extInput = new ByteInputStream(extBytes);
		TLSDictionary extensions = new TLSDictionary();
		// Each entry is a 2-byte type followed by 16-bit-prefixed data; the loop ends when the
		// block is used up.
		while (extInput.getAvailable() > 0) {
			int extension_type = NetworkBuffer.readStream16(extInput);
			byte[] extension_data = NetworkBuffer.readStreamOpaque16(extInput);

			/*
			 * There must not be more than one extension of the same type.
			 */
			if (extensions.containsKey(IntegerExtensions.toString(extension_type))) {
				throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
			}

			extensions.set(IntegerExtensions.toString(extension_type), extension_data);
		}
		return extensions;
	}

	public static TLSSignatureAndHashAlgorithm[] readSignatureAlgorithmsExtension(byte[] extensionData) {
		try {
			if (extensionData == null) {
				throw new Exception("Extension value cannot be null");
			}

			ByteInputStream buf = new ByteInputStream(extensionData);

			// supported_signature_algorithms
			int length = NetworkBuffer.readStream16(buf);
			// The length is in bytes and must be even and at least 2: 6 gives three entries, while
			// 5 or 0 is a decode_error.
			if (length < 2 || (length & 1) != 0) {
				throw new TLSFatalAlert(TLSAlertDescription._decode_error);
			}

			TLSSignatureAndHashAlgorithm[] supported_signature_algorithms = new TLSSignatureAndHashAlgorithm[length / 2];
			final int supported_signature_algorithmsLength = ArrayExtensions.getLength(supported_signature_algorithms);
			for (int i = 0; i < supported_signature_algorithmsLength; ++i) {
				supported_signature_algorithms[i] = TLSSignatureAndHashAlgorithm.readFrom(buf);
			}

			// Rejects bytes left after the counted entries.
			assertEmpty(buf);

			return supported_signature_algorithms;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static ArrayList readSupplementalDataMessage(ByteInputStream input) {
		// Reads a 24-bit-prefixed block of entries, each a 2-byte type and a 16-bit-prefixed
		// value; an empty block yields an empty list. Unlike readExtensions, duplicate types are
		// kept and trailing input is not checked.
		byte[] supp_data_bytes = NetworkBuffer.readStreamOpaque24(input);

		ByteInputStream buf = new ByteInputStream(supp_data_bytes);
		ArrayList supplementalData = new ArrayList();

		while (buf.getAvailable() > 0) {
			int supp_data_type = NetworkBuffer.readStream16(buf);
			byte[] supp_data_value = NetworkBuffer.readStreamOpaque16(buf);
			supplementalData.add(new TLSSupplementalDataEntry(supp_data_type, supp_data_value));
		}

		return supplementalData;
	}

	static void writeExtensions(ByteOutputStream output, TLSDictionary extensions) {
		// This is the mirror of readExtensions: keys are parsed back from decimal strings into
		// 16-bit types, and the entries go into a scratch stream so that the 16-bit length of the
		// whole block can precede them. Entries are written in the order getKeys returns them.
		ByteOutputStream extBytes = new ByteOutputStream();
		{
			for (String key : (ArrayList<String>)extensions.getKeys()) {
				int extension_type = ParseAssistant.parseIntegerValue(key);
				byte[] extension_data = (byte[])extensions.get(key);
				NetworkBuffer.writeStream16(extension_type, extBytes);
				NetworkBuffer.writeStreamOpaque16(extension_data, extBytes);
			}
		}
		NetworkBuffer.writeStreamOpaque16(extBytes.toArray(), output);
	}

	static void writeSupplementalData(ByteOutputStream outputStream, ArrayList supplementalData) {
		// This is the mirror of readSupplementalDataMessage: each entry is a type and
		// 16-bit-prefixed data, and the block is wrapped in a 24-bit length.
		ByteOutputStream buf = new ByteOutputStream();
		for (int i = 0; i < ArrayListExtensions.getCount(supplementalData); ++i) {
			TLSSupplementalDataEntry entry = (TLSSupplementalDataEntry)ArrayListExtensions.getItem(supplementalData).get(i);
			NetworkBuffer.writeStream16(entry.getDataType(), buf);
			NetworkBuffer.writeStreamOpaque16(entry.getData(), buf);
		}
		NetworkBuffer.writeStreamOpaque24(buf.toArray(), outputStream);
	}

	// Rethrows any throwable, including checked ones, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable passes through unchanged without being
		// declared. The RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T)thrown;
	}

}
