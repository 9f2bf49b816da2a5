/*
 * Describes a successful bind attempt: the server address, its index and the host candidate used,
 * plus the server reflexive candidate obtained. Fields start null or 0 and are filled through
 * package-private setters, so the object is read-only outside fm.icelink.
 */
package fm.icelink;

class ICEServerBindSuccessArgs extends BaseMediaStreamOutputArgs {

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

	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate() {
		return _serverReflexiveCandidate;
	}

	/**
	 * This stays null until setServerReflexiveCandidate runs.
	 */
	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

	void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value) {
		_serverReflexiveCandidate = value;
	}

	public ICEServerBindSuccessArgs() {}

}
