/*
 * Implements the server side of a DTLS handshake as a set of callbacks. The client's offered
 * version, cipher suites, compression methods and extensions arrive through the notify and process
 * methods and are stored in private fields. The getSelected methods and getServerVersion then
 * match those offers against the server's own preference lists. The constructor wires each notify
 * event to an internal on handler, so a notify call is what records the client's offer. Calls must
 * follow handshake order: offers first, then selection, then getCipher, getCredentials and
 * getKeyExchange, which switch on the suite already selected. A fatal alert from the secure
 * renegotiation check is held and rethrown at the next selection step.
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

/**
 * Represents a DTLS server.
 */
class DTLSServer extends TLSPeer {
	/**
	 * Each event field holds a delegate built with Delegate.combine, so several handlers can be
	 * attached at once; every add and remove pair below follows the same pattern.
	 */
	private SingleAction _cipherSuitesReceived;
	public void addCipherSuitesReceived(SingleAction value) {
		_cipherSuitesReceived = Delegate.combine(_cipherSuitesReceived, value);
	}
	public void removeCipherSuitesReceived(SingleAction value) {
		_cipherSuitesReceived = Delegate.remove(_cipherSuitesReceived, value);
	}
	private SingleAction _clientCertificateReceived;
	public void addClientCertificateReceived(SingleAction value) {
		_clientCertificateReceived = Delegate.combine(_clientCertificateReceived, value);
	}
	public void removeClientCertificateReceived(SingleAction value) {
		_clientCertificateReceived = Delegate.remove(_clientCertificateReceived, value);
	}
	private SingleAction _clientVersionReceived;
	public void addClientVersionReceived(SingleAction value) {
		_clientVersionReceived = Delegate.combine(_clientVersionReceived, value);
	}
	public void removeClientVersionReceived(SingleAction value) {
		_clientVersionReceived = Delegate.remove(_clientVersionReceived, value);
	}
	private SingleAction _compressionMethodsReceived;
	public void addCompressionMethodsReceived(SingleAction value) {
		_compressionMethodsReceived = Delegate.combine(_compressionMethodsReceived, value);
	}
	public void removeCompressionMethodsReceived(SingleAction value) {
		_compressionMethodsReceived = Delegate.remove(_compressionMethodsReceived, value);
	}
	private EmptyAction _handshakeCompleted;
	public void addHandshakeCompleted(EmptyAction value) {
		_handshakeCompleted = Delegate.combine(_handshakeCompleted, value);
	}
	public void removeHandshakeCompleted(EmptyAction value) {
		_handshakeCompleted = Delegate.remove(_handshakeCompleted, value);
	}
	private SingleAction _secureRenegotiationReceived;
	public void addSecureRenegotiationReceived(SingleAction value) {
		_secureRenegotiationReceived = Delegate.combine(_secureRenegotiationReceived, value);
	}
	public void removeSecureRenegotiationReceived(SingleAction value) {
		_secureRenegotiationReceived = Delegate.remove(_secureRenegotiationReceived, value);
	}
	
	/**
	 * Builds a new request on each call, listing the single certificate type given in the array.
	 */
	public TLSCertificateRequest getCertificateRequest() {
		// 1 = rsa_sign
		return new TLSCertificateRequest(new int[] { 1 });
	}
	
	/**
	 * Passes the signature algorithms recorded by processClientExtensions, which may still be null
	 * if the client sent no extensions.
	 */
	protected TLSKeyExchange createRSAKeyExchange() {
		return new TLSRsaKeyExchange(getContext(), __supportedSignatureAlgorithms);
	}
	
	private TLSCipherFactory _cipherFactory;
	public TLSCipherFactory getCipherFactory() {
		return _cipherFactory;
	}
	private void setCipherFactory(TLSCipherFactory value) {
		_cipherFactory = value;
	}
	
