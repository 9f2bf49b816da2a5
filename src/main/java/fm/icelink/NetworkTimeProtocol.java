package fm.icelink;

import java.util.Date;

/**
 * NTP times: seconds since 1900 in the high 32 bits, the fraction of a second in the low 32.
 */
public class NetworkTimeProtocol
{
    private static final long secondsFrom1900To1970 = 2208988800L;

    public static long dateTimeToNTP(Date date)
    {
        long millis = date.getTime();
        long seconds = Math.floorDiv(millis, 1000L) + secondsFrom1900To1970;
        long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000L;
        return (seconds << 32) | fraction;
    }

    public static Date ntpToDateTime(long ntp)
    {
        long seconds = (ntp >>> 32) - secondsFrom1900To1970;
        long millis = ((ntp & 0xFFFFFFFFL) * 1000L + (1L << 31)) >>> 32;
        return new Date(seconds * 1000L + millis);
    }

    /**
     * The middle 32 bits of the NTP time, as report blocks carry the last sender report's time.
     */
    public static long dateTimeToCompactNTP(Date date)
    {
        return (dateTimeToNTP(date) >>> 16) & 0xFFFFFFFFL;
    }
}
