// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.io.ByteArrayOutputStream;

/** A growable output buffer. */
public class ByteOutputStream extends ByteArrayOutputStream
{
    public void writeBuffer(byte[] b, int offset, int count)
    {
        write(b, offset, count);
    }

    public byte[] toArray()
    {
        return toByteArray();
    }
}
