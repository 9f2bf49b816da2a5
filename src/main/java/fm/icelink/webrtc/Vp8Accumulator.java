package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Gathers the packets of VP8 frames by timestamp until a frame's first packet, its marked last
 * packet and every sequence number between have come.
 */
class Vp8Accumulator
{
    private final HashMap<Long, ArrayList<RTPPacket>> _frames = new HashMap<Long, ArrayList<RTPPacket>>();
    private long _lastTimestamp = -1;

    /**
     * The whole frame the packet completes; null while one is incomplete.
     */
    public byte[] add(RTPPacket packet)
    {
        ArrayList<RTPPacket> packets = _frames.computeIfAbsent(packet.getTimestamp(), t -> new ArrayList<RTPPacket>());
        packets.add(packet);
        packets.sort((a, b) -> RTPPacket.getSequenceNumberDelta(a.getSequenceNumber(), b.getSequenceNumber()));
        RTPPacket first = packets.get(0), last = packets.get(packets.size() - 1);
        Vp8Packet start = Vp8Packet.parseBytes(first.getPayload());
        if (start == null || !start.getStartOfPartition() || !last.getMarker() || RTPPacket.getSequenceNumberDelta(last.getSequenceNumber(), first.getSequenceNumber()) != packets.size() - 1)
        {
            return null;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (RTPPacket p : packets)
        {
            Vp8Packet vp8 = Vp8Packet.parseBytes(p.getPayload());
            if (vp8 == null)
            {
                return null;
            }
            frame.write(vp8.getPayload(), 0, vp8.getPayload().length);
        }
        _frames.remove(packet.getTimestamp());
        _lastTimestamp = packet.getTimestamp();
        return frame.toByteArray();
    }

    /**
     * Drops the incomplete frames older than the last one completed; the count of their packets.
     */
    public int clearAged()
    {
        int discarded = 0;
        for (Iterator<Long> timestamps = _frames.keySet().iterator(); timestamps.hasNext(); )
        {
            long timestamp = timestamps.next();
            if ((int)(timestamp - _lastTimestamp) < 0)
            {
                discarded += _frames.get(timestamp).size();
                timestamps.remove();
            }
        }
        return discarded;
    }
}
