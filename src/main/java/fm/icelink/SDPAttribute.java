/*
 * Represents an SDP attribute line and turns attribute text into objects. parse splits the text at
 * the first colon, splits the value on whitespace and picks a subclass by exact name. Any other
 * name falls back to a plain name and value pair. toString writes the line through getValue, which
 * subclasses override to build the value from their own fields.
 */
package fm.icelink;

/**
 * An SDP attribute, "a=name[:value]". Names this package knows parse into their own classes;
 * others keep their value as text.
 */
public class SDPAttribute
{
    private final String _name;
    private final String _value;

    public SDPAttribute(String name, String value)
    {
        _name = name;
        _value = value;
    }

    protected SDPAttribute(String name)
    {
        this(name, null);
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Gets the value; null for a flag attribute.
     */
    public String getValue()
    {
        return _value;
    }

    @Override
    public String toString()
    {
        // Goes through getValue rather than _value, so subclasses that compute their value, such
        // as crypto, print correctly.
        String value = getValue();
        return "a=" + _name + (value == null ? "" : ":" + value);
    }

    /**
     * Parses the text after "a=".
     */
    public static SDPAttribute parse(String text)
    {
        // Only the first colon splits name from value, so values that contain colons, such as
        // fingerprints, stay whole.
        int colon = text.indexOf(':');
        String name = colon < 0 ? text : text.substring(0, colon);
        String value = colon < 0 ? null : text.substring(colon + 1);
        // A flag attribute with no colon gets an empty parts array. The cases that index parts
        // therefore expect a value.
        String[] parts = value == null ? new String[0] : value.trim().split("\\s+");
        switch (name)
        {
            case "rtpmap": return SDPRtpMapAttribute.parseValue(parts);
            case "crypto": return SDPCryptoAttribute.parseValue(parts);
            // Expects the hash function and then the fingerprint. Fewer than two fields throw
            // ArrayIndexOutOfBoundsException.
            case "fingerprint": return new SDPFingerprintAttribute(parts[0], parts[1]);
            case "ice-ufrag": return new SDPIceUfragAttribute(value);
            case "ice-pwd": return new SDPIcePasswordAttribute(value);
            case "setup": return new SDPSetupAttribute(value);
            // The port comes first. An address, if present, is the fourth field after the network
            // and address type.
            case "rtcp": return new SDPRtcpAttribute(Integer.parseInt(parts[0]), parts.length > 3 ? parts[3] : null);
            case "rtcp-mux": return new SDPRtcpMuxAttribute();
            case "sendrecv": return new SDPSendReceiveAttribute();
            case "sendonly": return new SDPSendOnlyAttribute();
            case "recvonly": return new SDPReceiveOnlyAttribute();
            case "inactive": return new SDPInactiveAttribute();
            case "sctp-port": return new SDPSctpPortAttribute(Integer.parseInt(parts[0]));
            case "max-message-size": return new SDPSctpMaxMessageSizeAttribute(Long.parseLong(parts[0]));
        }
        // Unknown names, and known names in a different case, keep their value as raw text.
        return new SDPAttribute(name, value);
    }
}
