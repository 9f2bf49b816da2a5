package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Dynamic;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Represents a segment of audio.
 */
public class AudioBuffer extends Dynamic
{
    /**
     * Converts a segment of floats to a segment of binary.
     * @param floats The floats.
     * @param floatsIndex The index into the floats.
     * @param floatsCount The number of floats.
     * @param binary The binary.
     * @param binaryIndex The index into the binary.
     */
    public static void binaryFromFloats(float[] floats, int floatsIndex, int floatsCount, byte[] binary, int binaryIndex)
    {
        // Each float takes 4 bytes, so binary needs floatsCount * 4 bytes starting at binaryIndex.
        int floatIndex;
        int binaryCursor = binaryIndex;

        for (floatIndex = floatsIndex; floatIndex < floatsIndex + floatsCount; floatIndex++)
        {
            SoundUtility.writePcmFloat(floats[floatIndex], binary, binaryCursor);
            binaryCursor += Float.SIZE / Byte.SIZE;
        }
    }

    /**
     * Converts a segment of floats to a binary.
     * @param floats The floats.
     * @param floatsIndex The index into the floats.
     * @param floatsCount The number of floats.
     * @return The binary as an array of bytes.
     */
    public static byte[] binaryFromFloats(float[] floats, int floatsIndex, int floatsCount)
    {
        // For example, 3 floats give a 12-byte array.
        byte[] b = new byte[floatsCount * (Float.SIZE / Byte.SIZE)];
        binaryFromFloats(floats, floatsIndex, floatsCount, b, 0);
        return b;
    }

    /**
     * Converts floats to a binary.
     * @param floats The floats.
     * @return The binary as an array of bytes.
     */
    public static byte[] binaryFromFloats(float[] floats)
    {
        return binaryFromFloats(floats, 0, ArrayExtensions.getLength(floats));
    }

    /**
     * Converts a segment of shorts to a segment of binary.
     * @param shorts The shorts.
     * @param shortsIndex The index into the shorts.
     * @param shortsCount The number of shorts.
     * @param binary The binary.
     * @param binaryIndex The index into the binary.
     */
    public static void binaryFromShorts(short[] shorts, int shortsIndex, int shortsCount, byte[] binary, int binaryIndex)
    {
        // Each short takes 2 bytes, so binary needs shortsCount * 2 bytes starting at binaryIndex.
        int shortIndex;
        int binaryCursor = binaryIndex;

        for (shortIndex = shortsIndex; shortIndex < shortsIndex + shortsCount; shortIndex++)
        {
            SoundUtility.writePcmShort(shorts[shortIndex], binary, binaryCursor);
            binaryCursor += Short.SIZE / Byte.SIZE;
        }
    }

    /**
     * Converts a segment of shorts to a binary.
     * @param shorts The shorts.
     * @param shortsIndex The index into the shorts.
     * @param shortsCount The number of shorts.
     * @return The binary as an array of bytes.
     */
    public static byte[] binaryFromShorts(short[] shorts, int shortsIndex, int shortsCount)
    {
        // For example, 3 shorts give a 6-byte array.
        byte[] b =  new byte[shortsCount * (Short.SIZE / Byte.SIZE)];
        binaryFromShorts(shorts, shortsIndex, shortsCount, b, 0);
        return b;
    }

    /**
     * Converts shorts to a binary.
     * @param shorts The shorts.
     * @return The binary as an array of bytes.
     */
    public static byte[] binaryFromShorts(short[] shorts)
    {
        return binaryFromShorts(shorts, 0, ArrayExtensions.getLength(shorts));
    }

    private byte[] _data;

    /**
     * Gets the byte array.
     * @return The byte array.
     */
    public byte[] getData()
    {
        return _data;
    }

    /**
     * Sets the byte array.
     * @param value The byte array.
     */
    public void setData(byte[] value)
    {
        _data = value;
    }

    private int _index;

    /**
     * Gets the index into the byte array.
     * @return The index into the byte array.
     */
    public int getIndex()
    {
        return _index;
    }

