package fm.icelink.webrtc;

import android.content.Context;

/**
 * Holds what the default providers are created with; an app sets the Android context first.
 */
public class DefaultProviders
{
    private static Context _androidContext;

    public static Context getAndroidContext()
    {
        return _androidContext;
    }

    public static void setAndroidContext(Context value)
    {
        _androidContext = value;
    }
}
