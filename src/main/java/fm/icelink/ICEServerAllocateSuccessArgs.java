/*
 * Describes a successful allocate attempt. Besides the server address, its index, the host
 * candidate and the credentials used, it carries the relayed candidate and the server reflexive
 * candidate that resulted. All fields start null, with the index at 0. Only package-private
 * setters fill them, so code outside fm.icelink can only read them.
 */
package fm.icelink;

class ICEServerAllocateSuccessArgs extends BaseMediaStreamOutputArgs {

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

	/**
	 * The relayed and server reflexive candidates are separate fields, and nothing here requires
	 * either one to be set, so a reader should allow for null.
	 */
	public ICEUdpRelayedCandidate getRelayedCandidate() {
		return _relayedCandidate;
	}

	private ICEUdpRelayedCandidate _relayedCandidate;

	void setRelayedCandidate(ICEUdpRelayedCandidate value) {
		_relayedCandidate = value;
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

	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() {
		return _serverReflexiveCandidate;
	}

	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

	void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) {
		_serverReflexiveCandidate = value;
	}

	public String getUsername() {
		return _username;
	}

	private String _username;

	void setUsername(String value) {
		_username = value;
	}

	public ICEServerAllocateSuccessArgs() {}

}
