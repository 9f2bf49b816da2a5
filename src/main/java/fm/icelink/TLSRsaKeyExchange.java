/*
 * RSA key exchange for both handshake sides. A client reads the server's RSA public key from its
 * certificate, creates a 48-byte premaster secret that starts with the client version, sends it
 * RSA-encrypted and keeps the plain copy. A server decrypts the received value with its
 * credentials. Either side then hands the secret out once through generatePremasterSecret, which
 * establishMasterSecret consumes and zeroes.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.Log;
import fm.NetworkBuffer;

class TLSRsaKeyExchange extends TLSKeyExchange {

	/**
	 * Set by processServerCertificate, so that call must come before generateClientKeyExchange.
	 */
	RSAKey _serverPublicKey = null;

	/**
	 * Set by processServerCredentials and needed by processClientKeyExchange.
	 */
	TLSEncryptionCredentials _serverCredentials = null;

	/**
	 * Held until generatePremasterSecret takes it.
	 */
	byte[] _premasterSecret;

	public TLSRsaKeyExchange(TLSContext context, TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms) {
		// RSA key exchange
		super(context, 1, supportedSignatureAlgorithms);
	}

	@Override
	public void generateClientKeyExchange(ByteOutputStream output) throws TLSFatalAlert {
		_premasterSecret = generateEncryptedPreMasterSecret(_context, _serverPublicKey, output);
	}

	public static byte[] generateEncryptedPreMasterSecret(TLSContext context, RSAKey serverPublicKey, ByteOutputStream output) throws TLSFatalAlert {
		// The first two of the 48 random bytes are then replaced by the client version.
		byte[] premasterSecret = Crypto.secureRandom(48);
		TLSNetworkBuffer.writeVersion(context.getClientVersion(), premasterSecret, 0);

		try {
			// Any encryption failure becomes internal_error; the ciphertext is written with a
			// 16-bit length prefix.
			byte[] encryptedPreMasterSecret = Crypto.encryptRsa(premasterSecret, serverPublicKey);
			NetworkBuffer.writeStreamOpaque16(encryptedPreMasterSecret, output);
		}
		catch (Exception ex) {
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
		return premasterSecret;
	}

	@Override
	public byte[] generatePremasterSecret() throws TLSFatalAlert {
		if (_premasterSecret == null) {
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}

		// The secret is handed out once: clearing the field makes a second call fail with
		// internal_error.
		byte[] tmp = _premasterSecret;
		_premasterSecret = null;

		return tmp;
	}

	@Override
	public void processClientCredentials(TLSCredentials clientCredentials) throws TLSFatalAlert {
		if (!(clientCredentials instanceof TLSSignerCredentials)) {
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
	}

	@Override
	public void processClientKeyExchange(ByteInputStream input) {
		byte[] encryptedPreMasterSecret = NetworkBuffer.readStreamOpaque16(input);
		TLSProtocolVersion clientVersion = _context.getClientVersion();

		/*
		 * Decrypt the pre_master_secret
		 */
		byte[] premasterSecret = Crypto.secureRandom(48);
		// Both the random fallback and an empty default are ready before decrypting, so a thrown
		// decryption error simply falls through to the length check.
		byte[] decrypted = new byte[0];

		try {
			decrypted = _serverCredentials.decryptPreMasterSecret(encryptedPreMasterSecret);
		}
		catch (Exception ex) {
			// ignore
		}

		// If anything went wrong: proceed using random premaster secret
		if (ArrayExtensions.getLength(decrypted) != 48) {
			TLSNetworkBuffer.writeVersion(clientVersion, premasterSecret, 0);
			_premasterSecret = premasterSecret;
		}
		/*
		 * If all OK: proceed using decrypted premaster secret
		 */
		else {
			TLSNetworkBuffer.writeVersion(clientVersion, decrypted, 0);
			_premasterSecret = decrypted;
		}
	}

	@Override
	public void processServerCertificate(TLSCertificate serverCertificate) throws TLSFatalAlert {
		if (serverCertificate.isEmpty()) {
			throw new TLSFatalAlert(TLSAlertDescription._bad_certificate);
		}

		// Only the first certificate of the chain supplies the key.
		X509Certificate x509Cert = serverCertificate.getCertificates()[0];

		try {
			_serverPublicKey = Certificate.fromX509(x509Cert).getKey();
		}
		catch (Exception ex) {
			Log.error("Could not process server certificate.", ex);
			throw new TLSFatalAlert(TLSAlertDescription._unsupported_certificate);
		}
		// A key that carries private parts is rejected.
		if (_serverPublicKey.hasPrivate()) {
			// This is not a proper certificate -- this is a private certificate, we cannot go any further
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
		else {
			// validateRsaPublicKey is an override hook; here it returns the key unchanged.
			_serverPublicKey = validateRsaPublicKey(_serverPublicKey);
			super.processServerCertificateBase(serverCertificate);
		}
	}

	@Override
	public void processServerCredentials(TLSCredentials serverCredentials) throws TLSFatalAlert {
		if (!(serverCredentials instanceof TLSEncryptionCredentials)) {
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}

		// Sets _serverPublicKey; the credentials are stored only if this succeeds.
		processServerCertificate(serverCredentials.getCertificate());

		_serverCredentials = (TLSEncryptionCredentials)serverCredentials;
	}

	@Override
	public void skipServerCredentials() throws TLSFatalAlert {
		// An RSA exchange needs a server certificate, so skipping it is an unexpected_message.
		throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
	}

	@Override
	public void validateCertificateRequest(TLSCertificateRequest certificateRequest) throws TLSFatalAlert {
		/*
		 * Only signing certificate types (rsa_sign, dss_sign, ecdsa_sign) are accepted.
		 */
		int[] types = certificateRequest.getCertificateTypes();
		// Every listed type must be a signing type (1, 2 or 64); an empty list passes.
		for (int i = 0; i < ArrayExtensions.getLength(types); ++i) {
			switch (types[i]) {
				case 1:
				case 2:
				case 64:
					break;
				default:
					throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
			}
		}

	}

	protected RSAKey validateRsaPublicKey(RSAKey key) {
		return key;
	}

}
