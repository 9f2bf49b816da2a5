// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.Random;

/** Random numbers; upper bounds are exclusive, and an empty range gives its lower bound. */
public class Randomizer
{
    private final Random random = new Random();

    public int next()
    {
        return random.nextInt(Integer.MAX_VALUE);
    }

    public int next(int max)
    {
        return next(0, max);
    }

    public int next(int min, int max)
    {
        return max <= min ? min : min + random.nextInt(max - min);
    }

    public void nextBytes(byte[] b)
    {
        random.nextBytes(b);
    }
}
