// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.HashMap;

/** A base class that carries values and properties by name. */
public class Dynamic
{
    private HashMap<String, Object> dynamicProperties;

    public synchronized HashMap<String, Object> getDynamicProperties()
    {
        if (dynamicProperties == null)
        {
            dynamicProperties = new HashMap<String, Object>();
        }
        return dynamicProperties;
    }

    public synchronized void setDynamicProperties(HashMap<String, Object> value)
    {
        dynamicProperties = value;
    }

    public synchronized Object getDynamicValue(String key)
    {
        return getDynamicProperties().get(key);
    }

    public synchronized void setDynamicValue(String key, Object value)
    {
        getDynamicProperties().put(key, value);
    }
}
