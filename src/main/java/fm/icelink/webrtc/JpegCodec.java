/*
 * Encodes each frame as a standalone JPEG by way of ImageUtility and ImageIO; packetize splits it
 * into offset-prefixed pieces and depacketize joins them again. depacketize keeps the pieces of
 * the current timestamp in _pieces across calls, so it expects the packets of one stream in order.
 * Errors while coding are logged and yield null instead of being thrown.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Log;
import fm.icelink.RTPPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * JPEG frames through javax.imageio. Each frame goes whole, in pieces of at most 1100 bytes, each
 * after the 4-byte offset of its piece, all on the frame's 90 kHz timestamp and the last one
 * marked. Every frame stands alone, so a lost piece loses only its frame.
 */
public class JpegCodec extends VideoCodec
{
    private static final int _maxPieceLength = 1100;
    private final long _start = System.nanoTime();
    private final ArrayList<RTPPacket> _pieces = new ArrayList<RTPPacket>();

    @Override
    protected byte[] encodeInternal(VideoBuffer frame)
    {
        try
        {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            java.awt.image.BufferedImage image = ImageUtility.bufferToBufferedImage(frame, false);
            // ImageIO.write returns false when no JPEG writer accepts the image, which also gives
            // null.
            return image != null && ImageIO.write(image, "jpg", jpeg) ? jpeg.toByteArray() : null;
        }
        catch (Exception ex)
        {
            Log.error("Could not encode a JPEG frame.", ex);
            return null;
        }
    }

    @Override
    protected VideoBuffer decodeInternal(byte[] encodedFrame)
    {
        try
        {
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(encodedFrame));
            // ImageIO.read returns null for bytes that no registered reader recognizes.
            return image == null ? null : ImageUtility.bufferedImageToBuffer(image);
        }
        catch (Exception ex)
        {
            Log.error("Could not decode a JPEG frame.", ex);
            return null;
        }
    }

    @Override
    public RTPPacket[] packetize(byte[] encodedFrame)
    {
        // Nanoseconds since construction times 90000/1e9, which is 9/100000: one second gives
        // 90000 ticks; the mask wraps the value to 32 bits like an RTP timestamp.
        long timestamp = ((System.nanoTime() - _start) * 9 / 100000) & 0xFFFFFFFFL;
        // Ceiling division: a 2500-byte frame gives 3 pieces at offsets 0, 1100 and 2200, the last
        // 300 bytes long; an empty frame gives no packets.
        RTPPacket[] packets = new RTPPacket[(encodedFrame.length + _maxPieceLength - 1) / _maxPieceLength];
        for (int i = 0; i < packets.length; i++)
        {
            int offset = i * _maxPieceLength, length = Math.min(_maxPieceLength, encodedFrame.length - offset);
            byte[] payload = new byte[4 + length];
            payload[0] = (byte)(offset >> 24);
            payload[1] = (byte)(offset >> 16);
            payload[2] = (byte)(offset >> 8);
            payload[3] = (byte)offset;
            BitAssistant.copy(encodedFrame, offset, payload, 4, length);
            packets[i] = new RTPPacket(payload);
            packets[i].setTimestamp(timestamp);
            packets[i].setMarker(i == packets.length - 1);
        }
        return packets;
    }

    /**
     * The frame when the marked piece comes after every piece before it on the same timestamp.
     */
    @Override
    public byte[] depacketize(RTPPacket packet)
    {
        // A new timestamp means the previous frame never got its marked piece, so its pieces are
        // dropped.
        if (!_pieces.isEmpty() && _pieces.get(0).getTimestamp() != packet.getTimestamp())
        {
            _pieces.clear();
        }
        _pieces.add(packet);
        if (!packet.getMarker())
        {
            return null;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (RTPPacket piece : _pieces)
        {
            byte[] payload = piece.getPayload();
            // Each offset must equal the bytes joined so far, so a missing, repeated or reordered
            // piece discards the whole frame.
            if (payload.length < 4 || ((payload[0] & 0xFF) << 24 | (payload[1] & 0xFF) << 16 | (payload[2] & 0xFF) << 8 | (payload[3] & 0xFF)) != frame.size())
            {
                _pieces.clear();
                return null;
            }
            frame.write(payload, 4, payload.length - 4);
        }
        _pieces.clear();
        return frame.toByteArray();
    }
}
