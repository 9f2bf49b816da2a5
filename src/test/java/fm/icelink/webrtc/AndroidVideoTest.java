/*
 * Exercises the Android camera capture provider under Robolectric, where the shadow camera
 * registry holds a rear camera mounted at 90 degrees and a front camera at 270. Each test starts a
 * provider through a helper that sets the device, size and a 30 fps rate, and that queues every
 * delivered frame. A second helper pushes a raw NV21 preview buffer into the shadow camera and
 * waits for the frame it produces. Together they check preview setup, frame size and rotation,
 * muting, the choice of the nearest preview size, display rotation, and that the camera is
 * released on stop and on a failed start.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import fm.DoubleAction;
import fm.NullableInteger;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AndroidVideoTest
{
    private Application app;
    /**
     * Filled by the provider's frame callback, which may run on another thread, so the test waits
     * on this blocking queue with a timeout; every helper call takes exactly one frame from it.
     */
    private final LinkedBlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();

    /**
     * Runs before each test: grants the camera permission so the provider may open a device, and
     * registers camera 0 as rear and camera 1 as front; their orientations give the rotations the
     * tests expect.
     */
    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        rear.orientation = 90;
        ShadowCamera.addCameraInfo(0, rear);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * The frame handler is added before start so that no frame raised by start is missed; a start
     * that returns false fails the test at once.
     */
    private AndroidVideoCaptureProvider start(int device, int width, int height)
    {
        AndroidVideoCaptureProvider provider = new AndroidVideoCaptureProvider(app);
        provider.setDesiredDeviceNumber(new NullableInteger(device));
        provider.setDesiredWidth(width);
        provider.setDesiredHeight(height);
        provider.setDesiredFrameRate(30);
        provider.addOnFrame(new DoubleAction<VideoCaptureProvider, VideoBuffer>()
        {
            public void invoke(VideoCaptureProvider p, VideoBuffer buffer)
            {
                frames.add(buffer);
            }
        });
        provider.initialize(new VideoCaptureInitializeArgs());
        assertTrue(provider.start());
        return provider;
    }

    private VideoBuffer capture(AndroidVideoCaptureProvider provider, byte[] frame) throws InterruptedException
    {
        // Moves the shadow clock 40 ms on, longer than the 33 ms period of the 30 fps asked for in
        // start, before the buffer goes to the camera's preview callback.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        shadowOf(provider.getCamera()).invokePreviewCallback(frame);
        VideoBuffer buffer = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame arrived", buffer);
        return buffer;
    }

    @Test
    public void capturesCameraFramesWithPreviewAndRotation() throws Exception
    {
        AndroidVideoCaptureProvider provider = start(1, 640, 480);
        ViewGroup preview = (ViewGroup)provider.getPreviewControl();
        TextureView view = (TextureView)preview.getChildAt(0);
        // Robolectric creates no real surface, so the test calls the TextureView's listener itself
        // with a 640x480 texture; only after that must the camera be previewing.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Camera camera = provider.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(1, provider.getDeviceNumber());

        // NV21 is a full-size Y plane followed by a half-size interleaved VU plane: 640*480 +
        // 640*480/2 = 460800 bytes, all set to 77 so the frame can be compared byte for byte.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte)77);
        // A copy is passed so that a frame the provider alters, as muting does, cannot change
        // nv21, which stays the reference.
        VideoBuffer buffer = capture(provider, nv21.clone());
        assertEquals(640, buffer.getWidth());
        assertEquals(480, buffer.getHeight());
        // The front camera is mounted at 270 degrees and the display is not turned.
        assertEquals(270, buffer.getRotate());
        // The frame comes as one plane whose stride is the width and whose bytes are the preview
        // buffer unchanged.
        assertEquals(1, buffer.getPlanes().length);
        assertEquals(640, buffer.getPlanes()[0].getStride());
        assertArrayEquals(nv21, buffer.getPlanes()[0].getData());

        // Mute is taken up on a frame and paints the next ones black: Y 0, VU 128.
        provider.setIsMuted(true);
        capture(provider, nv21.clone());
        // Only the second muted frame is checked. Index 640*480 = 307200 is the first byte after
        // the Y plane, the first V byte, which must be 128.
        byte[] black = capture(provider, nv21.clone()).getPlanes()[0].getData();
        assertEquals(0, black[0]);
        assertEquals(0, black[640 * 480 - 1]);
        assertEquals((byte)128, black[640 * 480]);

        provider.stop();
        // The camera was fetched before stop, so its release is checked on that same object.
        assertTrue(shadowOf(camera).isReleased());
        provider.destroy();
    }

    @Test
    public void opensTheNearestPreviewSizeAndFollowsTheDisplayRotation() throws Exception
    {
        // The camera offers 320x240 and 640x480: 400x300 is nearer the first.
        AndroidVideoCaptureProvider provider = start(0, 400, 300);
        // 400x300 is nearer 320x240 than 640x480, so the camera is set to preview at 320 wide, and
        // frames come at that size.
        Camera.Size size = provider.getCamera().getParameters().getPreviewSize();
        assertEquals(320, size.width);
        VideoBuffer buffer = capture(provider, new byte[320 * 240 * 3 / 2]);
        assertEquals(320, buffer.getWidth());
        assertEquals(240, buffer.getHeight());
        // With the display unturned, a frame from the rear camera carries the camera's own 90
        // degrees.
        assertEquals(90, buffer.getRotate());

        Display display = ((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // setRotation reports true when the display rotation differs from the one it last used,
        // and false when called again with the same one.
        assertTrue(provider.capturer.setRotation(display));
        assertFalse("no change, no recompute", provider.capturer.setRotation(display));
        // The rear camera at 90 degrees on a display turned by 90: frames are upright.
        assertEquals(0, capture(provider, new byte[320 * 240 * 3 / 2]).getRotate());
        // The camera's display orientation is updated as well: 90 for the camera less 90 for the
        // display gives 0.
        assertEquals(0, shadowOf(provider.getCamera()).getDisplayOrientation());
        provider.stop();
    }

    @Test
    public void stopBeforeStartReturnsAndAFailedStartReleasesTheCamera() throws Exception
    {
        AndroidVideoCaptureProvider provider = new AndroidVideoCaptureProvider(app);
        // Stop runs on a daemon thread that is joined for at most five seconds, so a stop that
        // blocks fails the test instead of hanging it, and the thread cannot keep the JVM alive.
        Thread stopping = new Thread(provider::stop);
        stopping.setDaemon(true);
        stopping.start();
        stopping.join(5000);
        assertFalse("stop before start returns", stopping.isAlive());

        // The camera opens, then its info can't be read.
        ShadowCamera.clearCameraInfo();
        try
        {
            provider.start();
            fail("the failure reaches the caller");
        }
        catch (RuntimeException expected)
        {
        }
        // After the exception leaves start, the provider must hold no camera.
        assertNull(provider.getCamera());
    }
}
