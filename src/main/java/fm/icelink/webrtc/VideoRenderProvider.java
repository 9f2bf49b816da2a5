package fm.icelink.webrtc;

/**
 * Represents a destination for rendering video.
 */
public abstract class VideoRenderProvider extends RenderProvider
{
    private boolean _isMuted;
    private boolean _destroyed;

    /**
     * Gets whether frames are dropped instead of rendered.
     */
    public boolean getIsMuted()
    {
        return _isMuted;
    }

    public void setIsMuted(boolean value)
    {
        _isMuted = value;
    }

    public abstract void initialize(VideoRenderInitializeArgs args);

    public abstract void render(VideoBuffer frame);

    public abstract void destroy();

    /**
     * Gets the view that shows the video.
     */
    public abstract Object getControl();

    boolean initializeInternal(VideoRenderInitializeArgs args)
    {
        initialize(args);
        return true;
    }

    synchronized void destroyInternal()
    {
        if (!_destroyed)
        {
            _destroyed = true;
            destroy();
        }
    }
}
