/*
 * Builds and parses RTP packets. getBytes writes the version, padding, extension and CSRC-count
 * bits, then marker and payload type, sequence number, timestamp, SSRC, each CSRC, the raw
 * extension block and the payload. parseBytes does the reverse and returns null rather than
 * throwing on malformed input. It also strips padding, so a parsed packet never carries it.
 * readNumber is the big-endian reader that the RTCP and SCTP classes use as well.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.Arrays;

/**
 * An RTP packet (RFC 3550): a 12-byte header, CSRCs and an optional header extension, then the
 * payload.
 */
public class RTPPacket
{
    private boolean _padding;
    private boolean _marker;
    private byte _payloadType;
    /**
     * A negative value means unset. parseBytes always sets a value from 0 to 65535.
     */
    private int _sequenceNumber = -1;
    private long _timestamp;
    private long _synchronizationSource;
    private long[] _contributingSources = new long[0];
    private byte[] _extension;
    private byte[] _payload;

    public RTPPacket()
    {
        this(new byte[0]);
    }

    public RTPPacket(byte[] payload)
    {
        _payload = payload;
    }

    /**
     * Gets the length of the fixed header, without CSRCs or extension.
     */
    public static int getHeaderLength()
    {
        return 12;
    }

    /**
     * How far newSequenceNumber is past lastSequenceNumber, with 16-bit wraparound: negative when
     * it is behind.
     */
    public static int getSequenceNumberDelta(int newSequenceNumber, int lastSequenceNumber)
    {
        // Casting the difference to short wraps it into -32768 to 32767. New 2 after last 65534
        // gives 4, and new 65534 after last 2 gives -4.
        return (short)(newSequenceNumber - lastSequenceNumber);
    }

    public boolean getMarker()
    {
        return _marker;
    }

    public void setMarker(boolean value)
    {
        _marker = value;
    }

    public byte getPayloadType()
    {
        return _payloadType;
    }

    public void setPayloadType(byte value)
    {
        _payloadType = value;
    }

    /**
     * Gets the sequence number; negative when unset.
     */
    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public void setSequenceNumber(int value)
    {
        _sequenceNumber = value;
    }

    public long getTimestamp()
    {
        return _timestamp;
    }

    public void setTimestamp(long value)
    {
        _timestamp = value;
    }

    /**
     * Gets the SSRC; 0 when unset.
     */
    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    public long[] getContributingSources()
    {
        return _contributingSources;
    }

    public void setContributingSources(long[] value)
    {
        _contributingSources = value;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    public void setPayload(byte[] value)
    {
        _payload = value;
    }

    public byte[] getBytes()
    {
        ByteOutputStream out = new ByteOutputStream();
        // 0x80 sets version 2, 0x20 marks padding, 0x10 marks an extension, and the low bits carry
        // the CSRC count.
        out.write(0x80 | (_padding ? 0x20 : 0) | (_extension != null ? 0x10 : 0) | _contributingSources.length);
        out.write((_marker ? 0x80 : 0) | (_payloadType & 0x7F));
        // An unset sequence number of -1 is written as 0.
        NetworkBuffer.writeStream16(Math.max(0, _sequenceNumber), out);
        NetworkBuffer.writeStream32(_timestamp, out);
        NetworkBuffer.writeStream32(_synchronizationSource, out);
        for (long csrc : _contributingSources)
        {
            NetworkBuffer.writeStream32(csrc, out);
        }
        if (_extension != null)
        {
            // The stored extension already includes its own 4-byte header, so it is copied as is.
            out.writeBuffer(_extension, 0, _extension.length);
        }
        out.writeBuffer(_payload, 0, _payload.length);
        return out.toArray();
    }

    public static RTPPacket parseBytes(byte[] data)
    {
        return parseBytes(data, data.length);
    }

    /**
     * Null when the first length bytes are not an RTP packet. Padding is taken off the payload.
     */
    public static RTPPacket parseBytes(byte[] data, int length)
    {
        // Rejects null data, lengths under the 12-byte header or beyond the array, and any version
        // other than 2 (top two bits 10).
        if (data == null || length < 12 || length > data.length || (data[0] & 0xC0) != 0x80)
        {
            return null;
        }
        RTPPacket packet = new RTPPacket();
        packet._padding = (data[0] & 0x20) != 0;
        packet._marker = (data[1] & 0x80) != 0;
        packet._payloadType = (byte)(data[1] & 0x7F);
        // readNumber yields unsigned values, so the sequence number spans 0 to 65535 and the
        // timestamp and SSRC span 0 to 4294967295 in a long.
        packet._sequenceNumber = (int)readNumber(data, 2, 2);
        packet._timestamp = readNumber(data, 4, 4);
        packet._synchronizationSource = readNumber(data, 8, 4);
        int offset = 12;
        // The low 4 bits allow 0 to 15 CSRCs. Each one must fit within length, or the packet is
        // rejected.
        packet._contributingSources = new long[data[0] & 0x0F];
        for (int i = 0; i < packet._contributingSources.length; i++, offset += 4)
        {
            if (offset + 4 > length)
            {
                return null;
            }
            packet._contributingSources[i] = readNumber(data, offset, 4);
        }
        if ((data[0] & 0x10) != 0)
        {
            if (offset + 4 > length)
            {
                return null;
            }
            // The extension's length word counts 32-bit words after its 4-byte header. A length of
            // 2 gives 4 + 8 = 12 bytes, which are kept whole, header included.
            int extensionLength = 4 + 4 * (int)readNumber(data, offset + 2, 2);
            if (offset + extensionLength > length)
            {
                return null;
            }
            packet._extension = Arrays.copyOfRange(data, offset, offset + extensionLength);
            offset += extensionLength;
        }
        int end = length;
        if (packet._padding)
        {
            // The last byte counts the padding bytes to drop, itself included. With length 100 and
            // a last byte of 4, the payload ends at 96.
            end -= data[length - 1] & 0xFF;
            // Cleared because the padding is gone from the payload. Otherwise getBytes would set
            // the flag without writing any padding.
            packet._padding = false;
        }
        // A padding count larger than what follows the header leaves end below offset, so the
        // packet is rejected.
        if (end < offset)
        {
            return null;
        }
        packet._payload = Arrays.copyOfRange(data, offset, end);
        return packet;
    }

    /**
     * Reads the given bytes big-endian into a long without a bounds check. Reading 8 bytes can
     * yield a negative long.
     */
    static long readNumber(byte[] data, int offset, int bytes)
    {
        long value = 0;
        for (int i = 0; i < bytes; i++)
        {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