	private boolean _closed;
	public boolean getClosed() {
		return _closed;
	}
	public void setClosed(boolean value) {
		_closed = value;
	}
	
	private TLSServerContext _context;
	public TLSServerContext getContext() {
		return _context;
	}
	private void setContext(TLSServerContext value) {
		_context = value;
	}
	
	private TLSProtocolVersion __clientVersion;
	private TLSProtocolVersion __serverVersion;
	
	/**
	 * Minimum and maximum are both DTLS 1.0, so getServerVersion can settle only on that version.
	 */
	protected TLSProtocolVersion getMaximumVersion() {
		return TLSProtocolVersion.getDtls10();
	}
	
	protected TLSProtocolVersion getMinimumVersion() {
		return TLSProtocolVersion.getDtls10();
	}
	
	/**
	 * Filled from the client's offer by onCipherSuitesReceived. The selected suite stays 0 until
	 * getSelectedCipherSuite runs, and 0 matches no case in getCipher, getCredentials or
	 * getKeyExchange.
	 */
	private int[] __offeredCipherSuites;
	private int __selectedCipherSuite;
	
	/**
	 * Server preference list, searched in order by getSelectedCipherSuite; with only 47 here, the
	 * suite-53 branches elsewhere are reached only when this method returns 53.
	 */
	protected int[] getCipherSuites() {
		// 47 = TLS_RSA_WITH_AES_128_CBC_SHA
		return new int[] {
			47
		};
	}
	
	private int[] __offeredCompressionMethods;
	private int __selectedCompressionMethod;
	
	/**
	 * A new int[1] holds a single 0, so method 0 is the only compression the server accepts,
	 * matching the check in getCompression.
	 */
	protected int[] getCompressionMethods() {
		return new int[1];
	}
	
	private TLSSignatureAndHashAlgorithm[] __supportedSignatureAlgorithms;
	
	/**
	 * Holds the TLSFatalAlert that the constructor's handler catches from
	 * onSecureRenegotiationReceived, because the event wrapper cannot throw it;
	 * checkSecureRenegotiation rethrows it once selection starts.
	 */
	private TLSFatalAlert __secureRenegotiationAlert;
	
	private void checkSecureRenegotiation() throws TLSFatalAlert {
		if (__secureRenegotiationAlert != null) {
			throw __secureRenegotiationAlert;
		}
	}
	
	private int[] _supportedSrtpProtectionProfiles;
	public int[] getSupportedSrtpProtectionProfiles() {
		return _supportedSrtpProtectionProfiles;
	}
	public void setSupportedSrtpProtectionProfiles(int[] value) {
		_supportedSrtpProtectionProfiles = value;
	}
	
	/**
	 * Stays null until processClientExtensions finds a use_srtp extension; getServerExtensions
	 * reads null as the client not asking for SRTP.
	 */
	private int[] __offeredSrtpProtectionProfiles;
	private int __selectedSrtpProtectionProfile;
	
	/**
	 * A null or empty configured list falls back to the built-in defaults, the AES profiles only,
	 * so the null-cipher ones are never chosen unless configured. The constructor sets an empty
	 * array, so the defaults apply until a caller configures profiles. The first profile in this
	 * list that the client offered is the one selected.
	 */
	protected int[] getSrtpProtectionProfiles() {
		if (getSupportedSrtpProtectionProfiles() == null || ArrayExtensions.getLength(getSupportedSrtpProtectionProfiles()) == 0) {
			// Default SRTP protection profile ids offered when none are configured
			return new int[] {
				1,
				2
			};
		}
		else {
			return getSupportedSrtpProtectionProfiles();
		}
	}
	
