/*
 * Mutable holder carrying a server TLSProtocolVersion for a version-received event.
 */
package fm.icelink;

class TLSServerVersionReceivedArgs {

	private TLSProtocolVersion _serverVersion;
	public TLSProtocolVersion getServerVersion() {
		return _serverVersion;
	}
	public void setServerVersion(TLSProtocolVersion value) {
		_serverVersion = value;
	}

	public TLSServerVersionReceivedArgs() {
	}
}
