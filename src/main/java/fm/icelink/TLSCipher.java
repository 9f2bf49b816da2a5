/*
 * Abstract record protection: subclasses turn plaintext into ciphertext and back for a given
 * sequence number and content type, and report how much plaintext fits within a ciphertext limit.
 */
package fm.icelink;

abstract class TLSCipher {

	// Constructors
	protected TLSCipher() {
	}

	// Methods
	public abstract byte[] decodeCiphertext(long seqNo, int type, byte[] ciphertext, int offset, int len) throws TLSFatalAlert;

	public abstract byte[] encodePlaintext(long seqNo, int type, byte[] plaintext, int offset, int len) throws TLSFatalAlert;

	public abstract int getPlaintextLimit(int ciphertextLimit);

}
