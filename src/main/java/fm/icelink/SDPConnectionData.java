/*
 * Holds the address from an SDP connection line. parse takes the third field of "IN type address",
 * and toString rebuilds the line.
 */
package fm.icelink;

/**
 * Where media goes: "c=IN IP4 address", or IP6.
 */
public class SDPConnectionData
{
    private final String _address;

    public SDPConnectionData(String address)
    {
        _address = address;
    }

    public String getAddress()
    {
        return _address;
    }

    static String network(String address)
    {
        // Any colon counts as IPv6, so "::1" gives "IN IP6 ::1" and anything else is written as
        // IP4.
        return (address.indexOf(':') >= 0 ? "IN IP6 " : "IN IP4 ") + address;
    }

    /**
     * Reads the text after "c=".
     */
    static SDPConnectionData parse(String text)
    {
        String[] parts = text.trim().split("\\s+");
        // Exactly three fields starting with "IN" are required. The address type in the middle is
        // not checked.
        if (parts.length != 3 || !parts[0].equals("IN"))
        {
            throw new IllegalArgumentException("Not SDP connection data: " + text);
        }
        return new SDPConnectionData(parts[2]);
    }

    @Override
    public String toString()
    {
        return "c=" + network(_address);
    }
}
