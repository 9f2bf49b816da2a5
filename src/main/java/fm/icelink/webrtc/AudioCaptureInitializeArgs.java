package fm.icelink.webrtc;

/**
 * Provides data to initialize audio capture.
 */
public class AudioCaptureInitializeArgs
{
}
