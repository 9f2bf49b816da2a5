package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.icelink.RTPPacket;

/**
 * Packetizes encoded video frames into RTP packets, all of a frame on one timestamp, and puts
 * frames back together from them.
 */
public abstract class VideoPadep extends Padep
{
    /**
     * Starts at a random value (RFC 3550 §5.1).
     */
    private long _timestamp = LockedRandomizer.next() & 0xFFFFFFFFL;

    /**
     * The timestamp for the next frame; the one after comes the duration later, modulo 2^32.
     */
    public long getNextTimestamp(int durationTimestamp)
    {
        long timestamp = _timestamp;
        _timestamp = (_timestamp + durationTimestamp) & 0xFFFFFFFFL;
        return timestamp;
    }

    public abstract RTPPacket[] packetize(byte[] frame, int durationTimestamp);

    /**
     * The whole frame once its last packet has come; null before that.
     */
    public abstract byte[] depacketize(RTPPacket packet);
}
