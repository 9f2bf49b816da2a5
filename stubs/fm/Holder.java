// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** An out-parameter box. */
public class Holder<T>
{
    private T value;

    public Holder(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }
}
