/*
 * Carries the clock rate and channel count that AudioStream takes from the chosen codec
 * registration; a render provider copies them before its own initialize runs.
 */
package fm.icelink.webrtc;

/**
 * Provides data to initialize audio rendering.
 */
public class AudioRenderInitializeArgs
{
    private int _clockRate;
    private int _channels;

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public int getChannels()
    {
        return _channels;
    }

    public void setChannels(int value)
    {
        _channels = value;
    }
}
