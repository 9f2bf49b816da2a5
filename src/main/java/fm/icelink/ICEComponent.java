/*
 * Keeps one ICE component's local and remote UDP candidates, pairs each new candidate with the
 * other side's candidates into the check list, and chooses the active pair as the highest-priority
 * nominated pair in the valid list. Over that pair it runs a DTLS handshake on a background
 * thread, derives the SRTP keys into an Encryptor and, for SCTP streams, starts an SCTP
 * association. Inbound traffic enters through the raise methods, which stamp the last-received
 * time used by the liveness check, and outbound traffic leaves through sendRaw. initializeDtls
 * must run before startDtls, and lockActiveCandidatePair freezes the pair and turns on the
 * liveness check. close stops keep-alives on nominated pairs and closes host sockets only after
 * the last stop completes.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.EmptyAction;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.Objects;

class ICEComponent
{
	/**
	 * Guards the four local candidate lists; every add, remove and snapshot of them takes this
	 * lock.
	 */
	private Object _candidatesLock = new Object();

	private ArrayList<ICEUdpHostCandidate> __hostCandidates = new ArrayList<ICEUdpHostCandidate>();

	private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();

	private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();

	private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
	
	/**
	 * Guards the four remote candidate lists, separately from the local lock, so local and remote
	 * additions do not block each other.
	 */
	private Object _remoteCandidatesLock = new Object();
	
	private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
	
	private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	
	private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
	
	private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();

	/**
	 * Set only by lockActiveCandidatePair. Until then getActiveCandidatePair recomputes the pair
	 * on every call and checkForLiveness reports the stream as alive.
	 */
	private boolean _activeCandidateLocked = false;

	private Object _activeCandidateLock = new Object();

	private ICECandidatePair __activeCandidatePair = null;

	/**
	 * 150,000,000 ticks; checkForLiveness logs difference / 10000 as milliseconds, so this is
	 * 15,000 ms of silence before the component counts as dead.
	 */
	private long _maxTickDifference = 1500000000 / 10;

	/**
	 * Created by doDtls only for SCTP streams and cleared by close; raiseDataSCTP skips packets
	 * and sendSCTP cannot work while it is null.
	 */
	ICESctpManager __sctpManager;

	/**
	 * True while checkForLiveness runs, so a nested call made through raiseDeadComponent returns
	 * early.
	 */
	private boolean _checkingForLiveness = false;

	/**
	 * Set by close and never cleared here; once true, sendRaw returns -1 for every send.
	 */
	private boolean _closing = false;

	/**
	 * Count of nominated pairs whose keep-alive stop has not yet called back; the call that brings
	 * it to zero closes the host sockets.
	 */
	private int _closeRemaining = 0;

	private Object _closeLock = new Object();

	/**
	 * Moves from Inactive to Running in startDtls, then to Finished or Failed in doDtls; guarded
	 * by __dtlsStateLock.
	 */
	private ICEDtlsHandshakeState __dtlsState = ICEDtlsHandshakeState.Inactive;

	/**
	 * Moves from Inactive to Running in doDtls, then to Finished or Failed through the SCTP
	 * manager callbacks or a DTLS failure.
	 */
	private ICESctpInitializationState __sctpState = ICESctpInitializationState.Inactive;

	private Object __dtlsStateLock = new Object();

	private Object __sctpStateLock = new Object();

	private ManagedThread __dtlsThread = null;

	/**
	 * Set from the encryption role in initializeDtls and overwritten by updateDtls; doDtls reads
	 * it when it starts to choose server or client.
	 */
	private boolean __dtlsIsServer = false;

	private boolean __sctpIsServer = false;

	/**
	 * Created by initializeDtls; its outgoing datagrams go to sendDTLS, and raiseDtls feeds it the
	 * incoming ones that the handshake reads.
	 */
	private DTLSUdpTransport __dtlsTransport = null;

	private DTLSTransport __dtlsConnection = null;

	private DTLSClient __dtlsClient = null;

	private DTLSServer __dtlsServer = null;

	/**
	 * Supplied by initializeDtls; doDtls turns each mode into the SRTP protection profile offered
	 * in the handshake, keeping this order.
	 */
	private EncryptionMode[] __encryptionModes;

	private Certificate __localCertificate;

	/**
	 * Stores a local candidate under its type unless the media stream suppresses that category,
	 * then pairs it with every remote candidate. Returns false, with no pairs made, when no branch
	 * stores the candidate.
	 */
	public boolean addCandidate(ICECandidate candidate, ICEAgentRole role)
	{
		synchronized (_candidatesLock)
		{
			if (!getMediaStream().getSuppressPrivateCandidates() && candidate instanceof ICEUdpHostCandidate)
			{
				__hostCandidates.add((ICEUdpHostCandidate)candidate);
			}
			else if (!getMediaStream().getSuppressPublicCandidates() && candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (!getMediaStream().getSuppressRelayCandidates() && candidate instanceof ICEUdpRelayedCandidate)
			{
				__relayedCandidates.add((ICEUdpRelayedCandidate)candidate);
			}
			else
			{
				return false;
			}
		}

		// Peer-reflexive candidates are stored but form no pairs here. Pairing runs after the
		// local lock is released, and getRemoteCandidates takes the remote lock on its own, so
		// this method never holds both locks.
		if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
		{
			for (ICECandidate remoteCandidate : getRemoteCandidates())
			{
				AddressType addressType = LocalNetwork.getAddressType(candidate.getIPAddress());
				AddressType remoteAddressType = LocalNetwork.getAddressType(remoteCandidate.getIPAddress());
				// Both addresses must classify to the same AddressType; a candidate whose type
				// matches none of the remote candidates adds nothing to the check list.
				if (Objects.equals(addressType, remoteAddressType))
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Adding candidate pair (local): {0} to {1}.", new String[] {
							candidate.toString(),
							remoteCandidate.toString() 
						});
					}

					ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate, this);
					// Priority depends on the agent role, so the same two candidates may rank
					// differently for controlling and controlled agents; each new pair starts in
					// the Waiting state.
					candidatePair.assignPriority(role);
					candidatePair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}

		return true;
	}

	/**
	 * Mirrors addCandidate for remote candidates, but applies no suppression, so every candidate
	 * of the four known types is stored. Pairs keep the local candidate first.
	 */
	public boolean addRemoteCandidate(ICECandidate candidate, ICEAgentRole role)
	{
		synchronized (_remoteCandidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.add((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.add((ICEUdpRelayedCandidate)candidate);
			}
			else
			{
				return false;
			}
		}

		if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
		{
			for (ICECandidate localCandidate : getCandidates())
			{
				AddressType addressType = LocalNetwork.getAddressType(localCandidate.getIPAddress());
				AddressType remoteAddressType = LocalNetwork.getAddressType(candidate.getIPAddress());
				if (Objects.equals(addressType, remoteAddressType))
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Adding candidate pair (remote): {0} to {1}", new String[] {
							localCandidate.toString(),
							candidate.toString() 
						});
					}

					ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, candidate, this);
					candidatePair.assignPriority(role);
					candidatePair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}

		return true;
	}

	/**
	 * Returns false only after a dead stream has been detected and reported. It returns true
	 * before the active pair is locked, while traffic is recent, and on re-entry. Worked example:
	 * 160,000,000 ticks since the last packet exceeds the 150,000,000 limit, so it logs "16000ms"
	 * and raises the dead component.
	 */
	private boolean checkForLiveness()
	{
		// A re-entrant call skips the check instead of raising the dead component twice, and
		// leaves the outer call's guard in place.
		if (_checkingForLiveness)
		{
			return true;
		}

		try
		{
			_checkingForLiveness = true;

			if (!_activeCandidateLocked)
			{
				return true;
			}

			// Both values are ticks from DateExtensions, where 10,000 ticks make one millisecond,
			// per the log conversion below.
			long difference = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastReceivedTicks;
			if (difference > _maxTickDifference)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debug(StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(difference / 10000)));
				}

				// After raising, execution falls through to return false; raiseSendData,
				// raiseSendRequest and raiseSendResponse pass that false on to their callers.
				if (getMediaStream() != null)
				{
					getMediaStream().raiseDeadComponent();
				}
			}
			else
			{
				return true;
			}
		}
		finally
		{
			_checkingForLiveness = false;
		}

		return false;
	}

	/**
	 * Sets _closing before anything else, so sendRaw refuses new sends while teardown runs. It
	 * then closes the DTLS connection and the SCTP manager, logging any failure and dropping the
	 * reference anyway. Host sockets are closed last, directly or after every nominated pair's
	 * keep-alive has stopped, and then the caller's callback runs.
	 */
	public void close(final String reason, final CallbackState state)
	{
		_closing = true;

		if (__dtlsConnection != null)
		{
			try
			{
				__dtlsConnection.close();
			}
			catch (Exception e)
			{
				Log.warn("Could not close DTLS connection", e); 
			}

			__dtlsConnection = null;
		}

		if (__sctpManager != null)
		{
			try
			{
				__sctpManager.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close SCTP association", ex); 
			}

			__sctpManager = null;
		}
 
		ICECandidatePair[] remainingCandidatePairs = getNominatedCandidatePairs();

		// The count is set before any stopKeepAlive call, so a callback that completes at once
		// still decrements from the full count.
		_closeRemaining = ArrayExtensions.getLength(remainingCandidatePairs);

		if (_closeRemaining > 0)
		{
			for (ICECandidatePair candidatePair : remainingCandidatePairs)
			{
				// The keep-alive callback's argument is passed on to closeStopKeepAliveComplete,
				// which casts it back to CallbackState and finally executes it; exceptions from
				// that path are swallowed.
				candidatePair.stopKeepAlive(new CallbackState( new SingleAction() { public void invoke(final Object keepAliveState) { try {
					closeStopKeepAliveComplete(keepAliveState);

				} catch (Exception ex) { } } }, state));
			}
		}
		else
		{
			// With no nominated pairs nothing is waited on, and the sockets close at once.
			closeHostCandidates(state);
		}
	}

	/**
	 * Marks whichever DTLS endpoint exists as closed, then closes each host candidate's socket, or
	 * its virtual socket when it has no socket. A failure on one candidate is ignored so the
	 * remaining ones still close. The caller's callback runs last, and only if one was given.
	 */
	private void closeHostCandidates(final CallbackState state)
	{
		if (__dtlsClient != null)
		{
			__dtlsClient.setClosed(true);
		}

		if (__dtlsServer != null)
		{
			__dtlsServer.setClosed(true);
		}

		for (final ICEUdpHostCandidate candidate : getHostCandidates())
		{
			try
			{
				if (candidate.getSocket() != null)
				{
					candidate.getSocket().close();
				}
				else
				{
					candidate.getVirtualSocket().close();
				}
			}
			catch (Exception ex)
			{
			}
		}

		if (state != null)
		{
			state.execute();
		}
	}

	/**
	 * Each stopped keep-alive arrives here. Example with three pairs: the first two calls leave 2
	 * and 1 and return, and the third reaches 0 and closes the host candidates.
	 */
	final void closeStopKeepAliveComplete(final Object state)
	{
		synchronized (_closeLock)
		{
			_closeRemaining--;

			if (_closeRemaining > 0)
			{
				return;
			}
		}

		closeHostCandidates((CallbackState)state);
	}

	/**
	 * Written by receivedSomething on every inbound path and reset by lockActiveCandidatePair;
	 * read by checkForLiveness. No lock guards it.
	 */
	private long _lastReceivedTicks;

	/**
	 * Runs on the thread created by startDtls. It builds the DTLS server or client and blocks in
	 * accept or connect until the handshake ends. It then exports keying material into an
	 * Encryptor and, for SCTP streams, starts the SCTP manager. Any exception marks both DTLS and
	 * SCTP as Failed. The agent's concludeProcessing is called after both success and failure.
	 */
	final void doDtls(final ManagedThread thread)
	{
		thread.loopBegin();

		try
		{
			int[] supportedProtectionProfiles = new int[ArrayExtensions.getLength(__encryptionModes)];
			for (int encryptionModeIndex = 0; encryptionModeIndex < ArrayExtensions.getLength(__encryptionModes); encryptionModeIndex++)
			{
				// A mode with no matching profile becomes 0 in the offered list.
				supportedProtectionProfiles[encryptionModeIndex] = getSrtpProtectionProfile(__encryptionModes[encryptionModeIndex]);
			}

			// The server checks the client's certificate and the client checks the server's. A
			// TLSFatalAlert from the fingerprint check escapes through sneakyThrow and aborts the
			// handshake.
			if (__dtlsIsServer)
			{
				__dtlsServer = new DTLSServer(__localCertificate);
                __dtlsServer.setSupportedSrtpProtectionProfiles(supportedProtectionProfiles);

				__dtlsServer.addClientCertificateReceived(new SingleAction<TLSClientCertificateReceivedArgs>() { public void invoke(final TLSClientCertificateReceivedArgs e) { try {
					verifyRemoteClientCertificate(e);

				} catch (Exception ex) { throw sneakyThrow(ex); } } });
			}
			else
			{
				__dtlsClient = new DTLSClient(__localCertificate);
                __dtlsClient.setSupportedSrtpProtectionProfiles(supportedProtectionProfiles);

				__dtlsClient.getAuthentication().addServerCertificateReceived(new SingleAction<TLSServerCertificateReceivedArgs>() { public void invoke(final TLSServerCertificateReceivedArgs e) { try {
					verifyRemoteServerCertificate(e);

				} catch (Exception ex) { throw sneakyThrow(ex); } } });
			}

			TLSContext cryptoParameters;
			int protectionProfile;

			if (__dtlsIsServer)
			{
				Log.debug("Starting DTLS server key exchange.");

				DTLSServerProtocol dtlsServerProtocol = new DTLSServerProtocol();

				Log.debug("Accepting DTLS client connection.");

				// Blocks until the handshake completes or throws; a throw skips key derivation and
				// lands in the catch below.
				__dtlsConnection = dtlsServerProtocol.accept(__dtlsServer, __dtlsTransport);

				Log.debug("Accepted DTLS client connection.");

				cryptoParameters = __dtlsServer.getContext();
				protectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
			}
			else
			{
				Log.debug("Starting DTLS server key exchange.");

				DTLSClientProtocol dtlsClientProtocol = new DTLSClientProtocol();

				Log.debug("Connecting to DTLS server.");

				__dtlsConnection = dtlsClientProtocol.connect(__dtlsClient, __dtlsTransport);

				Log.debug("Connected to DTLS server.");

				cryptoParameters = __dtlsClient.getContext();
				protectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
			}

			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("DTLS handshake completed successfully.", new String[0]);
			}

			// The profile both sides agreed on is mapped back to a mode; an unknown profile gives
			// EncryptionMode.Null.
			EncryptionMode encryptionMode = getEncryptionMode(protectionProfile);

			// Two 16-byte keys followed by two 14-byte salts.
			ByteInputStream keyStream = new ByteInputStream(cryptoParameters.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));

			byte[] clientWriteKey = NetworkBuffer.readStream(16, keyStream);
			byte[] serverWriteKey = NetworkBuffer.readStream(16, keyStream);
			byte[] clientWriteSalt = NetworkBuffer.readStream(14, keyStream);
			byte[] serverWriteSalt = NetworkBuffer.readStream(14, keyStream);

			byte[] encryptKey;
			byte[] encryptSalt;
			byte[] decryptKey;
			byte[] decryptSalt;

			// Each side encrypts with its own write key and salt and decrypts with the peer's, so
			// the server's encrypt key is the client's decrypt key.
			if (__dtlsIsServer)
			{
				encryptKey = serverWriteKey;
				encryptSalt = serverWriteSalt;
				decryptKey = clientWriteKey;
				decryptSalt = clientWriteSalt;
			}
			else
			{
				encryptKey = clientWriteKey;
				encryptSalt = clientWriteSalt;
				decryptKey = serverWriteKey;
				decryptSalt = serverWriteSalt;
			}

			getMediaStream().addDtlsFinalEncryptionMode(encryptionMode);

			// The Encryptor is installed before the state becomes Finished; until then
			// raiseDataRTP and raiseDataSCTP drop every packet.
			setEncryptor(new Encryptor(getMediaStream().getProtocol(), encryptionMode, encryptKey, encryptSalt, decryptKey, decryptSalt));
		
			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Finished;
			}

			if (StreamProtocol.Sctp.equals(getMediaStream().getProtocol()))
			{
				synchronized (__sctpStateLock)
				{
					// Only the first caller moves SCTP from Inactive to Running; the state check
					// and the change happen under one lock.
					if (ICESctpInitializationState.Inactive.equals(__sctpState))
					{
						__sctpState = ICESctpInitializationState.Running;
					}
					else
					{
						return;
					}
				}

				// Initialize.
				__sctpManager = new ICESctpManager(this, 1024, 1024, 100L, new EmptyAction() { public void invoke() { try {
						sctpInitializationSuccess();

				} catch (Exception ex) { } } }, new EmptyAction() { public void invoke() { try {
						sctpInitializationFailure();
						
				} catch (Exception ex) { } } });
				
				__sctpManager.open();

				// The SCTP role follows the DTLS role. Only the client side calls initiate, and
				// the server side waits for the peer's packets, which arrive through
				// raiseDataSCTP.
				__sctpIsServer = __dtlsIsServer;

				if (!__sctpIsServer)
				{
					__sctpManager.initiate();
				}
			}
		}
		catch (Exception ex)
		{
			// A failure after setCompleted is not logged as an error, but both states still become
			// Failed.
			if (!getCompleted())
			{
				Log.error("DTLS key exchange failed.", ex);
			}

			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Failed;
				__sctpState = ICESctpInitializationState.Failed;
			}
		}

		getMediaStream().getAgent().concludeProcessing();

		thread.loopEnd();
	}

	/**
	 * Before the pair is locked, every call reselects from the current nominated pairs and may
	 * return null. Once locked, the field is returned without taking the lock.
	 */
	public ICECandidatePair getActiveCandidatePair()
	{
		if (!_activeCandidateLocked)
		{
			synchronized (_activeCandidateLock)
			{
				if (!_activeCandidateLocked)
				{
					return selectActiveCandidatePair();
				}
			}
		}

		return __activeCandidatePair;
	}

	/**
	 * Returns a copy made under the lock in the order host, server-reflexive, relayed,
	 * peer-reflexive, so callers can iterate it while candidates are added or removed.
	 */
	public ICECandidate[] getCandidates()
	{
		ArrayList candidateList = new ArrayList();
		synchronized (_candidatesLock)
		{
			for (ICEUdpHostCandidate candidate : __hostCandidates)
			{
				candidateList.add(candidate);
			}

			for (ICEUdpServerReflexiveCandidate candidate : __serverReflexiveCandidates)
			{
				candidateList.add(candidate);
			}

			for (ICEUdpRelayedCandidate candidate : __relayedCandidates)
			{
				candidateList.add(candidate);
			}

			for (ICEUdpPeerReflexiveCandidate candidate : __peerReflexiveCandidates)
			{
				candidateList.add(candidate);
			}
		}

		return (ICECandidate[])candidateList.toArray(new ICECandidate[0]);
	}

	private ICECheckList _checkList;

	public ICECheckList getCheckList()
	{
		return _checkList;
	}

	private boolean __completed;

	public boolean getCompleted()
	{
		return __completed;
	}

	public ICEDtlsHandshakeState getDtlsState()
	{
		return __dtlsState;
	}

	/**
	 * Inverse of getSrtpProtectionProfile for the four known profiles; any other value, including
	 * the 0 used for unmapped modes, yields EncryptionMode.Null.
	 */
	private static EncryptionMode getEncryptionMode(int protectionProfile)
	{
		return protectionProfile == SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 ? EncryptionMode.Default :
		       protectionProfile == SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 ? EncryptionMode.Aes128Weak :
			   protectionProfile == SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_80 ? EncryptionMode.NullStrong :
			   protectionProfile == SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_32 ? EncryptionMode.NullWeak :
			   EncryptionMode.Null;
	}

	private Encryptor _encryptor;

	public Encryptor getEncryptor()
	{
		return _encryptor;
	}

	/**
	 * Stops at the first nominated pair in the valid list; an empty valid list gives false.
	 */
	public boolean getHasNominated()
	{
		boolean hasNominated = false;
		ICECandidatePair[] validPairs = getValidList().getCandidatePairs();
		for (ICECandidatePair validPair : validPairs)
		{
			if (validPair.getNominated())
			{
				hasNominated = true;
				break;
			}
		}

		return hasNominated;
	}

	/**
	 * True when the valid list holds at least one pair, nominated or not.
	 */
	public boolean getHasValid()
	{
		int count = ArrayExtensions.getLength(getValidList().getCandidatePairs());
		return (count > 0);
	}

	/**
	 * Copies under the lock; close iterates this copy when it closes sockets.
	 */
	public ICEUdpHostCandidate[] getHostCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __hostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}
	
	public ICEUdpHostCandidate[] getHostRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	private int _id;

	public int getId()
	{
		return _id;
	}

	private ICEMediaStream _mediaStream;

	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}

	/**
	 * Keeps the valid list's order; both close and selectActiveCandidatePair read it, and it may
	 * be empty.
	 */
	public ICECandidatePair[] getNominatedCandidatePairs()
	{
		ArrayList remainingCandidatePairs = new ArrayList();

		for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
		{
			if (candidatePair.getNominated())
			{
				remainingCandidatePairs.add(candidatePair);
			}
		}

		return (ICECandidatePair[])remainingCandidatePairs.toArray(new ICECandidatePair[0]);
	}

	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}
	
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}

	public ICEUdpRelayedCandidate[] getRelayedCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}
	
	public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}
	
	public ICECandidate[] getRemoteCandidates()
	{
		ArrayList candidateList = new ArrayList();
		synchronized (_remoteCandidatesLock)
		{
			for (ICEUdpHostCandidate candidate : __remoteHostCandidates)
			{
				candidateList.add(candidate);
			}

			for (ICEUdpServerReflexiveCandidate candidate : __remoteServerReflexiveCandidates)
			{
				candidateList.add(candidate);
			}

			for (ICEUdpRelayedCandidate candidate : __remoteRelayedCandidates)
			{
				candidateList.add(candidate);
			}

			for (ICEUdpPeerReflexiveCandidate candidate : __remotePeerReflexiveCandidates)
			{
				candidateList.add(candidate);
			}
		}

		return (ICECandidate[])candidateList.toArray(new ICECandidate[0]);
	}

	public ICESctpInitializationState getSctpState()
	{
		return __sctpState;
	}

	public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}
	
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	/**
	 * Example round trip: Default maps to SRTP_AES128_CM_HMAC_SHA1_80, which getEncryptionMode
	 * maps back to Default. Null or any unlisted mode maps to 0.
	 */
	private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
	{
		return EncryptionMode.Default.equals(encryptionMode) ? SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 :
			EncryptionMode.Aes128Weak.equals(encryptionMode) ? SrtpProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 :
		    EncryptionMode.NullStrong.equals(encryptionMode) ? SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_80 :
			EncryptionMode.NullWeak.equals(encryptionMode) ? SrtpProtectionProfile.SRTP_NULL_HMAC_SHA1_32 :
			0;
	}

	private long _synchronizationSource;

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	private ICEValidList _validList;

	public ICEValidList getValidList()
	{
		return _validList;
	}

	/**
	 * Fills four random bytes and reads them in network byte order into the synchronization
	 * source. It also creates empty check and valid lists before any candidate is added.
	 */
	public ICEComponent(int id, ICEMediaStream mediaStream)
	{
		setId(id);
		setMediaStream(mediaStream);

		byte[] synchronizationSourceBytes = new byte[4];
		LockedRandomizer.nextBytes(synchronizationSourceBytes);

		setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(synchronizationSourceBytes, 0));

		setCheckList(new ICECheckList());
		setValidList(new ICEValidList());
	}

	/**
	 * Must run before startDtls, since doDtls uses the transport, modes and certificate stored
	 * here. Active makes this side the DTLS client and Passive the server; any other role leaves
	 * __dtlsIsServer as it was. Outgoing handshake datagrams go to sendDTLS, and send failures are
	 * swallowed.
	 */
	public void initializeDtls(EncryptionRole encryptionRole, ICEAgentRole agentRole, EncryptionMode[] encryptionModes, Certificate certificate)
	{
		__dtlsTransport = new DTLSUdpTransport(1500, new SingleAction<byte[]>() { public void invoke(final byte[] datagram) { try {
			sendDTLS(datagram);

		} catch (Exception ex) { } } });

		if (EncryptionRole.Active.equals(encryptionRole))
		{
			__dtlsIsServer = false;
		}
		else if (EncryptionRole.Passive.equals(encryptionRole))
		{
			__dtlsIsServer = true;
		}

		__encryptionModes = encryptionModes;
		__localCertificate = certificate;
	}

	/**
	 * Under one lock it fixes the pair, restarts the silence timer and sets the locked flag. This
	 * way the first liveness check measures from the lock time and not from an older packet.
	 */
	public void lockActiveCandidatePair()
	{
		synchronized (_activeCandidateLock)
		{
			__activeCandidatePair = selectActiveCandidatePair();
			_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
			_activeCandidateLocked = true;
		}

		Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] {
			__activeCandidatePair.toString(),
			getMediaStream().getSdpMediaType() 
		});
	}

	/**
	 * Routes by the stream's protocol: SCTP streams take the SCTP path, and every other protocol
	 * is handled as RTP/RTCP.
	 */
	void raiseData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		if (StreamProtocol.Sctp.equals(getMediaStream().getProtocol()))
		{
			raiseDataSCTP(data, localCandidate, remoteAddress);
		}
		else
		{
			raiseDataRTP(data, localCandidate, remoteAddress);
		}
	}

	/**
	 * The timestamp is taken first, so even packets that fail to decrypt keep the stream alive.
	 * Each packet is tried as RTP, then as RTCP. A null RTCP result is dropped silently, and an
	 * empty RTCP array only logs a warning.
	 */
	void raiseDataRTP(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		receivedSomething();

		if (getMediaStream() != null && getEncryptor() != null)
		{
			try
			{
				RTPPacket rtpPacket = getEncryptor().decryptRTP(data);
				if (rtpPacket == null)
				{
					RTCPPacket[] rtcpPackets = getEncryptor().decryptRTCP(data);
					if (rtcpPackets != null)
					{
						if (ArrayExtensions.getLength(rtcpPackets) == 0)
						{
							Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] {
								remoteAddress.toString() 
							});
						}
						else
						{
							getMediaStream().processRTCPPackets(rtcpPackets, localCandidate, remoteAddress);
						}
					}
				}
				else
				{
					getMediaStream().processRTPPacket(rtpPacket, localCandidate, remoteAddress);
				}
			}
			catch (Exception ex)
			{
				Log.warn(StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex); 
			}
		}
	}

	/**
	 * Also stamps liveness first. Nothing is processed until both the SCTP manager and the
	 * Encryptor exist. Decryption failures are logged as warnings.
	 */
	void raiseDataSCTP(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		receivedSomething();

		if (__sctpManager != null && getEncryptor() != null)
		{
			try
			{

				// The peer's close sends its report and BYE as SRTCP on SCTP streams too.
				RTCPPacket[] rtcpPackets = getEncryptor().decryptRTCP(data);
				// SCTP decryption is tried only when RTCP decryption yields null. An empty RTCP
				// array therefore leaves sctpPacket null and ends in the SCTP parse warning.
				SCTPPacket sctpPacket = rtcpPackets == null ? getEncryptor().decryptSCTP(data) : null;
				if (ArrayExtensions.getLength(rtcpPackets) > 0)
				{
					getMediaStream().processRTCPPackets(rtcpPackets, localCandidate, remoteAddress);
				}
				else if (sctpPacket == null)
				{
					Log.warnFormat("Could not parse SCTP packets from {0}.", new String[] {
						remoteAddress.toString() 
					});
				}
				else
				{
					__sctpManager.processIncomingSCTPPacket(sctpPacket);
				}
			}
			catch (Exception ex)
			{
				Log.warn(StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex); 
			}
		}
	}

	/**
	 * Feeds the datagram into the transport that doDtls's blocking accept or connect reads from.
	 * Failures are logged and the packet is dropped.
	 */
	void raiseDtls(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		try
		{
			receivedSomething();			
			__dtlsTransport.deliverReceivedPacket(data);
		}
		catch (Exception ex)
		{
			Log.warn(StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex); 
		}
	}

	/**
	 * Incoming STUN requests count as received traffic and are passed to the media stream when one
	 * is set.
	 */
	void raiseRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		receivedSomething();
		if (getMediaStream() != null)
		{
			getMediaStream().raisePeerRequest(request, localCandidate, remoteAddress);
		}
	}

	/**
	 * Returns the liveness result: false means the stream was just declared dead.
	 */
	boolean raiseSendData()
	{
		return sendingSomething();
	}

	boolean raiseSendRequest()
	{
		return sendingSomething();
	}

	boolean raiseSendResponse()
	{
		return sendingSomething();
	}

	/**
	 * Shared by every inbound path, so DTLS, STUN and media traffic all reset the silence timer.
	 */
	private void receivedSomething()
	{
		_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}

	/**
	 * Only drops the candidate from its list; pairs already in the check list are left in place. A
	 * candidate of none of the four types is ignored.
	 */
	public void removeCandidate(ICECandidate candidate)
	{
		synchronized (_candidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__hostCandidates.remove((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__serverReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__relayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
			}
		}
	}
	
	/**
	 * Same as removeCandidate for remote candidates; existing pairs stay.
	 */
	public void removeRemoteCandidate(ICECandidate candidate)
	{
		synchronized (_remoteCandidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.remove((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
			}
		}
	}

	/**
	 * Called by the SCTP manager; after marking failure it lets the agent conclude processing, as
	 * doDtls does.
	 */
	final void sctpInitializationFailure()
	{
		synchronized (__sctpStateLock)
		{
			__sctpState = ICESctpInitializationState.Failed;
		}

		getMediaStream().getAgent().concludeProcessing();
	}

	/**
	 * Called by the SCTP manager once the association is set up; the agent is then told processing
	 * has concluded.
	 */
	final void sctpInitializationSuccess()
	{
		synchronized (__sctpStateLock)
		{
			__sctpState = ICESctpInitializationState.Finished;
		}

		getMediaStream().getAgent().concludeProcessing();
	}

	/**
	 * Returns null when nothing is nominated. Otherwise it returns the highest-priority nominated
	 * pair, and ties keep the earlier pair because the comparison is strict. Example: priorities
	 * 5, 9, 9 select the pair at index 1.
	 */
	private ICECandidatePair selectActiveCandidatePair()
	{
		// Get nominated candidate pairs.
		ICECandidatePair[] nominatedPairs = getNominatedCandidatePairs();

		ICECandidatePair newActiveCandidatePair;

		if (ArrayExtensions.getLength(nominatedPairs) == 0)
		{
			newActiveCandidatePair = null;
		}
		else
		{
			newActiveCandidatePair = nominatedPairs[0];

			if (ArrayExtensions.getLength(nominatedPairs) > 1)
			{
				// Select the nominated pair with highest priority.
				for (int nominatedPairIndex = 1; nominatedPairIndex < ArrayExtensions.getLength(nominatedPairs); nominatedPairIndex++)
				{
					ICECandidatePair remotePair = nominatedPairs[nominatedPairIndex];

					if (remotePair.getPriority() > newActiveCandidatePair.getPriority())
					{
						newActiveCandidatePair = remotePair;
					}
				}
			}
		}

		return newActiveCandidatePair;
	}

	/**
	 * Handshake records travel over the active pair like media data, so before a pair is nominated
	 * they are not sent, since sendRaw returns -1.
	 */
	final void sendDTLS(byte[] data)
	{
		// Send.
		sendRaw(data);
	}

	private boolean sendingSomething()
	{
		return checkForLiveness();
	}

	/**
	 * Returns -1 when closing or when no active pair exists, and otherwise the byte count from the
	 * host candidate's message broker. A broker result of -1 becomes a "Socket closed." exception.
	 * Every throwable is rethrown unchecked through sneakyThrow.
	 */
	public int sendRaw(byte[] data)
	{
		try
		{
			if (_closing)
			{
				return -1;
			}

			ICECandidatePair activeCandidatePair = getActiveCandidatePair();
			if (activeCandidatePair != null)
			{
				// Sending always goes through the socket of the local candidate's host candidate.
				// For a relayed local candidate the relay server address is passed too, and it
				// stays null otherwise.
				ICEUdpHostCandidate localHostCandidate = (ICEUdpHostCandidate)activeCandidatePair.getLocalCandidate().getHostCandidate();
				TransportAddress serverAddress = activeCandidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate ? ((ICEUdpRelayedCandidate)activeCandidatePair.getLocalCandidate()).getServerAddress() : null;
				activeCandidatePair.notifyDataSent();
				
				int bytesSent = localHostCandidate.getMessageBroker().sendData(data, activeCandidatePair.getRemoteCandidate(), serverAddress);
				
				if (bytesSent == -1) 
				{ 
					throw new Exception("Socket closed."); 
				}
				
				return bytesSent;
			}

			return -1;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Valid only while __sctpManager is set, that is after doDtls has started SCTP and before
	 * close.
	 */
	void sendSCTP(SendSCTPArgs args)
	{
		__sctpManager.sendData(args);
	}

	private void setCheckList(ICECheckList value)
	{
		_checkList = value;
	}

	/**
	 * Once set, doDtls stops logging handshake failures as errors.
	 */
	public void setCompleted()
	{
		__completed = true;
	}

	public void setEncryptor(Encryptor value)
	{
		_encryptor = value;
	}

	private void setId(int value)
	{
		_id = value;
	}

	private void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}

	private void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	private void setValidList(ICEValidList value)
	{
		_validList = value;
	}

	/**
	 * Only the first call, made while the state is Inactive, starts the handshake thread. Any
	 * later call, even after a failure, returns without doing anything. The thread runs as a
	 * background thread.
	 */
	public void startDtls()
	{
		synchronized (__dtlsStateLock)
		{
			if (ICEDtlsHandshakeState.Inactive.equals(__dtlsState))
			{
				__dtlsState = ICEDtlsHandshakeState.Running;
			}
			else
			{
				return;
			}
		}

		__dtlsThread = new ManagedThread(new SingleAction<ManagedThread>() { public void invoke(final ManagedThread thread) { try {
			doDtls(thread);

		} catch (Exception ex) { } } });

		__dtlsThread.setIsBackground(true);
		__dtlsThread.start();
	}
	
	/**
	 * The component's string form is just its id.
	 */
	@Override
	public String toString()
	{
		return IntegerExtensions.toString(getId()); 
	}

	/**
	 * Only has an effect when called before doDtls reads the role; it overrides the role set by
	 * initializeDtls.
	 */
	public void updateDtls(boolean isOfferer)
	{
		__dtlsIsServer = isOfferer;
	}

	/**
	 * Checks the peer's first certificate against the fingerprint from the media stream, using
	 * sha-256 or sha-1 by the stream's algorithm name in any case. Both values are lowercased and
	 * have colons removed before comparing, so "AB:CD" matches "abcd". A missing certificate
	 * raises bad_certificate, and an unknown algorithm or a mismatch raises access_denied.
	 */
	private void verifyRemoteCertificate(TLSCertificate certificate) throws TLSFatalAlert
	{
		if (certificate == null || certificate.getCertificates() == null || ArrayExtensions.getLength(certificate.getCertificates()) == 0)
		{
			throw new TLSFatalAlert(AlertDescription.bad_certificate);
		}

		X509Certificate remoteCertificate = certificate.getCertificates()[0];

		String fingerprint;
		String fingerprintAlgorithm = StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprintAlgorithm());

		if (fingerprintAlgorithm.equals("sha2") || fingerprintAlgorithm.equals("sha256") || fingerprintAlgorithm.equals("sha-256"))
		{
			fingerprint = remoteCertificate.getSha256FingerprintString();
		}
		else if (fingerprintAlgorithm.equals("sha") || fingerprintAlgorithm.equals("sha1") || fingerprintAlgorithm.equals("sha-1"))
		{
			fingerprint = remoteCertificate.getSha1FingerprintString();
		}
		else
		{
			throw new TLSFatalAlert(AlertDescription.access_denied);
		}

		fingerprint = StringExtensions.toLower(fingerprint).replace(":", "");

		String expectedFingerprint = StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprint().replace(":", ""));
		if (fingerprint == null ? fingerprint != expectedFingerprint : !fingerprint.equals(expectedFingerprint))
		{
			throw new TLSFatalAlert(AlertDescription.access_denied);
		}
	}

	/**
	 * Handler for the DTLS server role.
	 */
	final void verifyRemoteClientCertificate(TLSClientCertificateReceivedArgs args) throws TLSFatalAlert
	{
		verifyRemoteCertificate(args.getClientCertificate());
	}

	/**
	 * Handler for the DTLS client role.
	 */
	final void verifyRemoteServerCertificate(TLSServerCertificateReceivedArgs args) throws TLSFatalAlert
	{
		verifyRemoteCertificate(args.getServerCertificate());
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Never returns normally; the RuntimeException return type lets callers write "throw
		// sneakyThrow(ex)" so the compiler treats that path as ending.
		throw (T)thrown;
	}
}
