package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.SingleAction;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Unwraps RED packets (RFC 2198) and recovers lost media packets from ULPFEC (RFC 5109): an FEC
 * packet restores the one packet of its group that is missing. Media packets are handed on in
 * sequence order; a gap waits until FEC has come for it, or cannot fill it.
 */
class FecReceiver
{
    private final SingleAction<FecRawPacket> _callback;
    /**
     * Packets by sequence number, relative to the first, so they sort across wraps; the last 64
     * handed on are kept for recovery.
     */
    private final TreeMap<Integer, byte[]> _media = new TreeMap<Integer, byte[]>();
    private final TreeMap<Integer, Boolean> _fecSequenceNumbers = new TreeMap<Integer, Boolean>();
    private final ArrayList<byte[]> _fec = new ArrayList<byte[]>();
    private int _first = -1;
    private int _next;

    public FecReceiver(SingleAction<FecRawPacket> callback)
    {
        _callback = callback;
    }

    private int unwrap(int sequenceNumber)
    {
        if (_first < 0)
        {
            _first = sequenceNumber;
        }
        return _next + (short)(sequenceNumber - ((_first + _next) & 0xFFFF));
    }

    /**
     * Takes the RED packet's primary (last) block: media is kept for delivery, FEC for recovery.
     */
    public boolean addReceivedRedPacket(int headerLength, int sequenceNumber, byte[] bytes, int length, int fecPayloadType)
    {
        int offset = headerLength, skip = 0;
        while (offset < length && (bytes[offset] & 0x80) != 0)
        {
            skip += offset + 3 < length ? ((bytes[offset + 2] & 0x03) << 8) | (bytes[offset + 3] & 0xFF) : length;
            offset += 4;
        }
        offset += 1 + skip;
        if (offset > length)
        {
            return false;
        }
        int blockPayloadType = bytes[offset - 1 - skip] & 0x7F;
        byte[] block = BitAssistant.subArray(bytes, offset, length - offset);
        int index = unwrap(sequenceNumber);
        if (blockPayloadType == fecPayloadType)
        {
            _fec.add(block);
            _fecSequenceNumbers.put(index, true);
        }
        else if (index >= _next)
        {
            byte[] media = new byte[headerLength + block.length];
            BitAssistant.copy(bytes, 0, media, 0, headerLength);
            media[1] = (byte)((bytes[1] & 0x80) | blockPayloadType);
            BitAssistant.copy(block, 0, media, headerLength, block.length);
            _media.put(index, media);
        }
        return true;
    }

    /**
     * Recovers what the FEC packets can, then hands on the packets that are in order.
     */
    public boolean processReceivedFec()
    {
        for (int i = 0; i < _fec.size(); i++)
        {
            byte[] fec = _fec.get(i);
            if (fec.length < 14)
            {
                _fec.remove(i--);
                continue;
            }
            int base = unwrap(((fec[2] & 0xFF) << 8) | (fec[3] & 0xFF)), mask = ((fec[12] & 0xFF) << 8) | (fec[13] & 0xFF);
            int missing = Integer.MIN_VALUE, count = 0;
            for (int j = 0; j < 16; j++)
            {
                if ((mask & (0x8000 >> j)) != 0)
                {
                    if (!_media.containsKey(base + j) && base + j >= _next)
                    {
                        missing = base + j;
                        count++;
                    }
                }
            }
            if (count <= 1)
            {
                _fec.remove(i--);
            }
            if (count == 1)
            {
                _media.put(missing, recover(fec, base, mask, missing));
            }
        }
        while (_media.ceilingKey(_next) != null)
        {
            // A group's FEC packets follow its media directly, so once media newer than an FEC
            // packet after the gap has come, no FEC packet can fill the gap.
            boolean gap = !_media.containsKey(_next) && !_fecSequenceNumbers.containsKey(_next);
            Integer fec = _fecSequenceNumbers.higherKey(_next);
            if (gap && (fec == null || fec > _media.lastKey()) && _media.tailMap(_next).size() < 48)
            {
                break;
            }
            byte[] media = _media.get(_next);
            _next = gap ? _media.ceilingKey(_next) : _next + 1;
            if (media != null)
            {
                _callback.invoke(new FecRawPacket(media));
            }
        }
        _fecSequenceNumbers.headMap(_next).clear();
        _media.headMap(_next - 64).clear();
        return true;
    }

    /**
     * The packet XOR of the FEC packet and the others it protects, with the sequence number.
     */
    private byte[] recover(byte[] fec, int base, int mask, int missing)
    {
        byte[] sum = fec.clone();
        byte[] source = null;
        for (int j = 0; j < 16; j++)
        {
            if ((mask & (0x8000 >> j)) != 0 && base + j != missing)
            {
                FecProducer.xor(source = _media.get(base + j), sum);
            }
        }
        int length = ((sum[8] & 0xFF) << 8) | (sum[9] & 0xFF);
        byte[] media = new byte[12 + length];
        media[0] = (byte)(0x80 | (sum[0] & 0x3F));
        media[1] = sum[1];
        int sequenceNumber = (_first + missing) & 0xFFFF;
        media[2] = (byte)(sequenceNumber >> 8);
        media[3] = (byte)sequenceNumber;
        BitAssistant.copy(sum, 4, media, 4, 4);
        if (source != null)
        {
            BitAssistant.copy(source, 8, media, 8, 4);
        }
        BitAssistant.copy(sum, 14, media, 12, Math.min(length, sum.length - 14));
        return media;
    }
}