	/**
	 * Creates the server random and the context up front, then subscribes this object's on
	 * handlers to its own events. Every wrapper drops exceptions, except the secure-renegotiation
	 * one, which keeps a TLSFatalAlert for later.
	 */
	public DTLSServer(Certificate certificate) {
		TLSSecurityParameters securityParameters = new TLSSecurityParameters();
		securityParameters.setServerRandom(TLSPeer.createRandomBlock());
		securityParameters.setEntity(0);
		
		setContext(new TLSServerContext(securityParameters, certificate));
		setCipherFactory(new TLSCipherFactory());
		setSupportedSrtpProtectionProfiles(new int[0]);
		
		// Alert events are declared on TLSPeer, so these two subscribe through super; exceptions
		// from logging are caught so they do not propagate out of the event.
		super.addAlertRaised(new SingleAction(){public void invoke(Object o){
			TLSAlertRaisedArgs e = (TLSAlertRaisedArgs)o;
			try { onAlertRaised(e); } catch (Exception ex) { }
		}});
		super.addAlertReceived(new SingleAction(){public void invoke(Object o){
			TLSAlertReceivedArgs e = (TLSAlertReceivedArgs)o;
			try { onAlertReceived(e); } catch (Exception ex) { }
		}});
		addClientVersionReceived(new SingleAction(){public void invoke(Object o){
			TLSClientVersionReceivedArgs e = (TLSClientVersionReceivedArgs)o;
			try { onClientVersionReceived(e); } catch (Exception ex) { }
		}});
		addCipherSuitesReceived(new SingleAction(){public void invoke(Object o){
			TLSCipherSuitesReceivedArgs e = (TLSCipherSuitesReceivedArgs)o;
			try { onCipherSuitesReceived(e); } catch (Exception ex) { }
		}});
		addCompressionMethodsReceived(new SingleAction(){public void invoke(Object o){
			TLSCompressionMethodsReceivedArgs e = (TLSCompressionMethodsReceivedArgs)o;
			try { onCompressionMethodsReceived(e); } catch (Exception ex) { }
		}});
		addSecureRenegotiationReceived(new SingleAction(){public void invoke(Object o){
			TLSSecureRenegotiationReceivedArgs e = (TLSSecureRenegotiationReceivedArgs)o;
			// The alert is stored rather than thrown because invoke cannot declare it;
			// getSelectedCipherSuite and getServerVersion rethrow it.
			try { onSecureRenegotiationReceived(e); } catch (TLSFatalAlert ex) { __secureRenegotiationAlert = ex; } catch (Exception ex) { }
		}});
	}
	
