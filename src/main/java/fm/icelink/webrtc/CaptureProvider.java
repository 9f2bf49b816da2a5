package fm.icelink.webrtc;

import fm.Dynamic;
import fm.NullableInteger;

/**
 * The base of the capture providers, the counterpart of RenderProvider: the device wanted and the
 * one opened.
 */
public abstract class CaptureProvider extends Dynamic
{
    private NullableInteger _desiredDeviceNumber = new NullableInteger(null);
    private int _deviceNumber;

    public NullableInteger getDesiredDeviceNumber()
    {
        return _desiredDeviceNumber;
    }

    public void setDesiredDeviceNumber(NullableInteger value)
    {
        _desiredDeviceNumber = value;
    }

    /**
     * Gets the device that was opened, which can differ from the desired one.
     */
    public int getDeviceNumber()
    {
        return _deviceNumber;
    }

    protected void setDeviceNumber(int value)
    {
        _deviceNumber = value;
    }
}
