// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public class ByteExtensions
{
    /** Unsigned decimal, as IntegerExtensions formats the same number. */
    public static String toString(byte b)
    {
        return Integer.toString(b & 0xFF);
    }
}
