package fm.icelink.webrtc;

/**
 * A video frame: its size, clockwise rotation in degrees and planes. One plane from Android
 * holds a whole NV21 frame.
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
