/*
 * Holds a byte array with its stride, start index and length. The values are set once and read
 * through getters, and the array is kept as given, not copied.
 */
package fm.icelink.webrtc;

/**
 * A plane of a video frame.
 */
public class VideoPlane
{
    private byte[] _data;
    private int _stride;
    private int _index;
    private int _length;

    public VideoPlane(byte[] data, int stride, int index, int length)
    {
        _data = data;
        _stride = stride;
        _index = index;
        _length = length;
    }

    /**
     * All of the data, with no stride.
     */
    public VideoPlane(byte[] data)
    {
        // Stride 0, index 0 and the whole array's length.
        this(data, 0, 0, data.length);
    }

    public byte[] getData()
    {
        return _data;
    }

    public int getStride()
    {
        return _stride;
    }

    public int getIndex()
    {
        return _index;
    }

    public int getLength()
    {
        return _length;
    }
}
