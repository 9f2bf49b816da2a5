/*
 * Writes and reads an RTCP BYE packet, type 203. The header count is the number of sources. The
 * body is one 32-bit source per count, followed, when a reason is set, by a one-byte length and
 * the UTF-8 text. readBody relies on _count having been set from the header before it runs.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.Encoding;
import fm.NetworkBuffer;

import java.nio.charset.Charset;

/**
 * A goodbye from one or more sources, with an optional reason.
 */
public class RTCPByePacket extends RTCPPacket
{
    private long[] _synchronizationSources;
    private String _reasonForLeaving;

    public RTCPByePacket(long[] synchronizationSources)
    {
        // The count is the number of sources, but getBytes keeps only its low 5 bits, so at most
        // 31 sources fit the header.
        super(203, synchronizationSources.length);
        _synchronizationSources = synchronizationSources;
    }

    public long[] getSynchronizationSources()
    {
        return _synchronizationSources;
    }

    public String getReasonForLeaving()
    {
        return _reasonForLeaving;
    }

    public void setReasonForLeaving(String value)
    {
        _reasonForLeaving = value;
    }

    @Override
    void writeBody(ByteOutputStream out)
    {
        for (long ssrc : _synchronizationSources)
        {
            NetworkBuffer.writeStream32(ssrc, out);
        }
        if (_reasonForLeaving != null)
        {
            // readBody expects this as a length byte followed by the text; getBytes pads the
            // result to a multiple of four bytes.
            NetworkBuffer.writeStreamOpaque8(Encoding.getUTF8().getBytes(_reasonForLeaving), out);
        }
    }

    @Override
    void readBody(byte[] body) throws Exception
    {
        // Four bytes per source: a count of 2 needs at least 8 bytes, and any reason starts at
        // byte 8.
        int offset = 4 * _count;
        if (body.length < offset)
        {
            throw new Exception("RTCP goodbye is too short.");
        }
        _synchronizationSources = new long[_count];
        for (int i = 0; i < _count; i++)
        {
            _synchronizationSources[i] = RTPPacket.readNumber(body, 4 * i, 4);
        }
        // A reason is read only when its length byte and all of its text fit in the body.
        // Otherwise it stays null without an error, and zero padding after it is ignored.
        if (offset < body.length && offset + 1 + (body[offset] & 0xFF) <= body.length)
        {
            _reasonForLeaving = new String(body, offset + 1, body[offset] & 0xFF, Charset.forName("UTF-8"));
        }
    }
}
