// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** Array lengths; null counts as empty. */
public class ArrayExtensions
{
    public static <T> int getLength(T[] a)
    {
        return a == null ? 0 : a.length;
    }

    public static int getLength(byte[] a)
    {
        return a == null ? 0 : a.length;
    }

    public static int getLength(int[] a)
    {
        return a == null ? 0 : a.length;
    }

    public static int getLength(short[] a)
    {
        return a == null ? 0 : a.length;
    }

    public static int getLength(float[] a)
    {
        return a == null ? 0 : a.length;
    }
}
