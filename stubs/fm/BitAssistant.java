// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.Arrays;

/** Byte array helpers; network order is big-endian. */
public class BitAssistant
{
    public static void copy(byte[] src, int srcIndex, byte[] dst, int dstIndex, int count)
    {
        System.arraycopy(src, srcIndex, dst, dstIndex, count);
    }

    public static byte[] subArray(byte[] a, int offset, int count)
    {
        return Arrays.copyOfRange(a, offset, offset + count);
    }

    public static void set(byte[] a, int offset, int count, byte value)
    {
        Arrays.fill(a, offset, offset + count, value);
    }

    public static byte[] getHexBytes(String hex)
    {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static byte[] getShortBytesFromIntegerNetwork(int v)
    {
        return new byte[] { (byte)(v >> 8), (byte)v };
    }

    public static long toLongFromIntegerNetwork(byte[] b, int offset)
    {
        return ((b[offset] & 0xFFL) << 24) | ((b[offset + 1] & 0xFFL) << 16) | ((b[offset + 2] & 0xFFL) << 8) | (b[offset + 3] & 0xFFL);
    }

    public static boolean sequencesAreEqualConstantTime(byte[] a, byte[] b)
    {
        if (a.length != b.length)
        {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++)
        {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }
}
