// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** A growable list of bytes. */
public class ByteCollection extends ByteOutputStream
{
    public void add(byte b)
    {
        write(b);
    }

    public void addRange(byte[] b)
    {
        write(b, 0, b.length);
    }
}
