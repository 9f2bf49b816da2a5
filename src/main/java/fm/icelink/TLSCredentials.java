package fm.icelink;

/**
 * A certificate with what goes with it: a private key to decrypt or sign with.
 */
abstract class TLSCredentials {
	public abstract TLSCertificate getCertificate();
}
