/*
 * Carries an array of cipher suite codes; the setter stores the array reference it is given.
 */
package fm.icelink;

class TLSCipherSuitesReceivedArgs {

	// Fields
	private int[] _cipherSuites;

	// Properties
	public int[] getCipherSuites() {
		return _cipherSuites;
	}
	public void setCipherSuites(int[] value) {
		_cipherSuites = value;
	}

	// Constructors
	public TLSCipherSuitesReceivedArgs() {
	}

}
