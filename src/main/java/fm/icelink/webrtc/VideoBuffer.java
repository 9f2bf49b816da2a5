package fm.icelink.webrtc;

import java.util.HashMap;

/**
 * A video frame: its size, clockwise rotation in degrees and planes. One plane from Android
 * holds a whole NV21 frame; a plane whose stride is three bytes a pixel holds packed RGB.
 */
public class VideoBuffer
{
    private int _width;
    private int _height;
    private int _rotate;
    private VideoPlane[] _planes;

    public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes)
    {
        _width = width;
        _height = height;
        _rotate = rotate;
        _planes = planes;
    }

    public VideoBuffer(int width, int height, VideoPlane plane)
    {
        this(width, height, 0, new VideoPlane[] { plane });
    }

    /**
     * Encoded frames by codec key.
     */
    private final HashMap<String, byte[]> _encodedData = new HashMap<String, byte[]>();

    /**
     * Encodes at most once per codec key; a null result is not kept.
     */
    synchronized byte[] encode(VideoCodec codec)
    {
        byte[] data = _encodedData.get(codec.getKey());
        if (data == null && (data = codec.encodeInternal(this)) != null)
        {
            _encodedData.put(codec.getKey(), data);
        }
        return data;
    }

    /**
     * Null when nothing was encoded under the key.
     */
    synchronized byte[] getEncodedData(String key)
    {
        return _encodedData.get(key);
    }

    public VideoPlane getPlane()
    {
        return _planes[0];
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getRotate()
    {
        return _rotate;
    }

    public VideoPlane[] getPlanes()
    {
        return _planes;
    }
}
