package fm.icelink;

/**
 * An RTCP generic NACK (RFC 4585), kept as it arrived.
 */
public class RTCPGenericNackPacket extends RTCPPacket
{
    RTCPGenericNackPacket()
    {
        super(205, 1);
    }
}
