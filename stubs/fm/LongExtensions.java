// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public class LongExtensions
{
    public static String toString(long v)
    {
        return Long.toString(v);
    }
}
