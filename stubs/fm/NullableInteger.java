// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** An int that may be absent. */
public class NullableInteger
{
    private final Integer value;

    public NullableInteger(Integer value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    public int getValue()
    {
        return value;
    }
}
