package fm.icelink;

import fm.Dynamic;

/**
 * The base of the arguments a media stream hands out, which name the stream.
 */
class BaseMediaStreamOutputArgs extends Dynamic
{
    private ICEMediaStream _mediaStream;

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
    }
}
