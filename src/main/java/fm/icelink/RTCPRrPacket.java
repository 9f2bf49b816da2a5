/*
 * A receiver report is packet type 201 and has no sender info, so its body goes straight from the
 * SSRC to the report blocks.
 */
package fm.icelink;

import fm.ByteOutputStream;

/**
 * A receiver report.
 */
public class RTCPRrPacket extends RTCPReportPacket
{
    public RTCPRrPacket(long synchronizationSource)
    {
        super(201, synchronizationSource);
    }

    @Override
    int getSenderInfoLength()
    {
        return 0;
    }

    @Override
    void writeSenderInfo(ByteOutputStream out)
    {
    }

    @Override
    void readSenderInfo(byte[] body)
    {
    }
}
