/*
 * Base for RTCP packets. Subclasses give the type and count and may override writeBody and
 * readBody; by default the raw body is kept. getBytes wraps the body, padded to a multiple of four
 * bytes, in a four-byte header. The static getBytes concatenates packets into a compound packet.
 * parseBytes walks a compound packet, picks a subclass through create by type and count, and hands
 * each body, without its padding, to readBody.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An RTCP packet (RFC 3550, 4585): a header with the count or format, the packet type and the
 * length, then a body. Types that are only told apart keep their body as it is.
 */
public abstract class RTCPPacket
{
    private final int _packetType;
    /**
     * Package-visible because parseBytes overwrites it with the header's value before readBody,
     * and subclasses such as the BYE packet size their bodies from it.
     */
    int _count;
    byte[] _body = new byte[0];

    protected RTCPPacket(int packetType, int count)
    {
        _packetType = packetType;
        _count = count;
    }

    void writeBody(ByteOutputStream out)
    {
        out.writeBuffer(_body, 0, _body.length);
    }

    void readBody(byte[] body) throws Exception
    {
        _body = body;
    }

    public byte[] getBytes()
    {
        ByteOutputStream body = new ByteOutputStream();
        writeBody(body);
        // Pads with zeros to whole 32-bit words without setting the padding bit, so readers see
        // the zeros as part of the body. For example, a 5-byte body becomes 8 bytes with a length
        // field of 2.
        while (body.size() % 4 != 0)
        {
            body.write(0);
        }
        ByteOutputStream out = new ByteOutputStream();
        // 0x80 is version 2 with the padding bit clear. The count keeps only 5 bits, so a count of
        // 33 is written as 1.
        out.write(0x80 | (_count & 0x1F));
        out.write(_packetType);
        // The body length in 32-bit words, which is the packet's length in words minus one for the
        // header.
        NetworkBuffer.writeStream16(body.size() / 4, out);
        out.writeBuffer(body.toArray(), 0, body.size());
        return out.toArray();
    }

    /**
     * Writes a compound packet.
     */
    public static byte[] getBytes(RTCPPacket[] packets)
    {
        ByteOutputStream out = new ByteOutputStream();
        for (RTCPPacket packet : packets)
        {
            byte[] bytes = packet.getBytes();
            out.writeBuffer(bytes, 0, bytes.length);
        }
        return out.toArray();
    }

    /**
     * Reads a compound packet; null when it is not well formed. Unknown types are passed over.
     */
    public static RTCPPacket[] parseBytes(byte[] data, int offset, int length)
    {
        ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
        int end = offset + length;
        try
        {
            while (offset < end)
            {
                // A full four-byte header with version 2 in the top two bits is required;
                // otherwise the whole compound packet is rejected.
                if (offset + 4 > end || (data[offset] & 0xC0) != 0x80)
                {
                    return null;
                }
                int count = data[offset] & 0x1F;
                int type = data[offset + 1] & 0xFF;
                // For example, a length field of 3 means 12 body bytes, so this packet takes 16
                // bytes in all.
                int bodyLength = 4 * (int)RTPPacket.readNumber(data, offset + 2, 2);
                if (offset + 4 + bodyLength > end)
                {
                    return null;
                }
                int bodyEnd = offset + 4 + bodyLength;
                if ((data[offset] & 0x20) != 0 && bodyLength > 0)
                {
                    // With the padding bit set, the last byte says how many padding bytes to drop:
                    // a 12-byte body ending in 2 passes 10 bytes to readBody. A padding count
                    // larger than the body makes copyOfRange throw, which rejects the whole
                    // compound packet.
                    bodyEnd -= data[bodyEnd - 1] & 0xFF;
                }
                // Types and formats that create does not know return null and are skipped, but the
                // offset still advances past them.
                RTCPPacket packet = create(type, count);
                if (packet != null)
                {
                    // The header's count replaces whatever the subclass constructor set.
                    packet._count = count;
                    packet.readBody(Arrays.copyOfRange(data, offset + 4, bodyEnd));
                    packets.add(packet);
                }
                offset += 4 + bodyLength;
            }
        }
        catch (Exception ex)
        {
            // An exception from any subclass's readBody rejects the whole compound packet, not
            // just that packet.
            return null;
        }
        return packets.toArray(new RTCPPacket[0]);
    }

    private static RTCPPacket create(int type, int count)
    {
        switch (type)
        {
            case 200: return new RTCPSrPacket(0, new java.util.Date(0), 0, 0, 0);
            case 201: return new RTCPRrPacket(0);
            case 202: return new RTCPSdesPacket(count);
            case 203: return new RTCPByePacket(new long[count]);
            case 204: return new RTCPAppPacket(count);
            // For type 205 only format 1 is known. For type 206, formats 1, 2, 3 and 15 are known,
            // and any other format leaves the inner switch and returns null.
            case 205: return count == 1 ? new RTCPGenericNackPacket() : null;
            case 206:
                switch (count)
                {
                    case 1: return new RTCPPliPacket();
                    case 2: return new RTCPSliPacket();
                    case 3: return new RTCPRpsiPacket();
                    case 15: return new RTCPAfbPacket();
                }
        }
        return null;
    }
}
