// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/** Map indexer, keys, values and try-get. */
public class HashMapExtensions
{
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> m)
    {
        return m;
    }

    public static <K, V> Set<K> getKeys(HashMap<K, V> m)
    {
        return m.keySet();
    }

    public static <K, V> Collection<V> getValues(HashMap<K, V> m)
    {
        return m.values();
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> m, K key, Holder<V> out)
    {
        out.setValue(m.get(key));
        return m.containsKey(key);
    }
}
