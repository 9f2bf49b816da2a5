package fm.icelink;

/**
 * How many seconds a TURN allocation lasts.
 */
public class STUNLifetimeAttribute extends STUNAttribute
{
    public STUNLifetimeAttribute(int lifetime)
    {
        super(0x000D, number(lifetime, 4));
    }

    public int getLifetime()
    {
        return (int)getNumber();
    }
}
