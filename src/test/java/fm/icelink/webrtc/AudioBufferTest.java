/*
 * Unit tests for AudioBuffer: its static conversions of 16-bit PCM between shorts, floats and
 * little-endian bytes, its stereo and mono conversions and muting on a segment of a shared array,
 * and its cache of encoded data for each codec key. Every expected value is small enough to work
 * out by hand.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import org.junit.Test;

public class AudioBufferTest
{
    @Test
    public void convertsPcmBetweenShortsFloatsAndBytes()
    {
        short[] shorts = { 0, 1000, -1000, Short.MAX_VALUE, Short.MIN_VALUE };
        byte[] binary = AudioBuffer.binaryFromShorts(shorts);
        // 16-bit little-endian: 1000 is 0x03E8, -1000 is 0xFC18.
        assertArrayEquals(new byte[] { 0, 0, (byte)0xE8, 0x03, 0x18, (byte)0xFC, (byte)0xFF, 0x7F, 0, (byte)0x80 }, binary);
        assertArrayEquals(shorts, AudioBuffer.shortsFromBinary(binary));
        // The index 2 and length 4 count bytes, so they pick out the second and third samples,
        // 1000 and -1000.
        assertArrayEquals(new short[] { 1000, -1000 }, AudioBuffer.shortsFromBinary(binary, 2, 4));

        float[] floats = AudioBuffer.floatsFromShorts(shorts);
        // A float is its short divided by 32768, so MIN_VALUE becomes exactly -1 while MAX_VALUE
        // falls just short of 1; the delta of 0 demands exact values.
        assertArrayEquals(new float[] { 0f, 1000 / 32768f, -1000 / 32768f, 32767 / 32768f, -1f }, floats, 0f);
        assertArrayEquals(shorts, AudioBuffer.shortsFromFloats(floats));
        // Out of range floats clamp; the cast truncates toward zero.
        assertArrayEquals(new short[] { 32767, -32768, 16384, -1 }, AudioBuffer.shortsFromFloats(new float[] { 2f, -2f, 0.5f, -0.00005f }));

        // Here the offset and count are in samples: floats 1 and 2, four bytes each, make 8 bytes,
        // with the low byte of the IEEE bits first and the high byte at index 3.
        byte[] floatBinary = AudioBuffer.binaryFromFloats(floats, 1, 2);
        assertEquals(8, floatBinary.length);
        int bits = Float.floatToIntBits(floats[1]);
        assertEquals((byte)bits, floatBinary[0]);
        assertEquals((byte)(bits >>> 24), floatBinary[3]);
        assertArrayEquals(new float[] { floats[1], floats[2] }, AudioBuffer.floatsFromBinary(floatBinary), 0f);
    }

    @Test
    public void changesChannelsAndMutesWithinItsSegment()
    {
        // The samples of 7 at both ends lie outside the segment from byte 2 of length 8, so they
        // show whether a conversion strays past it.
        byte[] data = AudioBuffer.binaryFromShorts(new short[] { 7, 1000, 3000, 32767, 32767, 7 });
        AudioBuffer stereo = new AudioBuffer(data, 2, 8);
        // The stereo pairs (1000, 3000) and (32767, 32767) average to 2000 and 32767; the mono
        // result keeps index 2 and halves the length to 4 bytes.
        assertTrue(stereo.convertStereoToMono());
        assertEquals(2, stereo.getIndex());
        assertEquals(4, stereo.getLength());
        assertArrayEquals(new short[] { 2000, 32767 }, AudioBuffer.shortsFromBinary(stereo.getData(), 2, 4));

        // Going back to stereo writes each sample twice from index 0, 8 bytes in all.
        assertTrue(stereo.convertMonoToStereo());
        assertEquals(0, stereo.getIndex());
        assertArrayEquals(new short[] { 2000, 2000, 32767, 32767 }, AudioBuffer.shortsFromBinary(stereo.getData()));

        // Six bytes are three samples, not a whole number of stereo pairs, so the conversion
        // refuses.
        assertFalse(new AudioBuffer(new byte[6]).convertStereoToMono());
        AudioBuffer odd = new AudioBuffer(new byte[3]);
        // Three bytes are not whole 16-bit samples; the conversion refuses and the length stays 3.
        assertFalse(odd.convertMonoToStereo());
        assertEquals(3, odd.getLength());

        // clone(2, 4) covers bytes 2 to 5 of data, the samples 1000 and 3000. The zeros land in
        // data itself, so the clone writes to the same array, and the conversions above left data
        // as it was.
        AudioBuffer shared = new AudioBuffer(data, 2, 8).clone(2, 4);
        shared.mute();
        assertArrayEquals(new short[] { 7, 0, 0, 32767, 32767, 7 }, AudioBuffer.shortsFromBinary(data));
    }

    @Test
    public void encodesOncePerCodecKey()
    {
        // A one-element array lets the anonymous codec count its calls, since it may capture only
        // final locals.
        final int[] calls = { 0 };
        AudioCodec codec = new AudioCodec()
        {
            public String getKey()
            {
                return "pcm/8000";
            }

            protected byte[][] encodeInternal(AudioBuffer buffer)
            {
                calls[0]++;
                return new byte[][] { buffer.getData() };
            }

            protected AudioBuffer decodeInternal(byte[] encodedFrame)
            {
                return null;
            }

            public fm.icelink.RTPPacket[] packetize(byte[] encodedFrame)
            {
                return null;
            }

            public byte[] depacketize(fm.icelink.RTPPacket packet)
            {
                return null;
            }
        };
        AudioBuffer buffer = new AudioBuffer(new byte[] { 1, 2 });
        assertNull(buffer.getEncodedData("pcm/8000"));
        byte[][] encoded = buffer.encode(codec);
        // The second encode hands back the same array object and calls encodeInternal no more, the
        // result being kept under the codec's key.
        assertSame(encoded, buffer.encode(codec));
        assertSame(encoded, buffer.getEncodedData("pcm/8000"));
        assertEquals(1, calls[0]);
        // A clone starts with no cached encoding.
        assertNull(buffer.clone().getEncodedData("pcm/8000"));
    }
}
