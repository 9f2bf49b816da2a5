/*
 * Converts video frames to and from BufferedImage. bufferToBufferedImage reads the first plane
 * either as packed 3-byte RGB or as NV21 luma followed by interleaved chroma, converts each pixel
 * and writes it to its rotated position. bufferedImageToBuffer packs an image back into one RGB
 * plane, so a decoded frame always comes back as RGB.
 */
package fm.icelink.webrtc;

import java.awt.image.BufferedImage;

/**
 * Between video frames (NV21 or packed RGB planes) and desktop images.
 */
class ImageUtility
{
    /**
     * The frame upright (turned by its rotation); null when it has no picture. A preview frame is
     * drawn as the others are.
     */
    public static BufferedImage bufferToBufferedImage(VideoBuffer buffer, boolean isPreview)
    {
        int width = buffer.getWidth(), height = buffer.getHeight();
        if (width <= 0 || height <= 0 || buffer.getPlanes() == null || buffer.getPlanes().length == 0)
        {
            return null;
        }
        VideoPlane plane = buffer.getPlane();
        byte[] data = plane.getData();
        int index = plane.getIndex();
        // A plane whose stride holds at least 3 bytes per pixel is taken as RGB; anything narrower
        // is read as NV21 with a row length equal to the width.
        boolean rgb = plane.getStride() >= width * 3;
        // Brings negative angles into 0..359, so -90 becomes 270.
        int rotate = ((buffer.getRotate() % 360) + 360) % 360;
        BufferedImage image = new BufferedImage(rotate % 180 == 0 ? width : height, rotate % 180 == 0 ? height : width, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int r, g, b;
                if (rgb)
                {
                    int p = index + y * plane.getStride() + x * 3;
                    r = data[p] & 0xFF;
                    g = data[p + 1] & 0xFF;
                    b = data[p + 2] & 0xFF;
                }
                else
                {
                    // BT.601 from the Y plane and the interleaved V and U below it.
                    int uv = index + width * height + (y / 2) * width + (x / 2) * 2;
                    // Each 2x2 block of pixels shares one V,U pair: for a 4x2 frame, pixel (3,1)
                    // reads its V and U at index + 8 + 0 + 2.
                    double luma = 1.164 * ((data[index + y * width + x] & 0xFF) - 16), v = (data[uv] & 0xFF) - 128, u = (data[uv + 1] & 0xFF) - 128;
                    r = clamp(luma + 1.596 * v);
                    g = clamp(luma - 0.813 * v - 0.391 * u);
                    b = clamp(luma + 2.018 * u);
                }
                // Rotation is clockwise: at 90 degrees a 4x2 frame becomes a 2x4 image and source
                // pixel (0,0) lands at (1,0), the top right.
                int tx = rotate == 90 ? height - 1 - y : rotate == 180 ? width - 1 - x : rotate == 270 ? y : x;
                int ty = rotate == 90 ? x : rotate == 180 ? height - 1 - y : rotate == 270 ? width - 1 - x : y;
                image.setRGB(tx, ty, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    private static int clamp(double value)
    {
        // Rounds first, then limits to 0..255, so 255.6 gives 255 and -3.2 gives 0.
        return (int)Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The image as a frame of one packed RGB plane.
     */
    static VideoBuffer bufferedImageToBuffer(BufferedImage image)
    {
        int width = image.getWidth(), height = image.getHeight();
        byte[] data = new byte[width * height * 3];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // getRGB returns packed ARGB; the byte casts keep red, green and blue and drop
                // alpha.
                int pixel = image.getRGB(x, y), p = (y * width + x) * 3;
                data[p] = (byte)(pixel >> 16);
                data[p + 1] = (byte)(pixel >> 8);
                data[p + 2] = (byte)pixel;
            }
        }
        return new VideoBuffer(width, height, new VideoPlane(data, width * 3, 0, data.length));
    }
}
