package fm.icelink.webrtc;

/**
 * What a codec instance is made for: encoding local media, decoding a peer's, or packetizing
 * encoded frames for a link.
 */
public enum CodecUsage
{
    Encoder,
    Decoder,
    Packetizer
}
