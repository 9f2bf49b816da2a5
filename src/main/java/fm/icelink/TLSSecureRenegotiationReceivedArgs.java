/*
 * Mutable holder for a secure-renegotiation event, carrying one flag read and written through
 * accessors.
 */
package fm.icelink;

class TLSSecureRenegotiationReceivedArgs {

	private boolean _secureRenegotiation;
	public boolean getSecureRenegotiation() {
		return _secureRenegotiation;
	}
	public void setSecureRenegotiation(boolean value) {
		_secureRenegotiation = value;
	}

	public TLSSecureRenegotiationReceivedArgs() {
	}
}