    /**
     * Sets the index into the byte array.
     * @param value The index into the byte array.
     */
    public void setIndex(int value)
    {
        _index = value;
    }

    private int _length;

    /**
     * Gets the number of bytes.
     * @return The number of bytes.
     */
    public int getLength()
    {
        return _length;
    }

    /**
     * Sets the number of bytes.
     * @param value The number of bytes.
     */
    public void setLength(int value)
    {
        _length = value;
    }

    /**
     * Creates a buffer.
     * @param data The byte array.
     * @param index The index into the byte array.
     * @param length The number of bytes.
     */
    public AudioBuffer(byte[] data, int index, int length)
    {
        setData(data);
        setIndex(index);
        setLength(length);
    }

    /**
     * Creates a buffer.
     * @param data The byte array.
     */
    public AudioBuffer(byte[] data)
    {
        this(data, 0, ArrayExtensions.getLength(data));
    }

    /**
     * Caches encoded output per codec key. A clone gets its own empty cache.
     */
    private HashMap encodedData = new HashMap();

    /**
     * Encodes at most once per codec key for this buffer and returns the cached result afterwards.
     * A null result is not cached, so the next call encodes again.
     */
    byte[][] encode(AudioCodec codec)
    {
        byte[][] buffers = null;

        Holder<byte[][]> bufferHolder = new Holder<byte[][]>(buffers);

        boolean found = HashMapExtensions.tryGetValue(encodedData, codec.getKey(), bufferHolder);
        buffers = bufferHolder.getValue();

        if (!found)
        {
            buffers = codec.encodeInternal(this);

            if (buffers != null)
            {
                HashMapExtensions.getItem(encodedData).put(codec.getKey(), buffers);
            }
        }

        return buffers;
    }

    /**
     * Returns null when nothing has been cached for the key.
     */
    byte[][] getEncodedData(String key)
    {
        byte[][] buffers = null;

        Holder<byte[][]> bufferHolder = new Holder<byte[][]>(buffers);
        if (!HashMapExtensions.tryGetValue(encodedData, key, bufferHolder)) { return null; };

        return bufferHolder.getValue();
    }

    /**
     * Clones the buffer with a new byte array, index, and count.
     * @param data The byte array.
     * @param index The index into the byte array.
     * @param length The number of bytes.
     * @return The cloned buffer.
     */
    public AudioBuffer clone(byte[] data, int index, int length)
    {
        // The clone refers to the given array without copying it, and starts with an empty
        // encoded-data cache.
        return new AudioBuffer(data, index, length);
    }

    /**
     * Clones the buffer with a new index and count.
     * @param index The index into the byte array.
     * @param length The number of bytes.
     * @return The cloned buffer.
     */
    public AudioBuffer clone(int index, int length)
    {
        // Shares this buffer's array, so writes through either buffer are visible to both.
        return clone(getData(), index, length);
    }

    /**
     * Clones the buffer.
     * @return The cloned buffer.
     */
    @Override
    public AudioBuffer clone()
    {
        return clone(getData(), getIndex(), getLength());
    }

    /**
     * Mutes the audio.
     */
    public void mute()
    {
        // Zeroes only bytes from index to index + length; the rest of the array is untouched.
        BitAssistant.set(getData(), getIndex(), getLength(), (byte)0);
    }

    /**
     * Converts mono audio to stereo audio.
     */
    public boolean convertMonoToStereo()
    {
        // Treats the data as 16-bit samples and writes each one twice into a new array. For
        // example, 4 bytes (2 samples) become 8 bytes. The result starts at index 0. An odd length
        // returns false and leaves the buffer unchanged.
        boolean successful = false;
        byte[] bufferIn = getData();
        int index = getIndex();
        int length = getLength();
        byte[] bufferOut = new byte[getLength() * 2];

        if (length % 2 == 0)
        {
            short valueIn;
            int outPointer = 0;
            int n;
            int inPointer;
            for (n = index, inPointer = index; n < index + length; n += 2, inPointer += 2)
            {
                valueIn = SoundUtility.readPcmShort(bufferIn, inPointer);

                SoundUtility.writePcmShort(valueIn, bufferOut, outPointer);
                outPointer += 2;
                SoundUtility.writePcmShort(valueIn, bufferOut, outPointer);
                outPointer += 2;
            }

            setData(bufferOut);
            setIndex(0);
            setLength(ArrayExtensions.getLength(bufferOut));
            successful = true;
        }
        return successful;
    }

