// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public abstract class DoubleFunction<T1, T2, R>
{
    public abstract R invoke(T1 p1, T2 p2);
}
