/*
 * Holds one local IP address with a rank in place of a speed. getAll builds the list from the
 * running adapters, and the ranks serve only to order that list.
 */
package fm.icelink;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A local IP address to gather host candidates on, with its adapter's speed.
 */
class ICELocalAddress
{
    private final String _ipAddress;
    private final long _adapterSpeed;

    public ICELocalAddress(String ipAddress, long adapterSpeed)
    {
        _ipAddress = ipAddress;
        _adapterSpeed = adapterSpeed;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public long getAdapterSpeed()
    {
        return _adapterSpeed;
    }

    /**
     * The IPv4 addresses of the adapters that are up, loopback last (Java reads no speeds).
     */
    static ICELocalAddress[] getAll()
    {
        ArrayList<ICELocalAddress> addresses = new ArrayList<ICELocalAddress>();
        try
        {
            for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // An adapter that is down yields an empty list, so it adds no addresses. Only IPv4
                // addresses pass the check below.
                for (InetAddress address : adapter.isUp() ? Collections.list(adapter.getInetAddresses()) : new ArrayList<InetAddress>())
                {
                    if (address instanceof Inet4Address)
                    {
                        // The rank is 1 for any non-loopback adapter and 0 for loopback.
                        addresses.add(new ICELocalAddress(address.getHostAddress(), adapter.isLoopback() ? 0 : 1));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // On failure the method keeps whatever addresses it has read so far, possibly none,
            // and returns them rather than throwing.
            fm.Log.warn("Could not list the network adapters.", ex);
        }
        // List.sort is stable, so addresses of equal rank keep the order in which the adapters
        // were enumerated.
        addresses.sort((a, b) -> Long.compare(b._adapterSpeed, a._adapterSpeed));
        return addresses.toArray(new ICELocalAddress[0]);
    }

    @Override
    public String toString()
    {
        return _ipAddress;
    }
}
