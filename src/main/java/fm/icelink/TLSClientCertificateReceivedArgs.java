/*
 * Carries a client's TLSCertificate chain in a mutable holder, which stays null until the setter
 * is called.
 */
package fm.icelink;

class TLSClientCertificateReceivedArgs {

	// Fields
	private TLSCertificate _clientCertificate;

	// Properties
	public TLSCertificate getClientCertificate() {
		return _clientCertificate;
	}
	public void setClientCertificate(TLSCertificate value) {
		_clientCertificate = value;
	}

	// Constructors
	public TLSClientCertificateReceivedArgs() {
	}

}
