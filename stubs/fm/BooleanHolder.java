// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** An out-parameter box for a boolean. */
public class BooleanHolder
{
    private boolean value;

    public BooleanHolder(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
