/*
 * Static helpers that read and write little-endian 16-bit samples and 32-bit float samples at a
 * byte index. Callers must keep index+1, or index+3 for floats, inside the array.
 */
package fm.icelink.webrtc;

/**
 * Reads and writes PCM samples, little-endian, as AudioRecord gives them and AudioTrack takes them.
 */
class SoundUtility
{
    static short readPcmShort(byte[] data, int index)
    {
        // The low byte is masked against sign extension while the high byte keeps its sign, so
        // bytes 0x34,0x12 read as 0x1234.
        return (short)((data[index] & 0xFF) | (data[index + 1] << 8));
    }

    static void writePcmShort(short value, byte[] data, int index)
    {
        data[index] = (byte)value;
        data[index + 1] = (byte)(value >> 8);
    }

    static float readPcmFloat(byte[] data, int index)
    {
        return Float.intBitsToFloat((data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8) | ((data[index + 2] & 0xFF) << 16) | (data[index + 3] << 24));
    }

    static void writePcmFloat(float value, byte[] data, int index)
    {
        int bits = Float.floatToIntBits(value);
        for (int i = 0; i < 4; i++)
        {
            data[index + i] = (byte)(bits >> (8 * i));
        }
    }
}
