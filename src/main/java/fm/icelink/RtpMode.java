package fm.icelink;

/**
 * The RTP profile: Basic is AVP (RFC 3551), Extended is AVPF with feedback (RFC 4585).
 */
public enum RtpMode
{
    Basic,
    Extended
}
