package fm.icelink.webrtc;

/**
 * An audio codec; a library caller writes the codecs.
 */
public abstract class AudioCodec
{
    /**
     * Gets the key that encoded output is cached under.
     */
    public abstract String getKey();

    /**
     * Encodes a buffer into one or more frames.
     */
    protected abstract byte[][] encodeInternal(AudioBuffer buffer);
}
