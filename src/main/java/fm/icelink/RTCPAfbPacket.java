package fm.icelink;

/**
 * An RTCP application layer feedback (RFC 4585), kept as it arrived.
 */
public class RTCPAfbPacket extends RTCPPacket
{
    RTCPAfbPacket()
    {
        super(206, 15);
    }
}
