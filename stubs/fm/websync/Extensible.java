// Stand-in for the publish/subscribe client library and its server, which cannot be had: written from the callers in this tree.
package fm.websync;

import fm.Dynamic;

import java.util.HashMap;

/** Carries named extensions as raw JSON, besides dynamic values. */
public class Extensible extends Dynamic
{
    private final HashMap<String, String> extensions = new HashMap<String, String>();

    public synchronized String getExtensionValueJson(String name)
    {
        return extensions.get(name);
    }

    public synchronized void setExtensionValueJson(String name, String json)
    {
        extensions.put(name, json);
    }

    public void copyExtensions(Extensible source)
    {
        HashMap<String, String> copy;
        synchronized (source)
        {
            copy = new HashMap<String, String>(source.extensions);
        }
        synchronized (this)
        {
            extensions.putAll(copy);
        }
    }
}
