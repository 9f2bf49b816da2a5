/*
 * Holds one RTCP reception report block and converts it to and from its 24-byte wire form of six
 * 32-bit words. The second word packs an 8-bit loss fraction with a 24-bit cumulative loss count.
 * RTCPReportPacket writes blocks through writeTo and reads them with readFrom at 24-byte steps.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

/**
 * A reception report about one source.
 */
public class RTCPReportBlock
{
    private long _synchronizationSource;
    /**
     * The raw 8-bit loss fraction, 0 to 255. It is held in a short so that values from 128 up stay
     * positive.
     */
    private short _fractionLost;
    private int _cumulativeLost;
    private long _extendedHighestSequenceNumber;
    private long _jitter;
    private long _lastSenderReport;
    private long _delaySinceLastSenderReport;

    public RTCPReportBlock(long synchronizationSource, short fractionLost, int cumulativeLost, long extendedHighestSequenceNumber, long jitter, long lastSenderReport, long delaySinceLastSenderReport)
    {
        _synchronizationSource = synchronizationSource;
        _fractionLost = fractionLost;
        _cumulativeLost = cumulativeLost;
        _extendedHighestSequenceNumber = extendedHighestSequenceNumber;
        _jitter = jitter;
        _lastSenderReport = lastSenderReport;
        _delaySinceLastSenderReport = delaySinceLastSenderReport;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    /**
     * Gets the share of packets lost, from 0 to 1.
     */
    public double getPercentLost()
    {
        // Divides the 8-bit fraction by 256, so 64 gives 0.25 and the top value 255 gives about
        // 0.996.
        return _fractionLost / 256.0;
    }

    public int getCumulativeLost()
    {
        return _cumulativeLost;
    }

    public long getExtendedHighestSequenceNumber()
    {
        return _extendedHighestSequenceNumber;
    }

    public long getJitter()
    {
        return _jitter;
    }

    public long getLastSenderReport()
    {
        return _lastSenderReport;
    }

    public long getDelaySinceLastSenderReport()
    {
        return _delaySinceLastSenderReport;
    }

    void writeTo(ByteOutputStream out)
    {
        NetworkBuffer.writeStream32(_synchronizationSource, out);
        // The fraction goes in the top byte and the cumulative loss in the low 24 bits. Masking
        // keeps a negative count in two's complement: a count of -1 becomes 0xFFFFFF, and with a
        // fraction of 64 the word is 0x40FFFFFF.
        NetworkBuffer.writeStream32(((long)(_fractionLost & 0xFF) << 24) | (_cumulativeLost & 0xFFFFFF), out);
        NetworkBuffer.writeStream32(_extendedHighestSequenceNumber, out);
        NetworkBuffer.writeStream32(_jitter, out);
        NetworkBuffer.writeStream32(_lastSenderReport, out);
        NetworkBuffer.writeStream32(_delaySinceLastSenderReport, out);
    }

    /**
     * Reads 24 bytes from offset without a bounds check, so the caller must make sure they exist.
     * The shift left by 8 and then arithmetic shift right by 8 copies bit 23 into the top byte, so
     * 0xFFFFFF reads back as -1.
     */
    static RTCPReportBlock readFrom(byte[] data, int offset)
    {
        // The cumulative count is a signed 24-bit number.
        int cumulativeLost = ((int)RTPPacket.readNumber(data, offset + 5, 3) << 8) >> 8;
        // The fraction is byte 4, and the four remaining 32-bit fields sit at offsets 8, 12, 16
        // and 20.
        return new RTCPReportBlock(RTPPacket.readNumber(data, offset, 4), (short)(data[offset + 4] & 0xFF), cumulativeLost, RTPPacket.readNumber(data, offset + 8, 4),
            RTPPacket.readNumber(data, offset + 12, 4), RTPPacket.readNumber(data, offset + 16, 4), RTPPacket.readNumber(data, offset + 20, 4));
    }
}
