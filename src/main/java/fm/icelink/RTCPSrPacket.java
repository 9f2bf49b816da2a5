/*
 * A sender report, packet type 200, whose 20-byte sender info holds a 64-bit NTP time, a 32-bit
 * RTP timestamp and 32-bit packet and octet counts. RTCPReportPacket places this part between the
 * SSRC and the report blocks. It also checks the body length before readSenderInfo runs.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.Date;

/**
 * A sender report: the wall-clock (NTP) and RTP times of the report, and what was sent.
 */
public class RTCPSrPacket extends RTCPReportPacket
{
    private Date _timestamp;
    private long _rtpTimestamp;
    private long _packetCount;
    private long _octetCount;

    public RTCPSrPacket(long synchronizationSource, Date timestamp, long rtpTimestamp, long packetCount, long octetCount)
    {
        super(200, synchronizationSource);
        _timestamp = timestamp;
        _rtpTimestamp = rtpTimestamp;
        _packetCount = packetCount;
        _octetCount = octetCount;
    }

    /**
     * Gets the wall-clock time of the report.
     */
    public Date getTimestamp()
    {
        return _timestamp;
    }

    public long getRtpTimestamp()
    {
        return _rtpTimestamp;
    }

    public long getPacketCount()
    {
        return _packetCount;
    }

    public long getOctetCount()
    {
        return _octetCount;
    }

    @Override
    int getSenderInfoLength()
    {
        // 8 bytes of NTP time plus three 4-byte words. readBody uses this length to find the first
        // report block at body offset 24.
        return 20;
    }

    @Override
    void writeSenderInfo(ByteOutputStream out)
    {
        // The Date is converted to the 64-bit NTP form and written as one big-endian 8-byte value.
        NetworkBuffer.writeStream64(NetworkTimeProtocol.dateTimeToNTP(_timestamp), out);
        NetworkBuffer.writeStream32(_rtpTimestamp, out);
        NetworkBuffer.writeStream32(_packetCount, out);
        NetworkBuffer.writeStream32(_octetCount, out);
    }

    @Override
    void readSenderInfo(byte[] body)
    {
        // Offsets start at 4 because the SSRC fills bytes 0 to 3 of the body.
        _timestamp = NetworkTimeProtocol.ntpToDateTime(RTPPacket.readNumber(body, 4, 8));
        _rtpTimestamp = RTPPacket.readNumber(body, 12, 4);
        _packetCount = RTPPacket.readNumber(body, 16, 4);
        _octetCount = RTPPacket.readNumber(body, 20, 4);
    }
}
