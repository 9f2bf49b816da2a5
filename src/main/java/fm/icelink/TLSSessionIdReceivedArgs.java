/*
 * Mutable holder carrying session id bytes for an event.
 */
package fm.icelink;

class TLSSessionIdReceivedArgs {

	private byte[] _sessionId;
	public byte[] getSessionId() {
		return _sessionId;
	}
	public void setSessionId(byte[] value) {
		_sessionId = value;
	}

	public TLSSessionIdReceivedArgs() {
	}
}
