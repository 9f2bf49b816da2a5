/*
 * Drives the client side of a DTLS handshake on top of TLSPeer. It supplies what the client offers
 * (cipher suites, compression, extensions, version) and turns the server's replies into a cipher,
 * a compression and a key exchange. Server values arrive through the public notify methods, which
 * fire event lists. Adapters subscribed in the constructor route those events back to the on
 * methods, which record the chosen cipher suite and compression method and check the server
 * version. getCipher, getKeyExchange and processServerExtensions read that recorded state, so they
 * rely on the notifications coming first, and getClientExtensions fills the signature algorithm
 * list that the RSA key exchange is later built with.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.EmptyAction;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

class DTLSClient extends TLSPeer {
    
    /**
     * Builds the security parameters with a fresh client random and entity value 1, then the
     * context from them and the certificate. Authentication is created from getContext(), so the
     * context must be set before it. Supported SRTP profiles start as an empty array, so no
     * use_srtp extension is offered until setSupportedSrtpProtectionProfiles supplies a non-empty
     * one.
     */
    public DTLSClient(Certificate certificate) {		
		TLSSecurityParameters securityParameters = new TLSSecurityParameters();
                securityParameters.setClientRandom(TLSPeer.createRandomBlock());
                securityParameters.setEntity(1);
		
		this.setContext(new TLSClientContext(securityParameters, certificate));
                
                this.setCipherFactory(new TLSCipherFactory());
                
                this.setAuthentication(new TLSAuthentication(this.getContext()));
                
                this.setSupportedSrtpProtectionProfiles(new int[0]);
		
		// Alert handlers go on the base class's lists, while the handlers below go on this class's
		// own lists, which the notify methods fire; each adapter calls back into the matching on
		// method of this same instance.
		super.addAlertRaised(new DTLSClientAlertRaisedAdapter(this));
                
                super.addAlertReceived(new DTLSClientAlertReceivedAdapter(this));
                
                this.addServerVersionReceived(new DTLSClientServerVersionReceivedAdapter(this));
                
                this.addSessionIdReceived(new DTLSClientSessionIdReceivedAdapter(this));
                
                this.addCipherSuiteReceived(new DTLSClientCipherSuiteReceivedAdapter(this));
                
                this.addCompressionMethodReceived(new DTLSClientCompressionMethodReceivedAdapter(this));
                
                this.addSecureRenegotiationReceived(new DTLSClientSecureRenegotiationReceivedAdapter(this));
                
                        
    }
    
    /**
     * Null means no handler; Delegate.combine and Delegate.remove return the new list, which
     * replaces the field, and the constructor adds the adapter that stores the selected suite.
     */
    private SingleAction<TLSCipherSuiteReceivedArgs> _cipherSuiteReceived;
    public void addCipherSuiteReceived(SingleAction<TLSCipherSuiteReceivedArgs> value)
    {
        _cipherSuiteReceived = Delegate.combine(_cipherSuiteReceived, value);
    }
    public void removeCipherSuiteReceived(SingleAction<TLSCipherSuiteReceivedArgs> value)
    {
        _cipherSuiteReceived = Delegate.remove(_cipherSuiteReceived, value);
    }
    
    private SingleAction<TLSCompressionMethodReceivedArgs> _compressionMethodReceived;
    public void addCompressionMethodReceived(SingleAction<TLSCompressionMethodReceivedArgs> value)
    {
        _compressionMethodReceived = Delegate.combine(_compressionMethodReceived, value);
    }
    public void removeCompressionMethodReceived(SingleAction<TLSCompressionMethodReceivedArgs> value)
    {
        _compressionMethodReceived = Delegate.remove(_compressionMethodReceived, value);
    }
    
    /**
     * Unlike most lists here, the constructor subscribes nothing to this one, so
     * notifyHandshakeCompleted does nothing until a caller adds a handler.
     */
    private EmptyAction _handshakeCompleted;
    public void addHandshakeCompleted(EmptyAction value)
    {
        _handshakeCompleted = Delegate.combine(_handshakeCompleted, value);
    }
    public void removeHandshakeCompleted(EmptyAction value)
    {
        _handshakeCompleted = Delegate.remove(_handshakeCompleted, value);
    }
    
    /**
     * Also left empty by the constructor, so a session ticket reaches only handlers that callers
     * add.
     */
    private SingleAction<TLSNewSessionTicketReceivedArgs> _newSessionTicketReceived;
    public void addNewSessionTicketReceived(SingleAction<TLSNewSessionTicketReceivedArgs> value)
    {
        _newSessionTicketReceived = Delegate.combine(_newSessionTicketReceived, value);
    }
    public void removeNewSessionTicketReceived(SingleAction<TLSNewSessionTicketReceivedArgs> value)
    {
        _newSessionTicketReceived = Delegate.remove(_newSessionTicketReceived, value);
    }
    
    private SingleAction<TLSSecureRenegotiationReceivedArgs> _secureRenegotiationReceived;
    public void addSecureRenegotiationReceived(SingleAction<TLSSecureRenegotiationReceivedArgs> value)
    {
        _secureRenegotiationReceived = Delegate.combine(_secureRenegotiationReceived, value);
    }
    public void removeSecureRenegotiationReceived(SingleAction<TLSSecureRenegotiationReceivedArgs> value)
    {
        _secureRenegotiationReceived = Delegate.remove(_secureRenegotiationReceived, value);
    }
    
    private SingleAction<TLSServerVersionReceivedArgs> _serverVersionReceived;
    public void addServerVersionReceived(SingleAction<TLSServerVersionReceivedArgs> value)
    {
        _serverVersionReceived = Delegate.combine(_serverVersionReceived, value);
    }
    public void removeServerVersionReceived(SingleAction<TLSServerVersionReceivedArgs> value)
    {
        _serverVersionReceived = Delegate.remove(_serverVersionReceived, value);
    }
    
    private SingleAction<TLSSessionIdReceivedArgs> _sessionIdReceived;
    public void addSessionIdReceived(SingleAction<TLSSessionIdReceivedArgs> value)
    {
        _sessionIdReceived = Delegate.combine(_sessionIdReceived, value);
    }
    public void removeSessionIdReceived(SingleAction<TLSSessionIdReceivedArgs> value)
    {
        _sessionIdReceived = Delegate.remove(_sessionIdReceived, value);
    }
    
    private TLSAuthentication _authentication;
    public TLSAuthentication getAuthentication() {
        return _authentication;
    }
    private void setAuthentication(TLSAuthentication value) {
        _authentication = value;
    }
    
    /**
     * Set by onCipherSuiteReceived; until then it holds 0, which getCipher and getKeyExchange
     * reject with internal_error.
     */
    private int __selectedCipherSuite;
    
    /**
     * Filled only by getClientExtensions and handed to the RSA key exchange, so it is still null
     * if that method has not run or the signature algorithms extension was not allowed for the
     * client version.
     */
    private TLSSignatureAndHashAlgorithm[] __supportedSignatureAlgorithms;
    
    /**
     * A rejected server version is reported as protocol_version before the suite is looked at; the
     * recorded suite then picks the cipher factory arguments, and any other suite, including the
     * unset 0, ends in internal_error.
     */
    public TLSCipher getCipher() throws TLSFatalAlert {
            verifyServerVersion();

            // getCipherSuites offers only 47, but 53 is mapped here and in getKeyExchange as well.
            switch (__selectedCipherSuite) {
                case 47: // TLS_RSA_WITH_AES_128_CBC_SHA
                    return getCipherFactory().createCipher(this.getContext(), 8, 2);
                case 53: // TLS_RSA_WITH_AES_256_CBC_SHA
                    return getCipherFactory().createCipher(this.getContext(), 9, 2);
                default:
                    throw new TLSFatalAlert(TLSAlertDescription._internal_error);
            }
    }
    
    private TLSCipherFactory _cipherFactory;
    public TLSCipherFactory getCipherFactory() {
        return _cipherFactory;
    }
    private void setCipherFactory(TLSCipherFactory value) {
        _cipherFactory = value;
    }
    
    /**
     * While true, onAlertRaised and onAlertReceived log nothing; nothing in this class sets it, so
     * the owner of the client decides when it is closed.
     */
    private boolean _closed;
    public boolean getClosed() {
        return _closed;
    }
    public void  setClosed(boolean value) {
        _closed = value;
    }
    
    /**
     * A new array is built on each call, so a caller changing the returned array does not alter
     * later offers.
     */
    public int[] getCipherSuites() {
        return new int[]{
            47
        };
    }
    
    /**
     * Method 0 is the only value getCompression accepts.
     */
    public int[] getCompressionMethods() {
        return new int[]{0};
    }
    
    private TLSClientContext _context;
    public TLSClientContext getContext() {
        return _context;
    }
    private void setContext(TLSClientContext value) {
        _context = value;
    }
    
    /**
     * Because the recorded method defaults to 0, this returns a TLSNullCompression even when no
     * compression method notification has arrived.
     */
    public TLSCompression getCompression() throws TLSFatalAlert {
        // Only the null compression method is supported.
        if (__selectedCompressionMethod != 0) {
            throw new TLSFatalAlert(TLSAlertDescription._internal_error);
        }

        return new TLSNullCompression();
    }
    
    /**
     * The dictionary is created only when the first extension needs it, so the result is null when
     * the signature algorithms extension is not allowed for the client version and no SRTP
     * profiles are set.
     */
    public TLSDictionary getClientExtensions() {
        TLSDictionary clientExtensions = null;
        if (TLSProtocol.isSignatureAlgorithmsExtensionAllowed(this.getContext().getClientVersion())) {
            int[] hashAlgorithms = new int[]{
                6,
                5,
                4,
                3,
                2
            };
            
            int[] signatureAlgorithms = new int[]{
                1
            };
            
            // Room for every hash and signature combination plus one: 5 hashes times 1 signature
            // plus 1 gives 6 slots, with indices 0 to 4 written by the loops below through the
            // running index si and index 5 written afterwards.
            this.__supportedSignatureAlgorithms = new TLSSignatureAndHashAlgorithm[ArrayExtensions.getLength(hashAlgorithms) * ArrayExtensions.getLength(signatureAlgorithms) + 1];
            int si = 0;
            // Pairs are written hash-major in the order of hashAlgorithms, so the offer lists them
            // in that order, followed by the extra pair.
            for (int hi = 0; hi < ArrayExtensions.getLength(hashAlgorithms); ++hi) {
                for (int hs = 0; hs < ArrayExtensions.getLength(signatureAlgorithms); ++hs) {
                    this.__supportedSignatureAlgorithms[si++] = new TLSSignatureAndHashAlgorithm(hashAlgorithms[hi], signatureAlgorithms[hs]);
                }
            }
            
            // The last slot holds one extra pair after all hash/signature combinations.
            this.__supportedSignatureAlgorithms[ArrayExtensions.getLength(this.__supportedSignatureAlgorithms) - 1] = new TLSSignatureAndHashAlgorithm(2, 2);
            
            if (clientExtensions == null) {
                clientExtensions = new TLSDictionary();
            }

            // The same array stays in the field, so createRSAKeyExchange later works with exactly
            // the pairs that were offered.
            TLSProtocol.addSignatureAlgorithmsExtension(clientExtensions, this.__supportedSignatureAlgorithms);
        }
        // SRTP is offered only for a non-null, non-empty profile list; the empty array set in the
        // constructor skips this block.
        if ((this.getSupportedSrtpProtectionProfiles() != null) && (ArrayExtensions.getLength(this.getSupportedSrtpProtectionProfiles()) > 0)) {
        
            if (clientExtensions == null) {
                clientExtensions = new TLSDictionary();
            }
            
            TLSSrtpUtils.addUseSrtpExtension(clientExtensions, new TLSUseSrtpData(this.getSupportedSrtpProtectionProfiles(), null));
        }
        return clientExtensions;
    }
    
    /**
     * No supplemental data is sent, and null is returned rather than an empty list.
     */
    public ArrayList getClientSupplementalData() {
        return null;
    }
    
    /**
     * The record layer of the ClientHello carries the same version as the hello body, DTLS 1.0.
     */
    public TLSProtocolVersion getClientHelloRecordLayerVersion() {
            return getClientVersion();
    }
    
    /**
     * Used by onServerVersionReceived: a server version passes only if DTLS 1.0 is the same as or
     * an earlier version of it, and this equals getClientVersion.
     */
    public TLSProtocolVersion getMinimumVersion() {
            return TLSProtocolVersion.getDtls10();
    }
    
    /**
     * Being protected, a subclass can override it to build a different key exchange; the signature
     * pairs passed are the ones stored by getClientExtensions.
     */
    protected TLSKeyExchange createRSAKeyExchange() {
        return new TLSRsaKeyExchange(this.getContext(), this.__supportedSignatureAlgorithms);
    }
    
    /**
     * Both listed suites use the RSA key exchange; as in getCipher, a rejected server version is
     * reported before the suite is checked, and any other suite ends in internal_error.
     */
    public TLSKeyExchange getKeyExchange() throws TLSFatalAlert {
            verifyServerVersion();

            switch (__selectedCipherSuite) {
                case 47:
                case 53:
                    return createRSAKeyExchange();
                default:
                    throw new TLSFatalAlert(TLSAlertDescription._internal_error);
            }
    }
    
    /**
     * Set by onCompressionMethodReceived; its default 0 is the value getCompression accepts.
     */
    private int __selectedCompressionMethod;
    
    public TLSProtocolVersion getClientVersion() {
            return TLSProtocolVersion.getDtls10();
    }
    
    /**
     * The list is read into a local once, so the null check and the invoke use the same list even
     * if a handler is removed in between; the args object is built only when some handler exists.
     */
    public void notifyCipherSuiteReceived(int cipherSuite) {
        SingleAction<TLSCipherSuiteReceivedArgs> h = _cipherSuiteReceived;
        if (h != null) {
            TLSCipherSuiteReceivedArgs e = new TLSCipherSuiteReceivedArgs();
            e.setCipherSuite(cipherSuite);
            h.invoke(e);
        } 
    }
    
    public void notifyCompressionMethodReceived(int compressionMethod) {
        SingleAction<TLSCompressionMethodReceivedArgs> h = _compressionMethodReceived;
        if (h != null) {
            TLSCompressionMethodReceivedArgs e = new TLSCompressionMethodReceivedArgs();
            e.setCompressionMethod(compressionMethod);
            h.invoke(e);
        } 
    }
    
    public void notifyHandshakeCompleted() {
        EmptyAction h = _handshakeCompleted;
        if (h != null) {
            h.invoke();
        } 
    }
    
    public void notifyNewSessionTicketReceived(TLSNewSessionTicket newSessionTicket) {
        SingleAction<TLSNewSessionTicketReceivedArgs> h = _newSessionTicketReceived;
        if (h != null) {
            TLSNewSessionTicketReceivedArgs e = new TLSNewSessionTicketReceivedArgs();
            e.setNewSessionTicket(newSessionTicket);
            h.invoke(e);
        } 
    }
    
    public void notifySecureRenegotiationReceived(boolean secureRenegotiation) {
        SingleAction<TLSSecureRenegotiationReceivedArgs> h = _secureRenegotiationReceived;
        if (h != null) {
            TLSSecureRenegotiationReceivedArgs e = new TLSSecureRenegotiationReceivedArgs();
            e.setSecureRenegotiation(secureRenegotiation);
            h.invoke(e);
        } 
    }
    
    /**
     * Through the constructor's adapter this reaches onServerVersionReceived; a rejection thrown
     * there is caught inside the adapter and does not come out of this call, so it shows up only
     * later through verifyServerVersion.
     */
    public void notifyServerVersionReceived(TLSProtocolVersion serverVersion) {
        SingleAction<TLSServerVersionReceivedArgs> h = _serverVersionReceived;
        if (h != null) {
            TLSServerVersionReceivedArgs e = new TLSServerVersionReceivedArgs();
            e.setServerVersion(serverVersion);
            h.invoke(e);
        } 
    }
    
    /**
     * The constructor's adapter forwards to onSessionIdReceived, which ignores the value, so only
     * handlers added by callers make use of it.
     */
    public void notifySessionIdReceived(byte[] sessionId) {
        SingleAction<TLSSessionIdReceivedArgs> h = _sessionIdReceived;
        if (h != null) {
            TLSSessionIdReceivedArgs e = new TLSSessionIdReceivedArgs();
            e.setSessionId(sessionId);
            h.invoke(e);
        } 
    }
    
    /**
     * While not closed, logs a raised alert: a warning close_notify goes to debug, other warnings
     * to warn, fatal alerts to error and any other level to debug. A message is appended after a
     * space, and with a null message the text ends at the closing parenthesis.
     */
    final void onAlertRaised(TLSAlertRaisedArgs e) {
        if (!getClosed()) {
            String message = e.getMessage() == null ? StringExtensions.empty : StringExtensions.format(" {0}", e.getMessage());
            String logMessage = StringExtensions.format("DTLS client raised alert. (AlertLevel.{0}, AlertDescription.{1}){2}", IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription()), message);
            if (e.getAlertLevel() == TLSAlertLevel._warning) {
                if (e.getAlertDescription() == TLSAlertDescription._close_notify)
                    Log.debug(logMessage);
                else
                    Log.warn(logMessage);
            }
            else if (e.getAlertLevel() == TLSAlertLevel._fatal) {
                Log.error(logMessage);
            }
            else
                Log.debug(logMessage);
        }
    }
    
    /**
     * Uses the same level mapping as onAlertRaised, but logs only the level and the description.
     */
    final void onAlertReceived(TLSAlertReceivedArgs e) {
        if (!getClosed()) {
            String logMessage = StringExtensions.format("DTLS client received alert. (AlertLevel.{0}, AlertDescription.{1})", IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription()));
            if (e.getAlertLevel() == TLSAlertLevel._warning) {
                if (e.getAlertDescription() == TLSAlertDescription._close_notify)
                    Log.debug(logMessage);
                else
                    Log.warn(logMessage);
            }
            else if (e.getAlertLevel() == TLSAlertLevel._fatal) {
                Log.error(logMessage);
            }
            else
                Log.debug(logMessage);
        }
    }
    
    /**
     * Each notification overwrites the stored suite, so a second one replaces the suite that
     * getCipher and getKeyExchange will use.
     */
    final void onCipherSuiteReceived(TLSCipherSuiteReceivedArgs e) {
        __selectedCipherSuite = e.getCipherSuite();
    }
    
    final void onCompressionMethodReceived(TLSCompressionMethodReceivedArgs e) {
        __selectedCompressionMethod = e.getCompressionMethod();
    }
    
    final void onSecureRenegotiationReceived(TLSSecureRenegotiationReceivedArgs e) {
        if (!e.getSecureRenegotiation()) {
            // Nothing is done when the server does not use secure renegotiation.
        }
    }
    
    /**
     * The flag is set before throwing because the adapter that calls this catches the exception;
     * the flag lets getCipher, getKeyExchange and processServerExtensions fail later with the same
     * protocol_version alert. An accepted version leaves the flag unchanged.
     */
    final void onServerVersionReceived(TLSServerVersionReceivedArgs e) throws TLSFatalAlert {
        if (!getMinimumVersion().isEqualOrEarlierVersionOf(e.getServerVersion())) {
            __serverVersionRejected = true;
            throw new TLSFatalAlert(TLSAlertDescription._protocol_version);
        }
    }
    
    /**
     * Only ever set to true in this class, never cleared.
     */
    private boolean __serverVersionRejected;
    
    private void verifyServerVersion() throws TLSFatalAlert {
        if (__serverVersionRejected) {
            throw new TLSFatalAlert(TLSAlertDescription._protocol_version);
        }
    }
    
    final void onSessionIdReceived(TLSSessionIdReceivedArgs e) {
    }
    
    /**
     * After the version check, a null dictionary passes without further checks. Extensions are
     * looked up by the decimal string of their type number, as the key built from 13 shows.
     */
    public void processServerExtensions(TLSDictionary serverExtensions) throws TLSFatalAlert {
        verifyServerVersion();
        if (serverExtensions != null) {
            // The server must not send the signature_algorithms extension (13).
            if (serverExtensions.containsKey(IntegerExtensions.toString(13))) {
                throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
            }
            
            TLSUseSrtpData useSrtp = TLSSrtpUtils.getUseSrtpExtension(serverExtensions);
            if (useSrtp != null) {
                // A use_srtp reply with no profiles is a decode_error. Otherwise only the first
                // listed profile is taken, so for received profiles [7, 1] only 7 is recorded and
                // checked against the offer.
                if ((useSrtp.getProtectionProfiles() == null) || (ArrayExtensions.getLength(useSrtp.getProtectionProfiles()) == 0))
                {
                    throw new TLSFatalAlert(TLSAlertDescription._decode_error);
                }

                // The server's chosen profile must be one the client offered.
                __selectedSrtpProtectionProfile = useSrtp.getProtectionProfiles()[0];
                if (!TLSProtocol.arrayContains(this.getSupportedSrtpProtectionProfiles(), __selectedSrtpProtectionProfile)) {
                    throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
                }
            } 
        } 
    }
    
    /**
     * Any server supplemental data, even an empty list, is rejected with unexpected_message; only
     * null passes.
     */
    public void processServerSupplementalData(ArrayList serverSupplementalData) throws TLSFatalAlert {
        if (serverSupplementalData != null) {
            throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
        }
    }
    
    /**
     * Holds 0 until a use_srtp reply arrives; it is assigned before the offer check, so a rejected
     * profile is still stored here.
     */
    private int __selectedSrtpProtectionProfile;
    public int getSelectedSrtpProtectionProfile() {
        return __selectedSrtpProtectionProfile;
    }
    
    /**
     * The setter stores the caller's array reference itself, so later changes to that array show
     * up in the next getClientExtensions call.
     */
    private int[] _supportedSrtpProtectionProfiles;
    public int[] getSupportedSrtpProtectionProfiles() {
        return _supportedSrtpProtectionProfiles;
    }
    public void  setSupportedSrtpProtectionProfiles(int[] value) {
        _supportedSrtpProtectionProfiles = value;
    }
    
}
