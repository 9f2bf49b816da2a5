package fm.icelink.webrtc;

/**
 * Represents a destination for rendering audio.
 */
public abstract class AudioRenderProvider extends RenderProvider
{
    private int _clockRate;
    private int _channels;
    private boolean _isMuted;
    private boolean _destroyed;

    /**
     * Gets whether buffers are dropped instead of rendered.
     */
    public boolean getIsMuted()
    {
        return _isMuted;
    }

    public void setIsMuted(boolean value)
    {
        _isMuted = value;
    }

    synchronized void destroyInternal()
    {
        if (!_destroyed)
        {
            _destroyed = true;
            destroy();
        }
    }

    /**
     * Gets the clock rate, as the initialize args gave it.
     */
    public int getClockRate()
    {
        return _clockRate;
    }

    /**
     * Gets the number of channels, as the initialize args gave it.
     */
    public int getChannels()
    {
        return _channels;
    }

    /**
     * Initializes the provider.
     */
    public abstract void initialize(AudioRenderInitializeArgs args);

    /**
     * Destroys the provider.
     */
    public abstract void destroy();

    /**
     * Renders a buffer.
     */
    public abstract void render(AudioBuffer buffer);

    /**
     * Takes the clock rate and channels from the args, so initialize can read them.
     */
    void initializeInternal(AudioRenderInitializeArgs args)
    {
        _clockRate = args.getClockRate();
        _channels = args.getChannels();
        initialize(args);
    }
}