    /**
     * Converts stereo audio to mono audio.
     */
    public boolean convertStereoToMono()
    {
        // Works in place, averaging each left/right pair of 16-bit samples into a single sample.
        // For example, 8 bytes become 4 bytes. Index stays the same and only the length is halved.
        // A length that is not a multiple of 4 returns false and changes nothing.
        boolean successful = false;
        byte[] bufferIn = getData();
        int inPointer = getIndex();
        int length = getLength();
        byte[] bufferOut = getData();
        int outPointer = getIndex();
        int outLength = getLength() / 2;

        if (length % 4 == 0)
        {
            short valueA;
            short valueB;
            int n;
            // The writes never overtake the reads, because the output advances 2 bytes for every 4
            // bytes read.
            for (n = inPointer; n < inPointer + length; n += 4)
            {
                // Read both values first (prevents clobbering when overwriting).
                valueA = SoundUtility.readPcmShort(bufferIn, n);
                valueB = SoundUtility.readPcmShort(bufferIn, n + (2));
                // The sum is computed as an int, so 32767 + 32767 does not overflow before the
                // division. For example, 1000 and 3000 give 2000.
                SoundUtility.writePcmShort((short)((valueA + valueB) / 2), bufferOut, outPointer);
                outPointer += 2;
            }
            setLength(outLength);
            successful = true;
        }
        return successful;
    }

    /**
     * Converts a float to a 16 bit PCM signed integer.
     */
    public static short shortFromFloat(float sample)
    {
        // Scales by 32768 and clamps to the short range. For example, 1.0 gives 32767 after
        // clamping, -1.0 gives -32768, and 0.5 gives 16384. The cast truncates toward zero.
        float scaled = 32768 * sample;
        scaled = (scaled > Short.MAX_VALUE ? Short.MAX_VALUE : scaled);
        scaled = (scaled < Short.MIN_VALUE ? Short.MIN_VALUE : scaled);
        return (short)scaled;
    }

    /**
     * Converts a segment of floats to a segment of shorts.
     */
    public static void shortsFromFloats(float[] floats, int floatsIndex, int floatsCount, short[] shorts, int shortsIndex)
    {
        int f;
        int s = shortsIndex;

        for (f = floatsIndex; f < floatsIndex + floatsCount; f++, s++)
        {
            shorts[s] = shortFromFloat(floats[f]);
        }
    }

    /**
     * Converts floats to shorts.
     */
    public static short[] shortsFromFloats(float[] floats)
    {
        return shortsFromFloats(floats, 0, ArrayExtensions.getLength(floats));
    }

    /**
     * Converts floats to shorts.
     */
    public static short[] shortsFromFloats(float[] floats, int floatsIndex, int floatsCount)
    {
        short[] shorts = new short[floatsCount];
        shortsFromFloats(floats, floatsIndex, floatsCount, shorts, 0);
        return shorts;
    }

    /**
     * Converts a segment of binary to a segment of shorts.
     */
    public static void shortsFromBinary(byte[] binary, int binaryIndex, int binaryCount, short[] shorts, int shortsIndex)
    {
        int binaryCursor;
        int shortsCursor = shortsIndex;
        // The cursor steps 2 bytes per short read.
        for (binaryCursor = binaryIndex; binaryCursor < binaryIndex + binaryCount; binaryCursor += Short.SIZE / Byte.SIZE, shortsCursor ++)
        {
            shorts[shortsCursor] = SoundUtility.readPcmShort(binary, binaryCursor);
        }
    }

