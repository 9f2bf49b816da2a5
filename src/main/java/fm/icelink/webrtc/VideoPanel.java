/*
 * A Swing panel whose setters store volatile fields and ask for a repaint, so other threads may
 * set them. paintComponent reads the current image, scales it by the layout mode, centers it,
 * clips it to the panel, and flips it when mirroring.
 */
package fm.icelink.webrtc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel that draws the latest image at its layout scale, mirrored when asked.
 */
public class VideoPanel extends JPanel
{
    private volatile LayoutScale _layoutScale;
    private volatile boolean _mirror;
    private volatile BufferedImage _image;

    public VideoPanel(LayoutScale layoutScale)
    {
        _layoutScale = layoutScale;
    }

    public LayoutScale getLayoutScale()
    {
        return _layoutScale;
    }

    public void setLayoutScale(LayoutScale value)
    {
        _layoutScale = value;
        repaint();
    }

    public boolean getMirror()
    {
        return _mirror;
    }

    public void setMirror(boolean value)
    {
        _mirror = value;
        repaint();
    }

    public BufferedImage getImage()
    {
        return _image;
    }

    public void setImage(BufferedImage value)
    {
        _image = value;
        repaint();
    }

    /**
     * Contain fits the whole image, Cover fills the panel and crops, Stretch fills it.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Read once into a local, so a setImage from another thread during painting cannot swap
        // the image halfway.
        BufferedImage image = _image;
        if (image == null)
        {
            return;
        }
        double scaleX = (double)getWidth() / image.getWidth(), scaleY = (double)getHeight() / image.getHeight();
        // For a 640x360 panel and a 320x240 image, scaleX is 2 and scaleY is 1.5. Contain uses
        // 1.5, giving 480x360 at x=80. Cover uses 2, giving 640x480 at y=-60, with the overflow
        // clipped.
        double scale = _layoutScale == LayoutScale.Contain ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        int width = _layoutScale == LayoutScale.Stretch ? getWidth() : (int)Math.round(image.getWidth() * scale);
        int height = _layoutScale == LayoutScale.Stretch ? getHeight() : (int)Math.round(image.getHeight() * scale);
        int x = (getWidth() - width) / 2, y = (getHeight() - height) / 2;
        Graphics2D g2 = (Graphics2D)g.create();
        g2.clipRect(0, 0, getWidth(), getHeight());
        // For a mirror, drawing from the right edge with a negative width flips the image
        // horizontally in place.
        g2.drawImage(image, _mirror ? x + width : x, y, _mirror ? -width : width, height, null);
        g2.dispose();
    }
}
