package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * The base of the capture providers, the counterpart of RenderProvider.
 */
public abstract class CaptureProvider extends Dynamic
{
}
