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
}
