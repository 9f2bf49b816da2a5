// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A UDP socket. */
public class UdpSocket
{
    private final DatagramSocket socket;
    private final boolean isIPv6;

    public UdpSocket(boolean isIPv6)
    {
        this.isIPv6 = isIPv6;
        try
        {
            socket = new DatagramSocket(null);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /** Caps the receive queue at about that many datagrams of 1500 bytes; negative leaves the OS default. */
    public void setMaxQueuedPackets(int value)
    {
        try
        {
            if (value > 0)
            {
                socket.setReceiveBufferSize(value * 1500);
            }
        }
        catch (Exception ex)
        {
            Log.warn("Could not set the UDP receive buffer.", ex);
        }
    }

    /** Binds; inUse is cleared on success and set when the address is taken. */
    public void bind(String ipAddress, int port, BooleanHolder inUse) throws Exception
    {
        try
        {
            socket.bind(new InetSocketAddress(ipAddress != null ? ipAddress : isIPv6 ? "::" : "0.0.0.0", port));
            inUse.setValue(false);
        }
        catch (BindException ex)
        {
            inUse.setValue(true);
            throw ex;
        }
    }

    public String getLocalIPAddress()
    {
        return socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    /** Sends one datagram; -1 once closed. */
    public int sendTo(byte[] data, String ipAddress, int port)
    {
        try
        {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ipAddress), port));
            return data.length;
        }
        catch (Exception ex)
        {
            return socket.isClosed() ? -1 : 0;
        }
    }

    /** Waits for the next datagram and tells where it came from; null once closed. */
    public byte[] receive(Holder<String> ipAddress, IntegerHolder port)
    {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        try
        {
            socket.receive(packet);
        }
        catch (Exception ex)
        {
            return null;
        }
        ipAddress.setValue(packet.getAddress().getHostAddress());
        port.setValue(packet.getPort());
        return BitAssistant.subArray(packet.getData(), 0, packet.getLength());
    }

    public void close()
    {
        socket.close();
    }
}
