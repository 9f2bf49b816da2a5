// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** Big-endian reads and writes; a short read gives -1 (numbers) or null (opaque data). */
public class NetworkBuffer
{
    private static long readN(int n, ByteInputStream in)
    {
        if (in.getAvailable() < n)
        {
            return -1;
        }
        long v = 0;
        for (int i = 0; i < n; i++)
        {
            v = (v << 8) | in.read();
        }
        return v;
    }

    private static void writeN(int n, long v, ByteOutputStream out)
    {
        for (int i = n - 1; i >= 0; i--)
        {
            out.write((int)(v >> (8 * i)) & 0xFF);
        }
    }

    private static byte[] readOpaque(int n, ByteInputStream in)
    {
        long length = readN(n, in);
        return length < 0 ? null : readStream((int)length, in);
    }

    private static void writeOpaque(int n, byte[] d, ByteOutputStream out)
    {
        if (d.length >= 1L << (8 * n))
        {
            throw new IllegalArgumentException("Data of " + d.length + " bytes does not fit a " + n + "-byte length.");
        }
        writeN(n, d.length, out);
        out.write(d, 0, d.length);
    }

    public static byte[] readStream(int count, ByteInputStream in)
    {
        if (count < 0 || in.getAvailable() < count)
        {
            return null;
        }
        byte[] b = new byte[count];
        in.read(b, 0, count);
        return b;
    }

    public static int readStream8(ByteInputStream in)
    {
        return (int)readN(1, in);
    }

    public static int readStream16(ByteInputStream in)
    {
        return (int)readN(2, in);
    }

    public static long readStream32(ByteInputStream in)
    {
        return readN(4, in);
    }

    public static byte[] readStreamOpaque8(ByteInputStream in)
    {
        return readOpaque(1, in);
    }

    public static byte[] readStreamOpaque16(ByteInputStream in)
    {
        return readOpaque(2, in);
    }

    public static byte[] readStreamOpaque24(ByteInputStream in)
    {
        return readOpaque(3, in);
    }

    public static void writeStream8(int v, ByteOutputStream out)
    {
        writeN(1, v, out);
    }

    public static void writeStream16(int v, ByteOutputStream out)
    {
        writeN(2, v, out);
    }

    public static void writeStream32(long v, ByteOutputStream out)
    {
        writeN(4, v, out);
    }

    public static void writeStream64(long v, ByteOutputStream out)
    {
        writeN(8, v, out);
    }

    public static void writeStreamOpaque8(byte[] d, ByteOutputStream out)
    {
        writeOpaque(1, d, out);
    }

    public static void writeStreamOpaque16(byte[] d, ByteOutputStream out)
    {
        writeOpaque(2, d, out);
    }

    public static void writeStreamOpaque24(byte[] d, ByteOutputStream out)
    {
        writeOpaque(3, d, out);
    }

    /** Copies data into the buffer at offset and sets the result to the offset after it. */
    public static void writeData(byte[] data, byte[] buffer, int offset, IntegerHolder resultOffset)
    {
        System.arraycopy(data, 0, buffer, offset, data.length);
        resultOffset.setValue(offset + data.length);
    }

    public static void writeData32(long v, byte[] buffer, int offset)
    {
        for (int i = 0; i < 4; i++)
        {
            buffer[offset + i] = (byte)(v >> (8 * (3 - i)));
        }
    }
}
