// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public class Global
{
    /** The object as the given type, or null when it is not one. */
    public static <T> T tryCast(Object o, Class<T> c)
    {
        return c.isInstance(o) ? c.cast(o) : null;
    }
}
