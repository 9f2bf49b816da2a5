package fm.icelink;

/**
 * An RTCP source description, kept as it arrived.
 */
public class RTCPSdesPacket extends RTCPPacket
{
    RTCPSdesPacket(int count)
    {
        super(202, count);
    }
}
