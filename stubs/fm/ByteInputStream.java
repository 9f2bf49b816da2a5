// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.io.ByteArrayInputStream;

/** A read cursor over a byte array; read() gives 0..255, or -1 at the end. */
public class ByteInputStream extends ByteArrayInputStream
{
    public ByteInputStream(byte[] data)
    {
        super(data);
    }

    public int getAvailable()
    {
        return count - pos;
    }
}
