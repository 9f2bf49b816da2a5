/*
 * Records the server address, address index and UDP host candidate that a finished bind attempt
 * used, whatever its outcome. Package-private setters fill it in after the empty constructor
 * leaves references null and the index 0.
 */
package fm.icelink;

class ICEServerBindCompleteArgs extends BaseMediaStreamOutputArgs {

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

	public ICEServerBindCompleteArgs() {}

}
