package fm.icelink;

import fm.TcpSocket;

/**
 * Carries a TCP candidate's STUN, DTLS and media over its socket, each message framed by a 16-bit
 * length (RFC 4571).
 */
class ICETcpMessageBroker
{
    private final TcpSocket _socket;
    private final VirtualTcpSocket _virtualSocket;

    public ICETcpMessageBroker(TcpSocket socket, VirtualTcpSocket virtualSocket, ICETcpHostCandidate candidate)
    {
        _socket = socket;
        _virtualSocket = virtualSocket;
    }

    /**
     * Sends one framed message; -1 once closed.
     */
    public int sendData(byte[] data)
    {
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte)(data.length >> 8);
        frame[1] = (byte)data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return _socket != null ? _socket.send(frame) : _virtualSocket.send(frame);
    }
}
