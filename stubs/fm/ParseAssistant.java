// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public class ParseAssistant
{
    public static int parseIntegerValue(String s)
    {
        return Integer.parseInt(s);
    }
}
