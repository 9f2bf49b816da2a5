// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

public abstract class TripleAction<T1, T2, T3>
{
    public abstract void invoke(T1 p1, T2 p2, T3 p3);
}
