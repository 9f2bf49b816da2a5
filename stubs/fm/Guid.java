// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.UUID;

/** A random 128-bit identifier with value equality. */
public class Guid
{
    private final UUID uuid;

    private Guid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public static Guid newGuid()
    {
        return new Guid(UUID.randomUUID());
    }

    public static Guid parse(String s)
    {
        return new Guid(UUID.fromString(s));
    }

    @Override
    public String toString()
    {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Guid && ((Guid)o).uuid.equals(uuid);
    }

    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }
}
