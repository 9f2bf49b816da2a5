package fm.icelink;

/**
 * A certificate fingerprint for DTLS (RFC 8122): "a=fingerprint:sha-256 AB:CD:...". A fingerprint
 * given as plain hex is written with colons.
 */
public class SDPFingerprintAttribute extends SDPAttribute
{
    private final String _hashFunction;
    private final String _fingerprint;

    public SDPFingerprintAttribute(String hashFunction, String fingerprint)
    {
        super("fingerprint");
        _hashFunction = hashFunction;
        _fingerprint = fingerprint;
    }

    public String getHashFunction()
    {
        return _hashFunction;
    }

    public String getFingerprint()
    {
        return _fingerprint;
    }

    @Override
    public String getValue()
    {
        String fingerprint = _fingerprint.indexOf(':') < 0 ? _fingerprint.toUpperCase(java.util.Locale.ROOT).replaceAll("(..)(?!$)", "$1:") : _fingerprint;
        return _hashFunction + " " + fingerprint;
    }
}