    /**
     * Converts binary to shorts.
     * @param binary The binary.
     * @return The converted shorts.
     */
    public static short[] shortsFromBinary(byte[] binary)
    {
        return shortsFromBinary(binary, 0, ArrayExtensions.getLength(binary));
    }

    /**
     * Converts binary to shorts.
     * @param binary The binary.
     * @return The converted shorts.
     */
    public static short[] shortsFromBinary(byte[] binary, int binaryIndex, int binaryCount)
    {
        // For example, 10 bytes give 5 shorts.
        short[] shorts = new short[binaryCount / (Short.SIZE / Byte.SIZE)];
        shortsFromBinary(binary, binaryIndex, binaryCount, shorts, 0);
        return shorts;
    }

    /**
     * Converts a 16 bit PCM signed integer to a float.
     * @param sample The short.
     * @return The converted float.
     */
    public static float floatFromShort(short sample)
    {
        // Divides by 32768. For example, -32768 gives -1.0 and 32767 gives about 0.99997.
        float scaled = sample / 32768f;
        scaled = (scaled > 1 ? 1 : scaled);
        scaled = (scaled < -1 ? -1 : scaled);
        return scaled;
    }

    /**
     * Converts a segment of shorts to a segment of floats.
     * @param shorts The shorts.
     * @param shortsIndex The index into the shorts.
     * @param shortsCount The number of shorts.
     * @param floats The floats.
     * @param floatsIndex The index into the floats.
     */
    public static void floatsFromShorts(short[] shorts, int shortsIndex, int shortsCount, float[] floats, int floatsIndex)
    {
        int f;
        int s = floatsIndex;

        for (f = shortsIndex; f < shortsIndex + shortsCount; f++, s++)
        {
            floats[s] = floatFromShort(shorts[f]);
        }
    }

    /**
     * Converts shorts to floats.
     * @param shorts The shorts.
     * @return The converted floats.
     */
    public static float[] floatsFromShorts(short[] shorts)
    {
        return floatsFromShorts(shorts, 0, ArrayExtensions.getLength(shorts));
    }

    /**
     * Converts shorts to floats.
     * @param shorts The shorts.
     * @param shortsIndex The index into the shorts.
     * @param shortsCount The number of shorts.
     * @return The converted floats.
     */
    public static float[] floatsFromShorts(short[] shorts, int shortsIndex, int shortsCount)
    {
        float[] floats = new float[shortsCount];
        floatsFromShorts(shorts, shortsIndex, shortsCount, floats, 0);
        return floats;
    }

    /**
     * Converts a segment of binary to a segment of floats.
     * @param binary The binary.
     * @param binaryIndex The index into the binary.
     * @param binaryCount The number of bytes.
     * @param floats The floats.
     * @param floatsIndex The index into the floats.
     */
    public static void floatsFromBinary(byte[] binary, int binaryIndex, int binaryCount, float[] floats, int floatsIndex)
    {
        int binaryCursor;
        int floatsCursor = floatsIndex;
        // The cursor steps 4 bytes per float read.
        for (binaryCursor = binaryIndex; binaryCursor < binaryIndex + binaryCount; binaryCursor += Float.SIZE / Byte.SIZE, floatsCursor ++)
        {
            floats[floatsCursor] = SoundUtility.readPcmFloat(binary, binaryCursor);
        }
    }

    /**
     * Converts binary to floats.
     * @param binary The binary.
     * @return The converted floats.
     */
    public static float[] floatsFromBinary(byte[] binary)
    {
        return floatsFromBinary(binary, 0, ArrayExtensions.getLength(binary));
    }

    /**
     * Converts binary to floats.
     * @param binary The binary.
     * @return The converted floats.
     */
    public static float[] floatsFromBinary(byte[] binary, int binaryIndex, int binaryCount)
    {
        // For example, 8 bytes give 2 floats.
        float[] floats = new float[binaryCount / (Float.SIZE / Byte.SIZE)];
        floatsFromBinary(binary, binaryIndex, binaryCount, floats, 0);
        return floats;
    }
}
