package fm.icelink;

/**
 * An RTCP slice loss indication (RFC 4585), kept as it arrived.
 */
public class RTCPSliPacket extends RTCPPacket
{
    RTCPSliPacket()
    {
        super(206, 2);
    }
}
