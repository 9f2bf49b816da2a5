// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.Date;

/** A date that may be absent. */
public class NullableDate
{
    private final Date value;

    public NullableDate(Date value)
    {
        this.value = value;
    }

    public boolean getHasValue()
    {
        return value != null;
    }

    public Date getValue()
    {
        return value;
    }
}
