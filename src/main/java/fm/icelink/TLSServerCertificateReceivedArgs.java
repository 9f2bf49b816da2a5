/*
 * Mutable holder carrying the server's TLSCertificate for a certificate-received event.
 */
package fm.icelink;

class TLSServerCertificateReceivedArgs {

	private TLSCertificate _serverCertificate;
	public TLSCertificate getServerCertificate() {
		return _serverCertificate;
	}
	public void setServerCertificate(TLSCertificate value) {
		_serverCertificate = value;
	}

	public TLSServerCertificateReceivedArgs() {
	}
}
