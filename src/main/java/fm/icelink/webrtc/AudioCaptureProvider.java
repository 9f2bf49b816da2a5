/*
 * Base for audio sources: a subclass implements start, stop and destroy and calls raiseFrame with
 * each captured buffer, which reaches the listeners added through addOnFrame. The package-private
 * startInternal, stopInternal and destroyInternal wrap the abstract lifecycle methods under this
 * object's lock. Two flags make start run only when the source is not already started and never
 * after destroy, and make destroy run at most once.
 */
package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
 * Represents a source for capturing audio.
 */
public abstract class AudioCaptureProvider extends CaptureProvider
{
    private int _desiredClockRate;
    private int _desiredChannels;
    private DoubleAction<AudioCaptureProvider, AudioBuffer> _onFrame;
    private boolean _isMuted;

    public int getDesiredClockRate()
    {
        return _desiredClockRate;
    }

    public void setDesiredClockRate(int value)
    {
        _desiredClockRate = value;
    }

    public int getDesiredChannels()
    {
        return _desiredChannels;
    }

    public void setDesiredChannels(int value)
    {
        _desiredChannels = value;
    }

    /**
     * Gets whether captured audio is dropped.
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
     * Adds a listener that gets each captured buffer, with this provider.
     */
    public void addOnFrame(DoubleAction<AudioCaptureProvider, AudioBuffer> value)
    {
        _onFrame = Delegate.combine(_onFrame, value);
    }

    public void removeOnFrame(DoubleAction<AudioCaptureProvider, AudioBuffer> value)
    {
        _onFrame = Delegate.remove(_onFrame, value);
    }

    protected void raiseFrame(AudioBuffer buffer)
    {
        // Read once into a local, so a listener removed on another thread between the null check
        // and the call cannot lead to invoking null.
        DoubleAction<AudioCaptureProvider, AudioBuffer> onFrame = _onFrame;
        if (onFrame != null)
        {
            onFrame.invoke(this, buffer);
        }
    }

    public abstract String getLabel();

    public abstract String[] getDeviceNames();

    public abstract void initialize(AudioCaptureInitializeArgs args);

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
            // Keeps start's result, so a source that fails to start stays unstarted and a later
            // call tries again.
            _started = start();
        }
        return _started;
    }

    synchronized void stopInternal()
    {
        if (_started)
        {
            // The flag is cleared before stop runs, so a second call does nothing.
            _started = false;
            stop();
        }
    }

    /**
     * Stops, then destroys, once.
     */
    synchronized void destroyInternal()
    {
        // Stopping first means a started source always gets stop before destroy.
        stopInternal();
        if (!_destroyed)
        {
            _destroyed = true;
            destroy();
        }
    }
}
