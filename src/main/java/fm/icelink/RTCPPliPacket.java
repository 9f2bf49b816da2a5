/*
 * Models an RTCP picture loss indication as two 32-bit SSRCs: the packet sender and the media
 * source. The base RTCPPacket holds the packet type and count. This class handles only the body,
 * writing the two values in order and reading them back from the same offsets.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

/**
 * A picture loss indication (RFC 4585): the sender asks the media source for a key frame.
 */
public class RTCPPliPacket extends RTCPPacket
{
    private long _packetSenderSynchronizationSource;
    private long _mediaSourceSynchronizationSource;

    public RTCPPliPacket()
    {
        // In RFC 4585, 206 is the payload-specific feedback packet type, and 1 in the count field
        // is the PLI format.
        super(206, 1);
    }

    public long getPacketSenderSynchronizationSource()
    {
        return _packetSenderSynchronizationSource;
    }

    public void setPacketSenderSynchronizationSource(long value)
    {
        _packetSenderSynchronizationSource = value;
    }

    public long getMediaSourceSynchronizationSource()
    {
        return _mediaSourceSynchronizationSource;
    }

    public void setMediaSourceSynchronizationSource(long value)
    {
        _mediaSourceSynchronizationSource = value;
    }

    @Override
    void writeBody(ByteOutputStream out)
    {
        NetworkBuffer.writeStream32(_packetSenderSynchronizationSource, out);
        NetworkBuffer.writeStream32(_mediaSourceSynchronizationSource, out);
    }

    @Override
    void readBody(byte[] body) throws Exception
    {
        // The body must hold both 4-byte SSRCs. Bytes past the first 8 are ignored.
        if (body.length < 8)
        {
            throw new Exception("RTCP picture loss indication is too short.");
        }
        _packetSenderSynchronizationSource = RTPPacket.readNumber(body, 0, 4);
        _mediaSourceSynchronizationSource = RTPPacket.readNumber(body, 4, 4);
    }
}
