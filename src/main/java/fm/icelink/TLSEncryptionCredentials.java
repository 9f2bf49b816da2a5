/*
 * Holds a certificate chain and its RSA private key, and uses the key to decrypt an encrypted
 * pre-master secret. The constructor validates both before storing them.
 */
package fm.icelink;

import fm.Global;

class TLSEncryptionCredentials extends TLSCredentials {

	// Fields
	TLSContext _context;
	TLSCertificate _certificate;
	AsymmetricKey _privateKey;

	// Properties
	public TLSCertificate getCertificate() {
		return _certificate;
	}

	// Methods
	public byte[] decryptPreMasterSecret(byte[] encryptedPreMasterSecret) throws TLSFatalAlert {
		byte[] result = null;
		
		try
		{
			// The constructor accepted only RSAKey instances, so this cast matches. Any decryption
			// failure becomes a fatal illegal_parameter alert, and the cause is dropped.
			result = Crypto.decryptRsa(encryptedPreMasterSecret, Global.tryCast(_privateKey, RSAKey.class));
		}
		catch(Exception ex)
		{
			throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
		}
		
		return result;
	}

	// Constructors
	public TLSEncryptionCredentials(TLSContext context, TLSCertificate certificate, AsymmetricKey privateKey)
	{
		try
		{
			// Checks run in this order: null certificate, empty chain, null key, key without
			// private parts, non-RSA key. The first failure is thrown as a checked Exception
			// through rethrow, and no field is set.
			if (certificate == null)
				throw new Exception("Certificate cannot be null.");
			if (certificate.isEmpty())
				throw new Exception("Certificate cannot be empty.");
			if (privateKey == null)
				throw new Exception("Private key cannot be null.");
			if (!privateKey.hasPrivate())
				throw new Exception("Private key must have private parameters.");
			if (!(privateKey instanceof RSAKey))
				throw new Exception("Private key type not supported.");

			this._context = context;
			this._certificate = certificate;
			this._privateKey = privateKey;
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
