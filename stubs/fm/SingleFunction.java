// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public abstract class SingleFunction<T, R>
{
    public abstract R invoke(T p);
}
