// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Logging by level to standard error; never throws. */
public class Log
{
    public static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3, FATAL = 4;
    private static final String[] names = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
    private static volatile int level = INFO;

    public static void setLevel(int value)
    {
        level = value;
    }

    public static boolean getIsDebugEnabled()
    {
        return level <= DEBUG;
    }

    public static boolean getIsWarnEnabled()
    {
        return level <= WARN;
    }

    public static void debug(String message)
    {
        write(DEBUG, message, null);
    }

    public static void debug(String message, Exception ex)
    {
        write(DEBUG, message, ex);
    }

    public static void warn(String message)
    {
        write(WARN, message, null);
    }

    public static void warn(String message, Exception ex)
    {
        write(WARN, message, ex);
    }

    public static void error(String message)
    {
        write(ERROR, message, null);
    }

    public static void error(String message, Exception ex)
    {
        write(ERROR, message, ex);
    }

    public static void fatal(String message, Exception ex)
    {
        write(FATAL, message, ex);
    }

    public static void debugFormat(String format, String... args)
    {
        if (level <= DEBUG)
        {
            write(DEBUG, StringExtensions.format(format, (Object[])args), null);
        }
    }

    public static void infoFormat(String format, String... args)
    {
        if (level <= INFO)
        {
            write(INFO, StringExtensions.format(format, (Object[])args), null);
        }
    }

    public static void warnFormat(String format, String... args)
    {
        if (level <= WARN)
        {
            write(WARN, StringExtensions.format(format, (Object[])args), null);
        }
    }

    private static void write(int messageLevel, String message, Throwable ex)
    {
        if (messageLevel < level)
        {
            return;
        }
        try
        {
            String text = message;
            if (ex != null)
            {
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                text = message + "\n" + trace;
            }
            System.err.println("[" + names[messageLevel] + "] " + text);
        }
        catch (Throwable ignored)
        {
        }
    }
}
