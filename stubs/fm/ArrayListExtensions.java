// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.ArrayList;
import java.util.Collections;

/** List indexer, count and range add. */
public class ArrayListExtensions
{
    public static <T> ArrayList<T> getItem(ArrayList<T> list)
    {
        return list;
    }

    public static int getCount(ArrayList<?> list)
    {
        return list.size();
    }

    public static <T> void addRange(ArrayList<T> list, T[] items)
    {
        Collections.addAll(list, items);
    }
}
