package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Used to packetize raw audio data into RTP packets.
 */
public abstract class AudioPadep extends Padep
{
    /**
     * The running RTP timestamp, counted in clock-rate units.
     */
    private int _timestamp = 0;

    protected AudioPadep()
    {
    }

    /**
     * Packetize raw audio data into RTP packets.
     *
     * @param data The data.
     * @param index The index.
     * @param length The length.
     * @return The packets.
     */
    public abstract RTPPacket[] packetize(byte[] data, int index, int length);

    /**
     * Gets the timestamp of the next packet.
     * @param clockRate The clockrate.
     * @param length The length of the buffer in milliseconds.
     * @return The timestamp of the next packet.
    */
    public long getNextTimestamp(int clockRate, int length)
    {
        // Returns the timestamp before advancing it. For example, 20 ms at 8000 Hz advances it by
        // 160. Integer division truncates, so 10 ms at 44100 Hz advances it by 441.
        int oldTimestamp = _timestamp;
        _timestamp += (length * clockRate / 1000);

        return oldTimestamp;
    }
}
