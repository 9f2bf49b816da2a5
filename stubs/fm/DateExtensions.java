// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Dates as ticks of 100 ns since 0001-01-01 UTC. */
public class DateExtensions
{
    private static final long epochTicks = 621355968000000000L;

    public static Date getUtcNow()
    {
        return new Date();
    }

    public static long getTicks(Date d)
    {
        return d.getTime() * 10000L + epochTicks;
    }

    /** A UTC date; the month counts from 1. */
    public static Date createDate(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }
}
