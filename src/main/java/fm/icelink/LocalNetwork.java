package fm.icelink;

import java.net.InetAddress;

/**
 * Facts about IP addresses on this machine's networks.
 */
public class LocalNetwork
{
    /**
     * The family of a literal IP address; null when it is not one. Names are not looked up.
     */
    public static AddressType getAddressType(String ipAddress)
    {
        if (ipAddress == null)
        {
            return null;
        }
        if (ipAddress.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}"))
        {
            return AddressType.IPv4;
        }
        try
        {
            // A text with a colon is only ever parsed as an IPv6 literal.
            return ipAddress.indexOf(':') >= 0 && InetAddress.getByName(ipAddress) != null ? AddressType.IPv6 : null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
