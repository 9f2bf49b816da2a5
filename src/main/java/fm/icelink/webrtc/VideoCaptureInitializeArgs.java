package fm.icelink.webrtc;

/**
 * Provides data to initialize video capture.
 */
public class VideoCaptureInitializeArgs
{
}
