// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** A span of 100 ns ticks. */
public class TimeSpan
{
    private final long ticks;

    public TimeSpan(long ticks)
    {
        this.ticks = ticks;
    }

    public double getTotalSeconds()
    {
        return ticks / 1e7;
    }
}
