// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** An out-parameter box for an int. */
public class IntegerHolder
{
    private int value;

    public IntegerHolder(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
