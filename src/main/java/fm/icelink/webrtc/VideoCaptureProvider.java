/*
 * Base of the video capture sources. It stores the desired size and frame rate and the two mute
 * flags for subclasses, and keeps a frame-listener chain that subclasses feed through raiseFrame.
 * The package-level lifecycle wrappers guard the abstract start, stop and destroy with two flags:
 * start runs only when neither started nor destroyed, stop only after a successful start, and
 * destroy once, after stopping.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Represents a source for capturing video.
 */
public abstract class VideoCaptureProvider extends CaptureProvider
{
    /**
     * Only stored here; nothing in this class reads them.
     */
    private int _desiredWidth;
    private int _desiredHeight;
    private int _desiredFrameRate;
    private boolean _isMuted;
    private boolean _isPreviewMuted;
    private DoubleAction<VideoCaptureProvider, VideoBuffer> _onFrame;

    public int getDesiredWidth()
    {
        return _desiredWidth;
    }

    public void setDesiredWidth(int value)
    {
        _desiredWidth = value;
    }

    public int getDesiredHeight()
    {
        return _desiredHeight;
    }

    public void setDesiredHeight(int value)
    {
        _desiredHeight = value;
    }

    public int getDesiredFrameRate()
    {
        return _desiredFrameRate;
    }

    public void setDesiredFrameRate(int value)
    {
        _desiredFrameRate = value;
    }

    /**
     * Gets whether captured frames are painted black.
     */
    public boolean getIsMuted()
    {
        return _isMuted;
    }

    public void setIsMuted(boolean value)
    {
        _isMuted = value;
    }

    /**
     * Gets whether the local preview is hidden.
     */
    public boolean getIsPreviewMuted()
    {
        return _isPreviewMuted;
    }

    public void setIsPreviewMuted(boolean value)
    {
        _isPreviewMuted = value;
    }

    /**
     * Adds a listener that gets each captured frame, with this provider.
     */
    public void addOnFrame(DoubleAction<VideoCaptureProvider, VideoBuffer> value)
    {
        _onFrame = Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(DoubleAction<VideoCaptureProvider, VideoBuffer> value)
    {
        _onFrame = Delegate.remove(_onFrame, value);
    }

    protected void raiseFrame(VideoBuffer buffer)
    {
        // Copied to a local so that a listener removed between the null check and the call cannot
        // leave a null to invoke.
        DoubleAction<VideoCaptureProvider, VideoBuffer> onFrame = _onFrame;
        if (onFrame != null)
        {
            onFrame.invoke(this, buffer);
        }
    }

    public abstract String getLabel();

    public abstract String[] getDeviceNames();

    /**
     * Gets the view that shows the local preview.
     */
    public abstract Object getPreviewControl();

    public abstract int getFrontDeviceNumber();

    public abstract int getRearDeviceNumber();

    public abstract void initialize(VideoCaptureInitializeArgs args);

    public abstract void destroy();

    public abstract boolean start();

    public abstract void stop();

    private boolean _started;
    private boolean _destroyed;

    /**
     * Starts once; a started provider is not started again.
     */
    synchronized boolean startInternal()
    {
        if (!_started && !_destroyed)
        {
            // The flag takes start()'s result, so a start that returns false can be tried again.
            _started = start();
        }
        return _started;
    }

    synchronized void stopInternal()
    {
        // The flag is cleared before stop() runs, so a repeated call does not stop twice.
        if (_started)
        {
            _started = false;
            stop();
        }
    }

    /**
     * Stops, then destroys, once.
     */
    synchronized void destroyInternal()
    {
        // Stopping first means destroy() never runs on a started provider. Once destroyed,
        // startInternal refuses to start.
        stopInternal();
        if (!_destroyed)
        {
            // The flag is set before destroy() is called, so a nested call on the same thread,
            // which the reentrant lock lets in, does not destroy twice.
            _destroyed = true;
            destroy();
        }
    }
}
