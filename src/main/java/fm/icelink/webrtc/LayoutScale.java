package fm.icelink.webrtc;

/**
 * How a video fills its view: Contain fits all of it, Cover fills the view and crops, Stretch
 * fills the view and distorts.
 */
public enum LayoutScale
{
    Contain,
    Cover,
    Stretch
}
