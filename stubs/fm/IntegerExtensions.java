// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public class IntegerExtensions
{
    public static String toString(int v)
    {
        return Integer.toString(v);
    }
}
