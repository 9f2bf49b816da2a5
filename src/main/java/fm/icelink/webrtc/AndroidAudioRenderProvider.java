package fm.icelink.webrtc;

import fm.audio.AndroidRenderer;

/**
 * Renders audio on Android.
 */
public class AndroidAudioRenderProvider extends AudioRenderProvider
{
    /**
     * Gets the maximum outgoing queue length in milliseconds.
     * @return The maximum outgoing queue length in milliseconds.
     */
    public static int getMaxQueueLengthMillis()
    {
        // Delegates to a static setting on AndroidRenderer, so the value is shared across
        // instances rather than held per provider.
        return AndroidRenderer.getMaxQueueLengthMillis();
    }

    /**
     * Sets the maximum outgoing queue length in milliseconds.
     * @param value The maximum outgoing queue length in milliseconds.
     */
    public static void setMaxQueueLengthMillis(int value)
    {
        AndroidRenderer.setMaxQueueLengthMillis(value);
    }

    private AndroidRenderer renderer;

    /**
     * Creates an Android audio render provider.
     */
    public AndroidAudioRenderProvider()
    {
        renderer = new AndroidRenderer();
    }

    @Override
    public void initialize(AudioRenderInitializeArgs args)
    {
        // Clock rate and channels must be set before renderer.initialize is called.
        renderer.setClockRate(getClockRate());
        renderer.setChannels(getChannels());
        renderer.initialize();
    }

    @Override
    public void destroy()
    {
        renderer.destroy();
    }

    @Override
    public void render(AudioBuffer buffer)
    {
        // Wraps the same array, index and length in the renderer's own buffer type.
        fm.audio.Buffer nativeBuffer = new fm.audio.Buffer();
        nativeBuffer.setIndex(buffer.getIndex());
        nativeBuffer.setLength(buffer.getLength());
        nativeBuffer.setData(buffer.getData());

        renderer.render(nativeBuffer);
    }
}