	/**
	 * Maps the selected suite to an encryption algorithm id for the cipher factory. A suite that
	 * is unknown or not yet selected (still 0) gives internal_error. Example: the client offers
	 * 47, getSelectedCipherSuite picks it, and this builds algorithm 8 with MAC 2.
	 */
	public TLSCipher getCipher() throws TLSFatalAlert {
		int encryptionAlgorithm;
		
		switch (__selectedCipherSuite) {
			case 47: // TLS_RSA_WITH_AES_128_CBC_SHA
				encryptionAlgorithm = 8;
				break;
			case 53: // TLS_RSA_WITH_AES_256_CBC_SHA
				encryptionAlgorithm = 9;
				break;
			default:
				throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
		
		// 2 = HMAC-SHA1
		return getCipherFactory().createCipher(getContext(), encryptionAlgorithm, 2);
	}
	
	/**
	 * The selected method starts at 0, so this returns null compression even if
	 * getSelectedCompressionMethod never ran.
	 */
	public TLSCompression getCompression() throws TLSFatalAlert {
		if (__selectedCompressionMethod != 0) {
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
		return new TLSNullCompression();
	}
	
	public TLSCredentials getCredentials() throws TLSFatalAlert {
		switch (__selectedCipherSuite) {
			case 47:
			case 53:
				return getRSAEncryptionCredentials();
			default:
				throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
	}
	
	public TLSKeyExchange getKeyExchange() throws TLSFatalAlert {
		switch (__selectedCipherSuite) {
			case 47:
			case 53:
				return createRSAKeyExchange();
			default:
				throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
	}
	
	/**
	 * Wraps the context certificate as a one-entry chain together with its key;
	 * getRSASignerCredentials builds the same chain as signing credentials.
	 */
	protected TLSEncryptionCredentials getRSAEncryptionCredentials() {
		TLSCertificate tlsCertificate = new TLSCertificate();
		tlsCertificate.setCertificates(new X509Certificate[]{ getContext().getCertificate().toX509() });
		return new TLSEncryptionCredentials(getContext(), tlsCertificate, getContext().getCertificate().getKey());
	}
	
	protected TLSSignerCredentials getRSASignerCredentials() {
		TLSCertificate tlsCertificate = new TLSCertificate();
		tlsCertificate.setCertificates(new X509Certificate[]{ getContext().getCertificate().toX509() });
		return new TLSSignerCredentials(getContext(), tlsCertificate, getContext().getCertificate().getKey());
	}
	
	/**
	 * Returns a fresh ticket built from 0L and an empty byte array on each call.
	 */
	public TLSNewSessionTicket getNewSessionTicket() {
		return new TLSNewSessionTicket(0L, new byte[0]);
	}
	
	/**
	 * Walks the server's list in its own order and returns the first suite the client also
	 * offered, so the server's preference wins. Example: a client offering {53, 47} against the
	 * list {47} gets 47, and a client with no overlap gets handshake_failure.
	 */
	public int getSelectedCipherSuite() throws TLSFatalAlert {
		checkSecureRenegotiation();
		for (int cipherSuite : getCipherSuites()) {
			if (TLSProtocol.arrayContains(__offeredCipherSuites, cipherSuite)) {
				__selectedCipherSuite = cipherSuite;
				return __selectedCipherSuite;
			}
		}
		throw new TLSFatalAlert(TLSAlertDescription._handshake_failure);
	}
	
	/**
	 * Same server-order search as for cipher suites; with the list {0}, a client that did not
	 * offer 0 gets handshake_failure.
	 */
	public int getSelectedCompressionMethod() throws TLSFatalAlert {
		int[] compressionMethods = getCompressionMethods();
		
		for (int i = 0; i < ArrayExtensions.getLength(compressionMethods); i++) {
			if (TLSProtocol.arrayContains(__offeredCompressionMethods, compressionMethods[i])) {
				__selectedCompressionMethod = compressionMethods[i];
				return __selectedCompressionMethod;
			}
		}
		throw new TLSFatalAlert(TLSAlertDescription._handshake_failure);
	}
	
	/**
	 * Example: with no configured profiles the list is {1, 2}; a client offering {2, 5} gets 2,
	 * and one offering only {5} gets handshake_failure.
	 */
	public int getSelectedSrtpProtectionProfile() throws TLSFatalAlert {
		int[] srtpProfiles = getSrtpProtectionProfiles();
		
		for (int i = 0; i < ArrayExtensions.getLength(srtpProfiles); i++) {
			if (TLSProtocol.arrayContains(__offeredSrtpProtectionProfiles, srtpProfiles[i])) {
				__selectedSrtpProtectionProfile = srtpProfiles[i];
				return __selectedSrtpProtectionProfile;
			}
		}
		throw new TLSFatalAlert(TLSAlertDescription._handshake_failure);
	}
	
	/**
	 * Returns null when the client sent no use_srtp extension. Otherwise it returns a dictionary
	 * whose use_srtp entry names the single selected profile with an empty byte array. A failed
	 * profile selection propagates as handshake_failure.
	 */
	public TLSDictionary getServerExtensions() throws TLSFatalAlert {
		TLSDictionary extensions = null;
		if (__offeredSrtpProtectionProfiles != null) {
			if (extensions == null) {
				extensions = new TLSDictionary();
			}
			int[] protectionProfiles = new int[] { getSelectedSrtpProtectionProfile() };
			TLSUseSrtpData useSrtpData =  new TLSUseSrtpData(protectionProfiles, new byte[0]);
			TLSSrtpUtils.addUseSrtpExtension(extensions, useSrtpData);
		}
		return extensions;
	}
	
	public ArrayList getServerSupplementalData() {
		return null;
	}
	
	/**
	 * Accepts a client version no earlier than the minimum. It answers with the client's version
	 * when that is within the maximum, and with the maximum when the client's is later. A version
	 * earlier than the minimum raises protocol_version. It reads the version recorded by
	 * notifyClientVersionReceived, so that call must come first.
	 */
	public TLSProtocolVersion getServerVersion() throws TLSFatalAlert {
		checkSecureRenegotiation();
		if (getMinimumVersion().isEqualOrEarlierVersionOf(__clientVersion)) {
			TLSProtocolVersion maximumVersion = getMaximumVersion();
			if (__clientVersion.isEqualOrEarlierVersionOf(maximumVersion)) {
				__serverVersion = __clientVersion;
				return __serverVersion;
			}
			if (__clientVersion.isLaterVersionOf(maximumVersion)) {
				__serverVersion = maximumVersion;
				return __serverVersion;
			}
		}
		throw new TLSFatalAlert(TLSAlertDescription._protocol_version);
	}
	
	public void notifyCipherSuitesReceived(int[] cipherSuites) {
		// Copies the field to a local before the null check, so the handler that was checked is
		// the one invoked even if a remove runs in between.
		SingleAction handler = _cipherSuitesReceived;
		if (handler != null) {
			TLSCipherSuitesReceivedArgs args = new TLSCipherSuitesReceivedArgs();
			args.setCipherSuites(cipherSuites);
			handler.invoke(args);
		}
	}
	
	public void notifyClientCertificateReceived(TLSCertificate clientCertificate) {
		SingleAction handler = _clientCertificateReceived;
		if (handler != null) {
			TLSClientCertificateReceivedArgs args = new TLSClientCertificateReceivedArgs();
			args.setClientCertificate(clientCertificate);
			handler.invoke(args);
		}
	}
	
	public void notifyClientVersionReceived(TLSProtocolVersion clientVersion) {
		SingleAction handler = _clientVersionReceived;
		if (handler != null) {
			TLSClientVersionReceivedArgs args = new TLSClientVersionReceivedArgs();
			args.setClientVersion(clientVersion);
			handler.invoke(args);
		}
	}
	
	public void notifyCompressionMethodsReceived(int[] compressionMethods) {
		SingleAction handler = _compressionMethodsReceived;
		if (handler != null) {
			TLSCompressionMethodsReceivedArgs args = new TLSCompressionMethodsReceivedArgs();
			args.setCompressionMethods(compressionMethods);
			handler.invoke(args);
		}
	}
	
	public void notifyHandshakeCompleted() {
		EmptyAction handler = _handshakeCompleted;
		if (handler != null) {
			handler.invoke();
		}
	}
	
	public void notifySecureRenegotiationReceived(boolean secureRenegotiation) {
		SingleAction handler = _secureRenegotiationReceived;
		if (handler != null) {
			TLSSecureRenegotiationReceivedArgs args = new TLSSecureRenegotiationReceivedArgs();
			args.setSecureRenegotiation(secureRenegotiation);
			handler.invoke(args);
		}
	}
	
	/**
	 * Only logs, and only while not closed: a warning close_notify goes to debug, other warnings
	 * to warn, fatal alerts to error and any other level to debug. An optional message is appended
	 * after a space.
	 */
	public void onAlertRaised(TLSAlertRaisedArgs e) {
		if (!getClosed()) {
			String optMsg;
			
			if (e.getMessage() == null) {
				optMsg = StringExtensions.empty;
			}
			else {
				optMsg = StringExtensions.format(" {0}", e.getMessage());
			}
			
			String log = StringExtensions.format("DTLS server raised alert. (AlertLevel.{0}, AlertDescription.{1}){2}", IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription()), optMsg);
			
			if (e.getAlertLevel() == TLSAlertLevel._warning) {
				if (e.getAlertDescription() == TLSAlertDescription._close_notify) {
					Log.debug(log);
				}
				else {
					Log.warn(log);
				}
			}
			else if (e.getAlertLevel() == TLSAlertLevel._fatal) {
				Log.error(log);
			}
			else {
				Log.debug(log);
			}
		}
	}
	
	/**
	 * Uses the same level mapping as onAlertRaised, but a received alert carries no message to
	 * append.
	 */
	public void onAlertReceived(TLSAlertReceivedArgs e) {
		if (!getClosed()) {
			String log = StringExtensions.format("DTLS server received alert. (AlertLevel.{0}, AlertDescription.{1})",
				IntegerExtensions.toString(e.getAlertLevel()), IntegerExtensions.toString(e.getAlertDescription())); 
			
			if (e.getAlertLevel() == TLSAlertLevel._warning) {
				if (e.getAlertDescription() == TLSAlertDescription._close_notify) {
					Log.debug(log);
				}
				else {
					Log.warn(log);
				}
			}
			else if (e.getAlertLevel() == TLSAlertLevel._fatal) {
				Log.error(log);
			}
			else {
				Log.debug(log);
			}
		}
	}
	
	/**
	 * This handler and the next two only record the client's offer for the later getSelected and
	 * getServerVersion calls.
	 */
	final void onCipherSuitesReceived(TLSCipherSuitesReceivedArgs e) {
		__offeredCipherSuites = e.getCipherSuites();
	}
	
	final void onClientVersionReceived(TLSClientVersionReceivedArgs e) {
		__clientVersion = e.getClientVersion();
	}
	
	final void onCompressionMethodsReceived(TLSCompressionMethodsReceivedArgs e) {
		__offeredCompressionMethods = e.getCompressionMethods();
	}
	
	/**
	 * A client that did not indicate secure renegotiation fails the handshake; the constructor's
	 * wrapper stores this alert instead of letting it escape.
	 */
	final void onSecureRenegotiationReceived(TLSSecureRenegotiationReceivedArgs e) throws TLSFatalAlert {
		if (!e.getSecureRenegotiation()) {
			throw new TLSFatalAlert(TLSAlertDescription._handshake_failure);
		}
	}
	
	/**
	 * Must run after notifyClientVersionReceived, because the signature-algorithm check reads the
	 * recorded client version. A use_srtp extension with a null or empty profile list is a
	 * decode_error, so any SRTP offer that is stored is non-empty. A null dictionary changes
	 * nothing.
	 */
	public void processClientExtensions(TLSDictionary clientExtensions) throws TLSFatalAlert {
		if (clientExtensions != null) {
			__supportedSignatureAlgorithms = TLSProtocol.getSignatureAlgorithmsExtension(clientExtensions);
			if (__supportedSignatureAlgorithms != null && !TLSProtocol.isSignatureAlgorithmsExtensionAllowed(__clientVersion)) {
				throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
			}
			TLSUseSrtpData useSrtpData = TLSSrtpUtils.getUseSrtpExtension(clientExtensions);
			if (useSrtpData != null) {
				if (useSrtpData.getProtectionProfiles() == null || ArrayExtensions.getLength(useSrtpData.getProtectionProfiles()) == 0) {
					throw new TLSFatalAlert(TLSAlertDescription._decode_error);
				}
				__offeredSrtpProtectionProfiles = useSrtpData.getProtectionProfiles();
			}
		}
	}
	
	/**
	 * The server defines no supplemental data, so receiving any list at all is unexpected_message.
	 */
	public void processClientSupplementalData(ArrayList clientSupplementalData) throws TLSFatalAlert {
		if (clientSupplementalData != null) {
			throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
		}
	}
}
