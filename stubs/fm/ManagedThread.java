// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

/** A thread whose body is a callback that receives the thread itself. */
public class ManagedThread
{
    private final Thread thread;

    public ManagedThread(final SingleAction<ManagedThread> loop)
    {
        final ManagedThread self = this;
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    loop.invoke(self);
                }
                catch (Exception ex)
                {
                    Log.error("Unhandled exception in a managed thread.", ex);
                }
            }
        });
    }

    public void setIsBackground(boolean value)
    {
        thread.setDaemon(value);
    }

    public void start()
    {
        thread.start();
    }

    /** Marks the start of the body; need not be paired with loopEnd. */
    public void loopBegin()
    {
        Log.debug("Managed thread " + thread.getName() + " begins.");
    }

    public void loopEnd()
    {
        Log.debug("Managed thread " + thread.getName() + " ends.");
    }

    public static void sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }
}
