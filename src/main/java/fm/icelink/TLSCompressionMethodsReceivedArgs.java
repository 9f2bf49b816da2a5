/*
 * Carries an array of compression method codes; the setter keeps the array reference it is given.
 */
package fm.icelink;

class TLSCompressionMethodsReceivedArgs {

	// Fields
	private int[] _compressionMethods;

	// Properties
	public int[] getCompressionMethods() {
		return _compressionMethods;
	}
	public void setCompressionMethods(int[] value) {
		_compressionMethods = value;
	}

	// Constructors
	public TLSCompressionMethodsReceivedArgs() {
	}

}
