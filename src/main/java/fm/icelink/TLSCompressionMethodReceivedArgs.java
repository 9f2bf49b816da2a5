/*
 * Carries one compression method code as an int through a getter and setter.
 */
package fm.icelink;

class TLSCompressionMethodReceivedArgs {

	// Fields
	private int _compressionMethod;

	// Properties
	public int getCompressionMethod() {
		return _compressionMethod;
	}
	public void setCompressionMethod(int value) {
		_compressionMethod = value;
	}

	// Constructors
	public TLSCompressionMethodReceivedArgs() {
	}

}
