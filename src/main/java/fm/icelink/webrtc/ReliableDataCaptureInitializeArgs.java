package fm.icelink.webrtc;

/**
 * Provides data to initialize reliable data capture.
 */
public class ReliableDataCaptureInitializeArgs {
}
