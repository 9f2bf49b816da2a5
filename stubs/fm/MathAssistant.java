// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public class MathAssistant
{
    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }

    public static long max(long a, long b)
    {
        return Math.max(a, b);
    }

    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static double ceil(double a)
    {
        return Math.ceil(a);
    }
}
