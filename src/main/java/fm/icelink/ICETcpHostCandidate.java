/*
 * Represents a local TCP endpoint as an ICE candidate, backed by a TcpSocket or a
 * VirtualTcpSocket, and wraps both in an ICETcpMessageBroker that it creates. Incoming data, DTLS
 * messages and STUN requests go up to the owning ICEComponent. Each is attributed to this
 * candidate or to its relayed candidate, depending on an isClient flag. Send calls go straight to
 * the component. This class sets its priority only in setLocalPreference.
 */
package fm.icelink;

import fm.TcpSocket;

class ICETcpHostCandidate extends ICECandidate {

	// Type preference used when computing this candidate's priority.
	private static byte _typePreference = 126;

	public long getAdapterSpeed() {
		return _adapterSpeed;
	}

	private long _adapterSpeed;

	public int getLocalPreference() {
		return __localPreference;
	}

	private int __localPreference;

	public ICEMediaStream getMediaStream() {
		return _mediaStream;
	}

	private ICEMediaStream _mediaStream;

	public ICETcpMessageBroker getMessageBroker() {
		return __messageBroker;
	}

	private ICETcpMessageBroker __messageBroker;

	public ICETcpRelayedCandidate getRelayedCandidate() {
		return _relayedCandidate;
	}

	private ICETcpRelayedCandidate _relayedCandidate;

	@Override
	public TransportAddress getServerAddress() {
		return null;
	}

	public TcpSocket getSocket() {
		return _socket;
	}

	private TcpSocket _socket;

	public VirtualTcpSocket getVirtualSocket() {
		return _virtualSocket;
	}

	private VirtualTcpSocket _virtualSocket;

	/**
	 * Sets itself as base candidate but leaves the sockets, media stream, host candidate and
	 * message broker null.
	 */
	public ICETcpHostCandidate(String transportAddress, int port, ICEComponent component) {
		super(transportAddress, port, component);
		super.setBaseCandidate(this);
	}

	public ICETcpHostCandidate(TcpSocket socket, VirtualTcpSocket virtualSocket, ICEMediaStream mediaStream, ICEComponent component, long adapterSpeed) {
		// Address and port come from the real socket when one is given and from the virtual socket
		// otherwise, so a NullPointerException results if both are null.
		super(
			socket == null ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(),
			socket == null ? virtualSocket.getLocalPort() : socket.getLocalPort(),
			component
		);

		setSocket(socket);
		setVirtualSocket(virtualSocket);
		setMediaStream(mediaStream);
		setAdapterSpeed(adapterSpeed);

		// Set base candidate to self;
		super.setBaseCandidate(this);

		// Set host candidate to self;
		super.setHostCandidate(this);

		__messageBroker = new ICETcpMessageBroker(socket, virtualSocket, this);

	}

	void raiseData(byte[] message, TransportAddress otherAddress, boolean isClient) {
		// When isClient is true, the message is attributed to the relayed candidate, which is null
		// unless setRelayedCandidate ran first.
		ICECandidate candidate = isClient ? this.getRelayedCandidate() : this;
		super.getComponent().raiseData(message, candidate, otherAddress);
	}

	void raiseDtls(byte[] message, TransportAddress otherAddress, boolean isClient) {
		ICECandidate candidate = isClient ? this.getRelayedCandidate() : this;
		super.getComponent().raiseDtls(message, candidate, otherAddress);
	}

	void raiseRequest(STUNMessage message, TransportAddress serverAddress, boolean isClient) {
		ICECandidate candidate = isClient ? this.getRelayedCandidate() : this;
		super.getComponent().raiseRequest(message, candidate, serverAddress);
	}

	boolean raiseSendData(byte[] data, TransportAddress relayedAddress, TransportAddress destinationAddress) {
		// The data and addresses are not passed on, and the result is whatever the component's
		// no-argument raiseSendData returns.
		return super.getComponent().raiseSendData();
	}

	// note: bubble up
	boolean raiseSendRequest(ICESendRequestArgs args) {
		return super.getComponent().raiseSendRequest();
	}

	// note: bubble up
	boolean raiseSendResponse(ICESendResponseArgs args) {
		return super.getComponent().raiseSendResponse();
	}

	public void setAdapterSpeed(long value) {
		_adapterSpeed = value;
	}

	public void setLocalPreference(int value) {
		__localPreference = value;
		// Each call recomputes the priority from the type preference of 126 and the new local
		// preference.
		super.setPriority(_typePreference, __localPreference);
	}

	private void setMediaStream(ICEMediaStream value) {
		_mediaStream = value;
	}

	public void setRelayedCandidate(ICETcpRelayedCandidate value) {
		_relayedCandidate = value;
	}

	private void setSocket(TcpSocket value) {
		_socket = value;
	}

	private void setVirtualSocket(VirtualTcpSocket value) {
		_virtualSocket = value;
	}

}
