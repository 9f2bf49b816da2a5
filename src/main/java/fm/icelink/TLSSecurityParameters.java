package fm.icelink;

/**
 * The parameters that both peers agree on in a handshake: randoms, master secret, PRF.
 */
class TLSSecurityParameters {
	private byte[] _clientRandom;
	private byte[] _serverRandom;
	private byte[] _masterSecret;
	private int _entity;
	private int _prfAlgorithm;
	private int _verifyDataLength = 12;

	public byte[] getClientRandom() {
		return _clientRandom;
	}

	public void setClientRandom(byte[] value) {
		_clientRandom = value;
	}

	public byte[] getServerRandom() {
		return _serverRandom;
	}

	public void setServerRandom(byte[] value) {
		_serverRandom = value;
	}

	public byte[] getMasterSecret() {
		return _masterSecret;
	}

	public void setMasterSecret(byte[] value) {
		_masterSecret = value;
	}

	/**
	 * 1 for the client, 0 for the server.
	 */
	public void setEntity(int value) {
		_entity = value;
	}

	/**
	 * 0 is the legacy MD5 and SHA-1 PRF.
	 */
	public int getPrfAlgorithm() {
		return _prfAlgorithm;
	}

	public void setPrfAlgorithm(int value) {
		_prfAlgorithm = value;
	}

	public int getVerifyDataLength() {
		return _verifyDataLength;
	}
}
