// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Multicast delegates: combine gives a new action that calls both sides in order, remove takes out
 * the last occurrence of a handler by identity. Neither changes its arguments; nothing left is null.
 */
public class Delegate
{
    public static <T> T combine(T a, T b)
    {
        if (a == null)
        {
            return b;
        }
        if (b == null)
        {
            return a;
        }
        ArrayList<Object> handlers = new ArrayList<Object>(handlers(a));
        handlers.addAll(handlers(b));
        return create(a, handlers);
    }

    public static <T> T remove(T source, T value)
    {
        if (source == null || value == null)
        {
            return source;
        }
        ArrayList<Object> handlers = new ArrayList<Object>(handlers(source));
        for (int i = handlers.size() - 1; i >= 0; i--)
        {
            if (handlers.get(i) == value)
            {
                handlers.remove(i);
                return handlers.isEmpty() ? null : handlers.size() == 1 ? (T)handlers.get(0) : create(source, handlers);
            }
        }
        return source;
    }

    private static java.util.List<Object> handlers(Object d)
    {
        return d instanceof Multicast ? Arrays.asList(((Multicast)d).handlers()) : Arrays.asList(d);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(T kind, ArrayList<Object> list)
    {
        final Object[] h = list.toArray();
        if (kind instanceof SingleAction)
        {
            return (T)new MulticastSingleAction(h);
        }
        if (kind instanceof DoubleAction)
        {
            return (T)new MulticastDoubleAction(h);
        }
        if (kind instanceof EmptyAction)
        {
            return (T)new MulticastEmptyAction(h);
        }
        throw new IllegalArgumentException("Cannot combine " + kind.getClass().getName());
    }

    private interface Multicast
    {
        Object[] handlers();
    }

    private static class MulticastSingleAction extends SingleAction<Object> implements Multicast
    {
        private final Object[] h;

        MulticastSingleAction(Object[] h)
        {
            this.h = h;
        }

        public Object[] handlers()
        {
            return h;
        }

        public void invoke(Object p)
        {
            for (Object a : h)
            {
                ((SingleAction<Object>)a).invoke(p);
            }
        }
    }

    private static class MulticastDoubleAction extends DoubleAction<Object, Object> implements Multicast
    {
        private final Object[] h;

        MulticastDoubleAction(Object[] h)
        {
            this.h = h;
        }

        public Object[] handlers()
        {
            return h;
        }

        public void invoke(Object p1, Object p2)
        {
            for (Object a : h)
            {
                ((DoubleAction<Object, Object>)a).invoke(p1, p2);
            }
        }
    }

    private static class MulticastEmptyAction extends EmptyAction implements Multicast
    {
        private final Object[] h;

        MulticastEmptyAction(Object[] h)
        {
            this.h = h;
        }

        public Object[] handlers()
        {
            return h;
        }

        public void invoke()
        {
            for (Object a : h)
            {
                ((EmptyAction)a).invoke();
            }
        }
    }
}
