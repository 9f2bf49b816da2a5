/*
 * Carries the inputs for one allocate request against a server: the server address, the UDP host
 * candidate, and username, realm and password credentials. It also holds three optional
 * SingleAction callbacks for complete, failure and success. The constructor requires the five
 * inputs and rejects nulls. The callbacks start null and the server address index starts at 0
 * until their setters run. The public setters do no null checks of their own.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEServerAllocateArgs extends Dynamic {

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

	public String getPassword() {
		return _password;
	}

	private String _password;

	public String getRealm() {
		return _realm;
	}

	private String _realm;

	public TransportAddress getServerAddress() {
		return _serverAddress;
	}

	private TransportAddress _serverAddress;

	public int getServerAddressIndex() {
		return _serverAddressIndex;
	}

	/**
	 * The constructor never sets this, so it reads 0 until setServerAddressIndex is called.
	 */
	private int _serverAddressIndex;

	public String getUsername() {
		return _username;
	}

	private String _username;

	public ICEServerAllocateArgs(TransportAddress serverAddress, ICEUdpHostCandidate hostCandidate, String username, String realm, String password) {
		// Arguments are checked in parameter order, and the first null one throws a
		// java.lang.Exception naming it, so no field is assigned unless all five pass.
		try {
			if (serverAddress == null) {
				throw new Exception("serverAddress cannot be null.");
			}

			if (hostCandidate == null) {
				throw new Exception("hostCandidate cannot be null.");
			}

			if (username == null) {
				throw new Exception("username cannot be null.");
			}

			if (realm == null) {
				throw new Exception("realm cannot be null.");
			}

			if (password == null) {
				throw new Exception("password cannot be null.");
			}

			setServerAddress(serverAddress);
			setHostCandidate(hostCandidate);
			setUsername(username);
			setRealm(realm);
			setPassword(password);
		} catch (Throwable undeclared$) {
			// Any throwable, including the checked exceptions above, leaves the constructor
			// unwrapped, so the constructor needs no throws clause.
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

	public void setPassword(String value) {
		_password = value;
	}

	public void setRealm(String value) {
		_realm = value;
	}

	public void setServerAddress(TransportAddress value) {
		_serverAddress = value;
	}

	public void setServerAddressIndex(int value) {
		_serverAddressIndex = value;
	}

	public void setUsername(String value) {
		_username = value;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original throwable propagates as is; the return type only lets callers write throw
		// rethrow$(...).
		throw (T) thrown;
	}

}
