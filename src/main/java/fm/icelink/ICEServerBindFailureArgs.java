/*
 * Describes a failed bind attempt through its exception plus the server address, its index and the
 * host candidate involved. Everything starts null or 0, and only code in fm.icelink can set it
 * through the package-private setters.
 */
package fm.icelink;

class ICEServerBindFailureArgs extends BaseMediaStreamOutputArgs {

	public Exception getException() {
		return _exception;
	}

	private Exception _exception;

	void setException(Exception value) {
		_exception = value;
	}

	public ICEUdpHostCandidate getHostCandidate() {
		return _hostCandidate;
	}

	private ICEUdpHostCandidate _hostCandidate;

	void setHostCandidate(ICEUdpHostCandidate value) {
		_hostCandidate = value;
	}

	public TransportAddress getServerAddress() {
		return _serverAddress;
	}

	private TransportAddress _serverAddress;

	void setServerAddress(TransportAddress value) {
		_serverAddress = value;
	}

	public int getServerAddressIndex() {
		return _serverAddressIndex;
	}

	private int _serverAddressIndex;

	void setServerAddressIndex(int value) {
		_serverAddressIndex = value;
	}

	public ICEServerBindFailureArgs() {}

}
