package fm.icelink.webrtc;

import fm.SingleAction;
import fm.video.AndroidOpenGLRenderer;

/**
 * Helpers for the Android providers.
 */
public class DefaultAndroidProviders
{
    /**
     * Runs the action on the UI thread, waiting for it with requiresSync; its exception is thrown
     * to the caller.
     */
    public static void runOnUIThread(boolean requiresSync, final SingleAction action)
    {
        AndroidOpenGLRenderer.runOnUIThread(requiresSync, new Runnable()
        {
            public void run()
            {
                action.invoke(null);
            }
        });
    }
}
