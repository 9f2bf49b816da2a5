/*
 * Tests RTP payload handling: a VP8 frame split into packets and rebuilt by sequence number across
 * a wrap, audio timestamps that advance with the samples sent, and a JPEG frame encoded, carried
 * in packets that are serialized and parsed back, then decoded within a tolerance.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.icelink.RTPPacket;

import java.util.Random;

import org.junit.Test;

/**
 * VP8 and audio RTP payloads, and the JPEG codec.
 */
public class CodecTest
{
    @Test
    public void vp8FrameCrossesInPacketsAndLosesItselfToAGap()
    {
        byte[] frame = new byte[3000];
        new Random(1).nextBytes(frame);
        // Clears bit 0 of the first byte, which in the VP8 frame tag marks a key frame when it is
        // 0.
        frame[0] &= ~1;
        Vp8Padep sender = new Vp8Padep(), receiver = new Vp8Padep();
        // A 3000-byte frame makes three packets; the timestamp of the next frame is 3000 higher,
        // as the check below shows.
        RTPPacket[] packets = sender.packetize(frame, 3000);
        assertEquals(3, packets.length);
        for (int i = 0; i < packets.length; i++)
        {
            // Numbers 65534, 65535 and 0, since + binds before &. They arrive last, first, then
            // middle, and only the middle one completes the frame.
            packets[i].setSequenceNumber(65534 + i & 0xFFFF);
        }
        assertNull(receiver.depacketize(packets[2]));
        assertNull(receiver.depacketize(packets[0]));
        assertArrayEquals(frame, receiver.depacketize(packets[1]));

        RTPPacket[] next = sender.packetize(frame, 3000);
        // The RTP timestamp is 32 bits, so the expected value is masked to wrap the same way.
        assertEquals((packets[0].getTimestamp() + 3000) & 0xFFFFFFFFL, next[0].getTimestamp());
        for (int i = 0; i < next.length; i++)
        {
            next[i].setSequenceNumber(i + 1);
        }
        // The next frame is numbered 1 to 3 and packet 2 never comes, so even the last packet
        // yields no frame.
        assertNull(receiver.depacketize(next[0]));
        assertNull(receiver.depacketize(next[2]));
    }

    @Test
    public void audioPadepTimestampsAdvanceBySamples()
    {
        AudioPadep padep = new AudioPadep()
        {
            public RTPPacket[] packetize(byte[] data, int index, int length)
            {
                RTPPacket packet = new RTPPacket(java.util.Arrays.copyOfRange(data, index, index + length));
                // length / 16 is the milliseconds of 16-bit mono at 8 kHz: 320 bytes are 160
                // samples, or 20 ms. The asserts show each call returns the timestamp before
                // adding its own time, so the third call, with only 160 bytes, gets first + 320.
                packet.setTimestamp(getNextTimestamp(8000, length / 16));
                return new RTPPacket[] { packet };
            }
        };
        long first = padep.packetize(new byte[320], 0, 320)[0].getTimestamp();
        assertEquals(first + 160, padep.packetize(new byte[320], 0, 320)[0].getTimestamp());
        assertEquals(first + 320, padep.packetize(new byte[160], 0, 160)[0].getTimestamp());
    }

    @Test
    public void jpegFrameCrossesAndDecodesClose()
    {
        int width = 64, height = 48;
        byte[] rgb = new byte[width * height * 3];
        for (int p = 0; p < width * height; p++)
        {
            // Pixels left of column 32 get one colour and the rest another, so both halves can be
            // checked after lossy coding.
            boolean left = p % width < width / 2;
            rgb[p * 3] = (byte)(left ? 200 : 20);
            rgb[p * 3 + 1] = (byte)(left ? 40 : 180);
            rgb[p * 3 + 2] = (byte)90;
        }
        JpegCodec encoder = new JpegCodec(), decoder = new JpegCodec();
        byte[] jpeg = encoder.encodeInternal(new VideoBuffer(width, height, new VideoPlane(rgb, width * 3, 0, rgb.length)));
        byte[] received = null;
        for (RTPPacket packet : encoder.packetize(jpeg))
        {
            // Each packet is turned into bytes and parsed back as a receiver would; received keeps
            // only the last result, the one that completes the frame.
            received = decoder.depacketize(RTPPacket.parseBytes(packet.getBytes()));
        }
        VideoBuffer decoded = decoder.decodeInternal(received);
        assertEquals(width, decoded.getWidth());
        assertEquals(height, decoded.getHeight());
        byte[] pixels = decoded.getPlane().getData();
        // Checks pixel (3, 5) in the left half and (60, 40) in the right, away from the edge
        // between colours, each channel within 12 of the source.
        for (int p : new int[] { 5 * width + 3, 40 * width + 60 })
        {
            for (int c = 0; c < 3; c++)
            {
                assertEquals(rgb[p * 3 + c] & 0xFF, pixels[p * 3 + c] & 0xFF, 12);
            }
        }
    }
}
