// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.Locale;

/** String helpers; format takes {0}-style placeholders, and null arguments give "". */
public class StringExtensions
{
    public static final String empty = "";

    public static String format(String format, Object... args)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < format.length())
        {
            char c = format.charAt(i);
            int close = c == '{' ? format.indexOf('}', i) : -1;
            if (close > i + 1 && format.substring(i + 1, close).matches("\\d+") && Integer.parseInt(format.substring(i + 1, close)) < args.length)
            {
                Object arg = args[Integer.parseInt(format.substring(i + 1, close))];
                sb.append(arg == null ? "" : arg.toString());
                i = close + 1;
            }
            else
            {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    public static String concat(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : parts)
        {
            sb.append(part == null ? "" : part);
        }
        return sb.toString();
    }

    public static String join(String separator, String[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            sb.append(i == 0 ? "" : separator).append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    public static String toLower(String s)
    {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static int getLength(String s)
    {
        return s.length();
    }

    public static int indexOf(String s, String value)
    {
        return s.indexOf(value);
    }
}
