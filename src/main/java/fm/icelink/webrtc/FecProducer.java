package fm.icelink.webrtc;

import fm.BitAssistant;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Wraps media packets in RED (RFC 2198) and makes ULPFEC packets (RFC 5109, level 0, 16-bit
 * masks) for each group of them: a group ends with the last packet of its last frame, or at 16
 * packets. The first partition count of VP8 is not used: every packet is protected alike.
 */
class FecProducer
{
    private final FecContext _context;
    private FecProtectionParameters _parameters = new FecProtectionParameters();
    private final ArrayList<byte[]> _media = new ArrayList<byte[]>();
    private final LinkedList<byte[]> _fec = new LinkedList<byte[]>();
    private int _frames;
    private byte[] _lastMedia;

    public FecProducer(FecContext context)
    {
        _context = context;
    }

    public void setFecParameters(FecProtectionParameters parameters, int numberFirstPartition)
    {
        _parameters = parameters;
    }

    /**
     * The media packet's header with the RED payload type, then a final block header with the
     * media payload type, then the payload.
     */
    public FecRedPacket buildRedPacket(byte[] rtp, int payloadLength, int headerLength, int redPayloadType)
    {
        byte[] red = new byte[headerLength + 1 + payloadLength];
        BitAssistant.copy(rtp, 0, red, 0, headerLength);
        red[1] = (byte)((rtp[1] & 0x80) | redPayloadType);
        red[headerLength] = (byte)(rtp[1] & 0x7F);
        BitAssistant.copy(rtp, headerLength, red, headerLength + 1, payloadLength);
        return new FecRedPacket(red);
    }

    /**
     * Adds a media packet to the group, and makes its FEC packets when the group ends.
     */
    public boolean addRtpPacketAndGenerateFec(byte[] rtp, int payloadLength, int headerLength)
    {
        if (headerLength != 12 || rtp.length < headerLength + payloadLength)
        {
            return false;
        }
        _media.add(BitAssistant.subArray(rtp, 0, headerLength + payloadLength));
        _lastMedia = rtp;
        _frames += (rtp[1] & 0x80) != 0 ? 1 : 0;
        if (_frames >= _parameters.getMaxFecFrames() || _media.size() == FecContext._maxMediaPackets)
        {
            int fecCount = Math.min(_media.size(), Math.max(1, (_media.size() * _parameters.getProtectionFactor() + 255) / 256));
            for (int mask : _context.getMasks(_media.size(), fecCount, _parameters.getFecMaskType()))
            {
                _fec.add(ulpFec(mask));
            }
            _media.clear();
            _frames = 0;
        }
        return true;
    }

    /**
     * The FEC header and level 0 header and payload: the XOR of the masked packets' first two
     * bytes, timestamps, lengths and payloads (RFC 5109 §7.3).
     */
    private byte[] ulpFec(int mask)
    {
        int length = 0;
        for (int j = 0; j < _media.size(); j++)
        {
            length = (mask & (0x8000 >> j)) != 0 ? Math.max(length, _media.get(j).length - 12) : length;
        }
        byte[] fec = new byte[14 + length];
        fec[2] = _media.get(0)[2];
        fec[3] = _media.get(0)[3];
        fec[10] = (byte)(length >> 8);
        fec[11] = (byte)length;
        fec[12] = (byte)(mask >> 8);
        fec[13] = (byte)mask;
        for (int j = 0; j < _media.size(); j++)
        {
            if ((mask & (0x8000 >> j)) != 0)
            {
                xor(_media.get(j), fec);
            }
        }
        fec[0] &= 0x3F;
        return fec;
    }

    /**
     * XORs a media packet into an FEC payload: byte 0 and 1, timestamp, length, then the payload.
     */
    static void xor(byte[] media, byte[] fec)
    {
        fec[0] ^= media[0];
        fec[1] ^= media[1];
        for (int i = 0; i < 4; i++)
        {
            fec[4 + i] ^= media[4 + i];
        }
        fec[8] ^= (byte)((media.length - 12) >> 8);
        fec[9] ^= (byte)(media.length - 12);
        for (int i = 12; i < media.length && i + 2 < fec.length; i++)
        {
            fec[i + 2] ^= media[i];
        }
    }

    public boolean getFecAvailable()
    {
        return !_fec.isEmpty();
    }

    /**
     * The next FEC packet in a RED packet: on the last media packet's timestamp and source, with
     * the sequence number given.
     */
    public FecRedPacket getFecPacket(int redPayloadType, int fecPayloadType, int sequenceNumber, int headerLength)
    {
        byte[] fec = _fec.removeFirst();
        byte[] red = new byte[headerLength + 1 + fec.length];
        BitAssistant.copy(_lastMedia, 0, red, 0, headerLength);
        red[0] = (byte)0x80;
        red[1] = (byte)redPayloadType;
        red[2] = (byte)(sequenceNumber >> 8);
        red[3] = (byte)sequenceNumber;
        red[headerLength] = (byte)fecPayloadType;
        BitAssistant.copy(fec, 0, red, headerLength + 1, fec.length);
        return new FecRedPacket(red);
    }
}
