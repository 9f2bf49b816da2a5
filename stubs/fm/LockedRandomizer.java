// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** Random numbers shared by all threads, from one locked Randomizer. */
public class LockedRandomizer
{
    private static final Randomizer randomizer = new Randomizer();

    public static synchronized int next()
    {
        return randomizer.next();
    }

    public static synchronized int next(int max)
    {
        return randomizer.next(max);
    }

    public static synchronized int next(int min, int max)
    {
        return randomizer.next(min, max);
    }

    public static synchronized void nextBytes(byte[] b)
    {
        randomizer.nextBytes(b);
    }
}
