/*
 * Holds the values of one server handshake: the server and its context, the client's offers and
 * extensions, the selected cipher suite and compression method, the key exchange, the credentials
 * and the client certificate. It contains no logic; each field is written and read through its
 * setter and getter. The constructor sets a known starting value for each of those fields except
 * the offered arrays and client extensions.
 */
package fm.icelink;

class DTLSServerHandshakeState {
	private DTLSServer _server;
	public DTLSServer getServer() {
		return _server;
	}
	public void setServer(DTLSServer value) {
		_server = value;
	}
	
	private TLSServerContext _serverContext;
	public TLSServerContext getServerContext() {
		return _serverContext;
	}
	public void setServerContext(TLSServerContext value) {
		_serverContext = value;
	}
	
	/**
	 * Offered arrays are stored as the references given, as in DTLSServer's own offered fields.
	 */
	private int[] _offeredCipherSuites;
	public int[] getOfferedCipherSuites() {
		return _offeredCipherSuites;
	}
	public void setOfferedCipherSuites(int[] value) {
		_offeredCipherSuites = value;
	}
	
	private int[] _offeredCompressionMethods;
	public int[] getOfferedCompressionMethods() {
		return _offeredCompressionMethods;
	}
	public void setOfferedCompressionMethods(int[] value) {
		_offeredCompressionMethods = value;
	}
	
	private TLSDictionary _clientExtensions;
	public TLSDictionary getClientExtensions() {
		return _clientExtensions;
	}
	public void setClientExtensions(TLSDictionary value) {
		_clientExtensions = value;
	}
	
	/**
	 * Starts at -1 in the constructor, outside the suite ids DTLSServer handles (47 and 53).
	 */
	private int _selectedCipherSuite;
	public int getSelectedCipherSuite() {
		return _selectedCipherSuite;
	}
	public void setSelectedCipherSuite(int value) {
		_selectedCipherSuite = value;
	}
	
	private int _selectedCompressionMethod;
	public int getSelectedCompressionMethod() {
		return _selectedCompressionMethod;
	}
	public void setSelectedCompressionMethod(int value) {
		_selectedCompressionMethod = value;
	}
	
	private boolean _secureRenegotiation;
	public boolean getSecureRenegotiation() {
		return _secureRenegotiation;
	}
	public void setSecureRenegotiation(boolean value) {
		_secureRenegotiation = value;
	}
	
	private boolean _expectSessionTicket;
	public boolean getExpectSessionTicket() {
		return _expectSessionTicket;
	}
	public void setExpectSessionTicket(boolean value) {
		_expectSessionTicket = value;
	}
	
	private TLSDictionary _serverExtensions;
	public TLSDictionary getServerExtensions() {
		return _serverExtensions;
	}
	public void setServerExtensions(TLSDictionary value) {
		_serverExtensions = value;
	}
	
	private TLSKeyExchange _keyExchange;
	public TLSKeyExchange getKeyExchange() {
		return _keyExchange;
	}
	public void setKeyExchange(TLSKeyExchange value) {
		_keyExchange = value;
	}
	
	private TLSCredentials _serverCredentials;
	public TLSCredentials getServerCredentials() {
		return _serverCredentials;
	}
	public void setServerCredentials(TLSCredentials value) {
		_serverCredentials = value;
	}
	
	private TLSCertificateRequest _certificateRequest;
	public TLSCertificateRequest getCertificateRequest() {
		return _certificateRequest;
	}
	public void setCertificateRequest(TLSCertificateRequest value) {
		_certificateRequest = value;
	}
	
	private int _clientCertificateType;
	public int getClientCertificateType() {
		return _clientCertificateType;
	}
	public void setClientCertificateType(int value) {
		_clientCertificateType = value;
	}
	
	private TLSCertificate _clientCertificate;
	public TLSCertificate getClientCertificate() {
		return _clientCertificate;
	}
	public void setClientCertificate(TLSCertificate value) {
		_clientCertificate = value;
	}
	
	/**
	 * The nulls and false values restate Java defaults. The -1 values for cipher suite,
	 * compression method and client certificate type replace the default 0. For compression, 0 is
	 * a real method id, so starting at -1 keeps "not selected" apart from method 0.
	 */
	public DTLSServerHandshakeState() {
		setServer(null);
		setServerContext(null);
		setSelectedCipherSuite(-1);
		setSelectedCompressionMethod(-1);
		setSecureRenegotiation(false);
		setExpectSessionTicket(false);
		setServerExtensions(null);
		setKeyExchange(null);
		setServerCredentials(null);
		setCertificateRequest(null);
		setClientCertificateType(-1);
		setClientCertificate(null);
	}
}
