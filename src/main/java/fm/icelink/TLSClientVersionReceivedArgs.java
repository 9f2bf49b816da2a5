/*
 * Holds the protocol version reported by a client in a single settable field.
 */
package fm.icelink;

class TLSClientVersionReceivedArgs {

	// Fields
	private TLSProtocolVersion _clientVersion;

	// Properties
	public TLSProtocolVersion getClientVersion() {
		return _clientVersion;
	}
	public void setClientVersion(TLSProtocolVersion value) {
		_clientVersion = value;
	}

	// Constructors
	public TLSClientVersionReceivedArgs() {
	}

}
