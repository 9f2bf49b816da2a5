package fm.icelink;

/**
 * An RTCP reference picture selection indication (RFC 4585), kept as it arrived.
 */
public class RTCPRpsiPacket extends RTCPPacket
{
    RTCPRpsiPacket()
    {
        super(206, 3);
    }
}
