package fm.icelink.webrtc;

import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * The base of the WebRTC streams; whether a stream may bypass its codecs is the subclass's to keep.
 */
public abstract class BaseWebRTCStream extends Stream
{
    protected BaseWebRTCStream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean allowBypassCodec)
    {
        super(type, protocol, formats);
    }
}
