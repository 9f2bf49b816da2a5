/*
 * Holds the data of an allocate attempt that has finished either way: the server address and its
 * index, the host candidate and the username, realm and password used. Its setters are
 * package-private, so only code in fm.icelink fills it in. The empty constructor leaves every
 * reference null and the index 0.
 */
package fm.icelink;

class ICEServerAllocateCompleteArgs extends BaseMediaStreamOutputArgs {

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

	public ICEServerAllocateCompleteArgs() {}

}
