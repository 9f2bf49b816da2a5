/*
 * Shared base for sender and receiver reports. The body is written as the reporter's SSRC, then
 * the subclass's sender info, then each report block, and it is read back in the same layout.
 * Subclasses supply the sender-info length, writer and reader. The report-block count lives in the
 * base class's _count, which setReportBlocks keeps equal to the array length.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

/**
 * A sender or receiver report: the reporter's SSRC, its own part, then the report blocks.
 */
public abstract class RTCPReportPacket extends RTCPPacket
{
    private long _synchronizationSource;
    private RTCPReportBlock[] _reportBlocks = new RTCPReportBlock[0];

    protected RTCPReportPacket(int packetType, long synchronizationSource)
    {
        super(packetType, 0);
        _synchronizationSource = synchronizationSource;
    }

    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public RTCPReportBlock[] getReportBlocks()
    {
        return _reportBlocks;
    }

    public void setReportBlocks(RTCPReportBlock[] value)
    {
        _reportBlocks = value;
        // Keeps the header count in step with the blocks written by writeBody.
        _count = value.length;
    }

    /**
     * The part between the SSRC and the report blocks: its length, writer and reader.
     */
    abstract int getSenderInfoLength();

    abstract void writeSenderInfo(ByteOutputStream out);

    abstract void readSenderInfo(byte[] body);

    @Override
    void writeBody(ByteOutputStream out)
    {
        NetworkBuffer.writeStream32(_synchronizationSource, out);
        writeSenderInfo(out);
        for (RTCPReportBlock block : _reportBlocks)
        {
            block.writeTo(out);
        }
    }

    @Override
    void readBody(byte[] body) throws Exception
    {
        // Blocks start after the 4-byte SSRC and the sender info. For a sender report with count
        // 2, the body needs at least 4 + 20 + 48 = 72 bytes.
        int offset = 4 + getSenderInfoLength();
        if (body.length < offset + 24 * _count)
        {
            throw new Exception("RTCP report is too short.");
        }
        _synchronizationSource = RTPPacket.readNumber(body, 0, 4);
        // Subclasses read their sender info at fixed offsets from 4 and rely on the length check
        // above.
        readSenderInfo(body);
        _reportBlocks = new RTCPReportBlock[_count];
        for (int i = 0; i < _count; i++)
        {
            _reportBlocks[i] = RTCPReportBlock.readFrom(body, offset + 24 * i);
        }
    }
}
