/*
 * Groups the values one client handshake gathers: the client and its context, what was offered and
 * selected, the extension, renegotiation and ticket flags, and the key exchange, authentication,
 * certificate request and credentials. It holds no logic of its own. Every field is read and
 * written through public getters and setters, so the code driving the handshake decides the order
 * in which they are filled and must expect any of them to still hold its starting value.
 */
package fm.icelink;

class DTLSClientHandshakeState {
    
    /**
     * Every reference field starts as null and both flags as false. The two selections start at -1
     * rather than the int default 0, so an unset selection is told apart from compression method
     * 0, which DTLSClient offers.
     */
    public DTLSClientHandshakeState() {
        this.setClient(null);
        this.setClientContext(null);
        this.setOfferedCipherSuites(null);
        this.setOfferedCompressionMethods(null);
        this.setClientExtensions(null);
        this.setSelectedCipherSuite(-1);
        this.setSelectedCompressionMethod(-1);
        this.setSecureRenegotiation(false);
        this.setExpectSessionTicket(false);
        this.setKeyExchange(null);
        this.setAuthentication(null);
        this.setCertificateRequest(null);
        this.setClientCredentials(null);
    }
    
    private TLSAuthentication _authentication;
    public TLSAuthentication getAuthentication() {
        return _authentication;
    }
    public void setAuthentication(TLSAuthentication value) {
        _authentication = value;
    }
    
    private TLSCertificateRequest _certificateRequest;
    public TLSCertificateRequest getCertificateRequest() {
        return _certificateRequest;
    }
    public void setCertificateRequest(TLSCertificateRequest value) {
        _certificateRequest = value;
    }
    
    private DTLSClient _client;
    public DTLSClient getClient() {
        return _client;
    }
    public void setClient(DTLSClient value) {
        _client = value;
    }
    
    private TLSClientContext _clientContext;
    public TLSClientContext getClientContext() {
        return _clientContext;
    }
    public void setClientContext(TLSClientContext value) {
        _clientContext = value;
    }
    
    private TLSCredentials _clientCredentials;
    public TLSCredentials getClientCredentials() {
        return _clientCredentials;
    }
    public void setClientCredentials(TLSCredentials value) {
        _clientCredentials = value;
    }
    
    private TLSDictionary _clientExtensions;
    public TLSDictionary getClientExtensions() {
        return _clientExtensions;
    }
    public void setClientExtensions(TLSDictionary value) {
        _clientExtensions = value;
    }
    
    private boolean _expectSessionTicket;
    public boolean getExpectSessionTicket() {
        return _expectSessionTicket;
    }
    public void setExpectSessionTicket(boolean value) {
        _expectSessionTicket = value;
    }
    
    private TLSKeyExchange _keyExchange;
    public TLSKeyExchange getKeyExchange() {
        return _keyExchange;
    }
    public void setKeyExchange(TLSKeyExchange value) {
        _keyExchange = value;
    }
    
    /**
     * The setter keeps the array reference it is given; no copy is taken, so later changes to that
     * array show up here.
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
    
    private boolean _secureRenegotiation;
    public boolean getSecureRenegotiation() {
        return _secureRenegotiation;
    }
    public void setSecureRenegotiation(boolean value) {
        _secureRenegotiation = value;
    }
    
    /**
     * Any int is stored as given; it reads -1 until the setter is called.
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
}
