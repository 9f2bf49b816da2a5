package fm.icelink;

/**
 * An RTCP application-defined packet, kept as it arrived.
 */
public class RTCPAppPacket extends RTCPPacket
{
    RTCPAppPacket(int count)
    {
        super(204, count);
    }
}
