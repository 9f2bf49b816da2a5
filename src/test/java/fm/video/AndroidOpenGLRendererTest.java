/*
 * Runs under Robolectric to check where the renderer places its GL view inside its FrameLayout
 * control for a given frame size and rotation. It also checks the rectangles that Scale computes
 * for Cover and Stretch.
 */
package fm.video;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidOpenGLRendererTest
{
    /**
     * Builds a frame with one plane of width * height * 3 / 2 bytes (460800 for 640x480) and a
     * stride equal to the width.
     */
    private static Buffer frame(int width, int height)
    {
        Plane plane = new Plane();
        plane.setData(new byte[width * height * 3 / 2]);
        plane.setLength(width * height * 3 / 2);
        plane.setStride(width);
        Buffer buffer = new Buffer();
        buffer.setWidth(width);
        buffer.setHeight(height);
        buffer.setPlanes(new Plane[] { plane });
        return buffer;
    }

    @Test
    public void rendersFramesIntoAGlViewSizedToContainThem()
    {
        AndroidOpenGLRenderer renderer = new AndroidOpenGLRenderer(RuntimeEnvironment.getApplication(), Scale.Contain);
        FrameLayout control = (FrameLayout)renderer.getControl();
        // Measure and layout give the control a size of 400x400 before rendering, and the view is
        // placed against that size.
        control.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, 400, 400);
        Buffer buffer = frame(640, 480);
        renderer.render(buffer);
        assertSame(renderer.glView, control.getChildAt(0));
        assertSame(buffer, renderer.glView.frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)renderer.glView.getLayoutParams();
        assertEquals(400, params.width);
        // 640x480 contained in 400x400 gives a width of 400 and a height of 400 * 480 / 640 = 300,
        // centred at (400 - 300) / 2 = 50 from the top.
        assertEquals(300, params.height);
        assertEquals(0, params.leftMargin);
        assertEquals(50, params.topMargin);

        // 320x240 turned 90 degrees is upright 240x320: into 1000x500 it is 375x500.
        control.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, 1000, 500);
        Buffer rotated = frame(320, 240);
        rotated.setRotate(90);
        renderer.render(rotated);
        params = (FrameLayout.LayoutParams)renderer.glView.getLayoutParams();
        assertEquals(375, params.width);
        assertEquals(500, params.height);
    }

    @Test
    public void scalesFramesIntoAContainer()
    {
        // Cover fills 400x400 with a 640x480 frame at a height of 400 and a width of about 533,
        // centred so x runs from -66 to 467; Stretch uses the whole container.
        assertEquals(new android.graphics.Rect(-66, 0, 467, 400), Scale.getScaledFrame(Scale.Cover, 400, 400, 640, 480));
        assertEquals(new android.graphics.Rect(0, 0, 400, 400), Scale.getScaledFrame(Scale.Stretch, 400, 400, 640, 480));
    }
}
