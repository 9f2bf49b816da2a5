/*
 * Represents either a host candidate bound to a local UDP or virtual socket, with its own message
 * broker, or a peer's host address read from signalling. The socket constructor makes the
 * candidate its own base and host and gives it the top local preference, which also fixes its
 * priority. The address constructor sets only the base.
 */
package fm.icelink;

import fm.UdpSocket;

/**
 * A candidate on a socket of this machine, or a peer's host candidate from signalling.
 */
class ICEUdpHostCandidate extends ICECandidate
{
    /**
     * Example: with type preference 126, local preference 65535 and component id 1, the priority
     * is 126·2^24 + 65535·2^8 + 255 = 2130706431.
     */
    private static final byte _typePreference = 126;
    private UdpSocket _socket;
    private VirtualUdpSocket _virtualSocket;
    private ICEMediaStream _mediaStream;
    private long _adapterSpeed;
    private int _localPreference;
    private ICEUdpMessageBroker _messageBroker;

    /**
     * One of the two sockets is set; the candidate takes its bound address and port.
     */
    public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, ICEMediaStream mediaStream, ICEComponent component, long adapterSpeed)
    {
        // If both sockets are given, the real socket wins. A null socket requires a virtual
        // socket, whose address and port are used instead.
        super(socket != null ? socket.getLocalIPAddress() : virtualSocket.getLocalIPAddress(), socket != null ? socket.getLocalPort() : virtualSocket.getLocalPort(), component);
        _socket = socket;
        _virtualSocket = virtualSocket;
        _mediaStream = mediaStream;
        _adapterSpeed = adapterSpeed;
        setBaseCandidate(this);
        setHostCandidate(this);
        setLocalPreference(65535);
        _messageBroker = new ICEUdpMessageBroker(this);
    }

    public ICEUdpHostCandidate(String ipAddress, int port, ICEComponent component)
    {
        super(ipAddress, port, component);
        // A remote candidate has no socket, host or broker, and its priority stays zero until
        // something sets it.
        setBaseCandidate(this);
    }

    public UdpSocket getSocket()
    {
        return _socket;
    }

    public VirtualUdpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public long getAdapterSpeed()
    {
        return _adapterSpeed;
    }

    public int getLocalPreference()
    {
        return _localPreference;
    }

    /**
     * Also sets the priority from it.
     */
    public void setLocalPreference(int value)
    {
        _localPreference = value;
        setPriority(_typePreference, value);
    }

    public ICEUdpMessageBroker getMessageBroker()
    {
        return _messageBroker;
    }
}
