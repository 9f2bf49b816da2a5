// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public abstract class EmptyFunction<R>
{
    public abstract R invoke();
}
