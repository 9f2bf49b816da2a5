/*
 * Describes a failed allocate attempt: the exception behind it, the server address and its index,
 * the host candidate and the username, realm and password that were used. Fields start null, with
 * the index at 0. Only package-private setters fill them, so code outside fm.icelink can only
 * read.
 */
package fm.icelink;

class ICEServerAllocateFailureArgs extends BaseMediaStreamOutputArgs {

	public Exception getException() {
		return _exception;
	}

	/**
	 * This stays null until setException is called, because the constructor sets nothing.
	 */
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

	public String getPassword() {
		return _password;
	}

	private String _password;

	void setPassword(String value) {
		_password = value;
	}

	public String getRealm() {
		return _realm;
	}

	private String _realm;

	void setRealm(String value) {
		_realm = value;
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

	public String getUsername() {
		return _username;
	}

	private String _username;

	void setUsername(String value) {
		_username = value;
	}

	public ICEServerAllocateFailureArgs() {}

}
