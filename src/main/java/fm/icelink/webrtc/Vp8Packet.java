package fm.icelink.webrtc;

import fm.BitAssistant;

/**
 * A VP8 RTP payload (RFC 7741 §4.2): the payload descriptor (start of partition, partition id
 * and a 15-bit picture id) and a piece of the frame.
 */
class Vp8Packet
{
    /**
     * The most frame bytes one packet carries.
     */
    static final int _maxPayloadLength = 1100;
    private static int _nextPictureId = fm.LockedRandomizer.next(0x8000);
    private final boolean _startOfPartition;
    private final int _partitionId;
    private final int _pictureId;
    private final byte[] _payload;

    Vp8Packet(boolean startOfPartition, int partitionId, int pictureId, byte[] payload)
    {
        _startOfPartition = startOfPartition;
        _partitionId = partitionId;
        _pictureId = pictureId;
        _payload = payload;
    }

    public boolean getStartOfPartition()
    {
        return _startOfPartition;
    }

    public byte[] getPayload()
    {
        return _payload;
    }

    /**
     * The frame in pieces, one picture id, the first piece starting partition 0.
     */
    public static synchronized Vp8Packet[] packetize(byte[] frame)
    {
        int pictureId = _nextPictureId;
        _nextPictureId = (_nextPictureId + 1) & 0x7FFF;
        Vp8Packet[] packets = new Vp8Packet[Math.max(1, (frame.length + _maxPayloadLength - 1) / _maxPayloadLength)];
        for (int i = 0; i < packets.length; i++)
        {
            int offset = i * _maxPayloadLength;
            packets[i] = new Vp8Packet(i == 0, 0, pictureId, BitAssistant.subArray(frame, offset, Math.min(_maxPayloadLength, frame.length - offset)));
        }
        return packets;
    }

    /**
     * X and S bits, the partition id, then I and the picture id in two bytes (M set).
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[4 + _payload.length];
        bytes[0] = (byte)(0x80 | (_startOfPartition ? 0x10 : 0) | (_partitionId & 0x07));
        bytes[1] = (byte)0x80;
        bytes[2] = (byte)(0x80 | (_pictureId >> 8));
        bytes[3] = (byte)_pictureId;
        BitAssistant.copy(_payload, 0, bytes, 4, _payload.length);
        return bytes;
    }

    /**
     * Reads the descriptor with any of its optional fields; null when it runs past the data.
     */
    public static Vp8Packet parseBytes(byte[] data)
    {
        if (data.length < 1)
        {
            return null;
        }
        int offset = 1;
        int pictureId = -1;
        if ((data[0] & 0x80) != 0 && data.length > 1)
        {
            int extension = data[1] & 0xFF;
            offset = 2;
            if ((extension & 0x80) != 0 && data.length > offset)
            {
                boolean longId = (data[offset] & 0x80) != 0;
                pictureId = longId && data.length > offset + 1 ? ((data[offset] & 0x7F) << 8) | (data[offset + 1] & 0xFF) : data[offset] & 0x7F;
                offset += longId ? 2 : 1;
            }
            offset += ((extension & 0x40) != 0 ? 1 : 0) + ((extension & 0x30) != 0 ? 1 : 0);
        }
        if (offset > data.length)
        {
            return null;
        }
        return new Vp8Packet((data[0] & 0x10) != 0, data[0] & 0x07, pictureId, BitAssistant.subArray(data, offset, data.length - offset));
    }
}
