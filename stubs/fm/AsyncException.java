// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** An exception raised by callback code, rethrown on its own thread so that the caller goes on. */
public class AsyncException extends RuntimeException
{
    public AsyncException(String source, Exception inner)
    {
        super(source, inner);
    }

    public static void asyncThrow(final Exception ex, final String source)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                throw new AsyncException(source, ex);
            }
        }).start();
    }
}
