package fm.icelink.webrtc;

import android.content.Context;

import fm.audio.AndroidCapturer;
import fm.audio.CaptureEvent;

/**
 * Captures audio on Android.
 */
public class AndroidAudioCaptureProvider extends AudioCaptureProvider implements CaptureEvent
{
    /**
     * Gets the default audio source.
     * @return The default audio source.
     */
    public static int getDefaultAudioSource()
    {
        return AndroidCapturer.getDefaultAudioSource();
    }

    /**
     * Sets the default audio source.
     * @param value The default audio source.
     */
    public static void setDefaultAudioSource(int value)
    {
        AndroidCapturer.setDefaultAudioSource(value);
    }

    /**
     * Gets a value indicating whether to use the acoustic echo canceler.
     * @return A value indicating whether to use the acoustic echo canceler.
     */
    public static boolean getDefaultUseAcousticEchoCanceler()
    {
        return AndroidCapturer.getDefaultUseAcousticEchoCanceler();
    }

    /**
     * Sets a value indicating whether to use the acoustic echo canceler.
     * @param value A value indicating whether to use the acoustic echo canceler.
     */
    public static void setDefaultUseAcousticEchoCanceler(boolean value)
    {
        AndroidCapturer.setDefaultUseAcousticEchoCanceler(value);
    }

    /**
     * Gets a value indicating whether to use the automatic gain control.
     * @return A value indicating whether to use the automatic gain control.
     */
    public static boolean getDefaultUseAutomaticGainControl()
    {
        return AndroidCapturer.getDefaultUseAutomaticGainControl();
    }

    /**
     * Sets a value indicating whether to use the automatic gain control.
     * @param value A value indicating whether to use the automatic gain control.
     */
    public static void setDefaultUseAutomaticGainControl(boolean value)
    {
        AndroidCapturer.setDefaultUseAutomaticGainControl(value);
    }

    /**
     * Gets a value indicating whether to use the noise suppressor.
     * @return A value indicating whether to use the noise suppressor.
     */
    public static boolean getDefaultUseNoiseSuppressor()
    {
        return AndroidCapturer.getDefaultUseNoiseSuppressor();
    }

    /**
     * Sets a value indicating whether to use the noise suppressor.
     * @param value A value indicating whether to use the noise suppressor.
     */
    public static void setDefaultUseNoiseSuppressor(boolean value)
    {
        AndroidCapturer.setDefaultUseNoiseSuppressor(value);
    }

    /**
     * Gets the audio source.
     * @return The audio source.
     */
    public int getAudioSource()
    {
        return capturer.getAudioSource();
    }

    /**
     * Sets the audio source.
     * @param value The audio source.
     */
    public void setAudioSource(int value)
    {
        capturer.setAudioSource(value);
    }

    /**
     * Gets a value indicating whether to use the acoustic echo canceler.
     * @return A value indicating whether to use the acoustic echo canceler.
     */
    public boolean getUseAcousticEchoCanceler()
    {
        return capturer.getUseAcousticEchoCanceler();
    }

    /**
     * Sets a value indicating whether to use the acoustic echo canceler.
     * @param value A value indicating whether to use the acoustic echo canceler.
     */
    public void setUseAcousticEchoCanceler(boolean value)
    {
        capturer.setUseAcousticEchoCanceler(value);
    }

    /**
     * Gets a value indicating whether to use the automatic gain control.
     * @return A value indicating whether to use the automatic gain control.
     */
    public boolean getUseAutomaticGainControl()
    {
        return capturer.getUseAutomaticGainControl();
    }

    /**
     * Sets a value indicating whether to use the automatic gain control.
     * @param value A value indicating whether to use the automatic gain control.
     */
    public void setUseAutomaticGainControl(boolean value)
    {
        capturer.setUseAutomaticGainControl(value);
    }

    /**
     * Gets a value indicating whether to use the noise suppressor.
     * @return A value indicating whether to use the noise suppressor.
     */
    public boolean getUseNoiseSuppressor()
    {
        return capturer.getUseNoiseSuppressor();
    }

    /**
     * Sets a value indicating whether to use the noise suppressor.
     * @param value A value indicating whether to use the noise suppressor.
     */
    public void setUseNoiseSuppressor(boolean value)
    {
        capturer.setUseNoiseSuppressor(value);
    }

    /**
     * Stays null if the constructor failed, and every later call on this provider then throws a
     * NullPointerException.
     */
    private AndroidCapturer capturer;

    /**
     * Stays null unless start found that the device clock rate differs from the desired one. A
     * null resampler is passed as-is to resampleAndConvert.
     */
    private Resampler resampler;

    /**
     * Creates an Android audio capture provider.
     * @param androidContext The Android context.
     */
    public AndroidAudioCaptureProvider(Context androidContext)
    {
        // A failed capturer is logged rather than thrown, so the provider is still constructed,
        // with a null capturer.
        try
        {
            capturer = new AndroidCapturer(androidContext);
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not create Android audio capturer.", ex);
        }
    }

    @Override
    public void initialize(AudioCaptureInitializeArgs args)
    {
        // -1 is passed when no device number is desired.
        capturer.setDesiredDeviceNumber(getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : -1);
        capturer.setDesiredClockRate(getDesiredClockRate());
        capturer.setDesiredChannels(getDesiredChannels());
        capturer.initialize();
    }

    @Override
    public void destroy()
    {
        capturer.destroy();
    }

    @Override
    public boolean start()
    {
        // The desired device is applied again here because it may have been changed after
        // initialize.
        capturer.setDesiredDeviceNumber(getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : -1);

        boolean response = capturer.start(this);
        // Reports the device that was actually opened, which can differ from the desired one.
        setDeviceNumber(capturer.getDeviceNumber());

        // A resampler is only created when the rates differ. For example, a device running at
        // 44100 Hz with 48000 Hz desired gets a 44100 to 48000 resampler.
        if (capturer.getClockRate() != getDesiredClockRate())
        {
            resampler = new Resampler(capturer.getClockRate(), getDesiredClockRate());
        }

        return response;
    }

    @Override
    public void stop()
    {
        capturer.stop();
    }

    @Override
    public void onBufferCaptured(fm.audio.Buffer data)
    {
        try
        {
            // The new AudioBuffer keeps a reference to the captured array, index and length; the
            // samples are not copied here.
            AudioBuffer audioBuffer = new AudioBuffer(data.getData(), data.getIndex(), data.getLength());

            // Converts from the capturer's channel count to the desired one. On failure the frame
            // is dropped and logged, and no frame is raised.
            if (Resampler.resampleAndConvert(audioBuffer, resampler, capturer.getChannels(), getDesiredChannels()))
            {
                raiseFrame(audioBuffer);
            }
            else
            {
                fm.Log.error("Could not resample/convert captured Android audio.");
            }
        }
        catch (Exception ex)
        {
            // Exceptions are caught so that one bad buffer is logged and dropped instead of
            // propagating back into the capturer's callback.
            fm.Log.error("Could not process captured Android audio.", ex);
        }
    }

    @Override
    public String getLabel()
    {
        return this.capturer.getLabel();
    }

    @Override
    public String[] getDeviceNames()
    {
        // Always reports exactly one device, named by the capturer's label.
        return new String[] { getLabel() };
    }
}
