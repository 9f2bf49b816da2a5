/*
 * Carries the inputs for one bind request against a server: the server address, the UDP host
 * candidate, and optional SingleAction callbacks for complete, failure and success. Unlike the
 * allocate arguments, it takes no credentials. The constructor rejects a null address or a null
 * candidate. The callbacks stay null and the server address index stays 0 until their setters run.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEServerBindArgs extends Dynamic {

	public ICEUdpHostCandidate getHostCandidate() {
		return _hostCandidate;
	}

	private ICEUdpHostCandidate _hostCandidate;

	public SingleAction getOnComplete() {
		return _onComplete;
	}

	private SingleAction _onComplete;

	public SingleAction getOnFailure() {
		return _onFailure;
	}

	private SingleAction _onFailure;

	public SingleAction getOnSuccess() {
		return _onSuccess;
	}

	private SingleAction _onSuccess;

	public TransportAddress getServerAddress() {
		return _serverAddress;
	}

	private TransportAddress _serverAddress;

	public int getServerAddressIndex() {
		return _serverAddressIndex;
	}

	private int _serverAddressIndex;

	public ICEServerBindArgs(TransportAddress serverAddress, ICEUdpHostCandidate hostCandidate) {
		// The address is checked before the candidate, so when both are null the message names
		// serverAddress.
		try {
			if (serverAddress == null) {
				throw new Exception("serverAddress cannot be null.");
			}

			if (hostCandidate == null) {
				throw new Exception("hostCandidate cannot be null.");
			}

			setServerAddress(serverAddress);
			setHostCandidate(hostCandidate);
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	public void setHostCandidate(ICEUdpHostCandidate value) {
		_hostCandidate = value;
	}

	public void setOnComplete(SingleAction value) {
		_onComplete = value;
	}

	public void setOnFailure(SingleAction value) {
		_onFailure = value;
	}

	public void setOnSuccess(SingleAction value) {
		_onSuccess = value;
	}

	public void setServerAddress(TransportAddress value) {
		_serverAddress = value;
	}

	public void setServerAddressIndex(int value) {
		_serverAddressIndex = value;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// Erasure turns the cast into a no-op and T is inferred as RuntimeException at the call
		// site, so the throwable escapes unchanged and undeclared.
		throw (T) thrown;
	}

}
