/*
 * Carries a single cipher suite code as an int in a mutable holder.
 */
package fm.icelink;

class TLSCipherSuiteReceivedArgs {

	// Fields
	private int _cipherSuite;

	// Properties
	public int getCipherSuite() {
		return _cipherSuite;
	}
	public void setCipherSuite(int value) {
		_cipherSuite = value;
	}

	// Constructors
	public TLSCipherSuiteReceivedArgs() {
	}

}
