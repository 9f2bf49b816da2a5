/*
 * Checks that the provider paints a rendered frame into its Swing panel, and that its context menu
 * changes how the frame is scaled. A 40x30 frame of one colour is rendered into a 200x100 panel
 * under Contain. The centre and the side edge are sampled, then the edge is sampled again after
 * the "Stretch" menu item is clicked.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * The Swing panel, painted headless into an image.
 */
public class PanelVideoRenderProviderTest
{
    /**
     * Paints the whole panel into a new ARGB image of the panel's size and reads one pixel; any
     * pixel the panel does not paint stays 0.
     */
    private static int paintedAt(VideoPanel panel, int x, int y)
    {
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        panel.paint(image.getGraphics());
        return image.getRGB(x, y);
    }

    @Test
    public void renderedColourFillsThePanelAtTheScaleTheMenuChooses() throws Exception
    {
        PanelVideoRenderProvider provider = new PanelVideoRenderProvider(LayoutScale.Contain);
        VideoPanel panel = (VideoPanel)provider.getControl();
        panel.setSize(200, 100);
        VideoRenderInitializeArgs args = new VideoRenderInitializeArgs();
        args.setLocalStream(new LocalMediaStream(null, null));
        provider.initializeInternal(args);
        // An empty task waits behind anything that initialization already queued on the Swing
        // event thread, so that work is done before frames arrive.
        EventQueue.invokeAndWait(() -> { });

        byte[] rgb = new byte[40 * 30 * 3];
        for (int p = 0; p < 40 * 30; p++)
        {
            // Each pixel is the bytes 220, 30, 60, which as an opaque ARGB value is 0xFFDC1E3C,
            // the value the asserts expect.
            rgb[p * 3] = (byte)220;
            rgb[p * 3 + 1] = 30;
            rgb[p * 3 + 2] = 60;
        }
        // The stride is 40 * 3 = 120 bytes per row, and the plane spans the whole 3600-byte array.
        provider.render(new VideoBuffer(40, 30, new VideoPlane(rgb, 40 * 3, 0, rgb.length)));
        assertEquals(40, panel.getImage().getWidth());
        assertEquals(0xFFDC1E3C, paintedAt(panel, 100, 50));
        // Contain draws 4:3 into 200x100 as 133x100, leaving the sides empty.
        assertEquals(0, paintedAt(panel, 5, 50));

        for (java.awt.Component item : provider._contextMenu.getMenu().getComponents())
        {
            if (item instanceof AbstractButton && ((AbstractButton)item).getText().equals("Stretch"))
            {
                ((AbstractButton)item).doClick();
            }
        }
        // Stretch fills all 200x100, so the side pixel that Contain left empty now has the frame
        // colour.
        assertEquals(0xFFDC1E3C, paintedAt(panel, 5, 50));
    }
}
