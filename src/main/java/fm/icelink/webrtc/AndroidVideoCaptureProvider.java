package fm.icelink.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.view.TextureView;

import fm.SingleAction;
import fm.SingleFunction;
import fm.video.AndroidCapturer;
import fm.video.CaptureEvent;
import fm.video.Scale;

/**
 * Captures video on Android.
 */
public class AndroidVideoCaptureProvider extends VideoCaptureProvider implements CaptureEvent
{
    /**
     * Assigned inside the UI-thread action in the constructor. It stays null if creation failed.
     */
    AndroidCapturer capturer;

    /**
     * Gets the capture Camera.
     * @return The capture Camera.
     */
    public Camera getCamera()
    {
        return capturer.getCamera();
    }

    /**
     * Static, so a single value is shared by all instances. It is written by setCreatePreview.
     */
    private static SingleFunction _createCameraView = null;

    /**
     * Gets the Android camera view.
     * @return The Android camera view.
     */
    public static SingleFunction getCreateCameraView()
    {
        return _createCameraView;
    }

    /**
     * Sets the Android camera view.
     * @param value The Android camera view.
     */
    public static void setCreatePreview(SingleFunction value)
    {
        _createCameraView = value;
    }

    /**
     * Creates an Android video capture provider.
     */
    public AndroidVideoCaptureProvider()
    {
        // Uses the Android context held by DefaultProviders.
        this(DefaultProviders.getAndroidContext());
    }

    /**
     * Creates an Android video capture provider.
     * @param previewLayoutScale The preview layout scale.
     */
    public AndroidVideoCaptureProvider(LayoutScale previewLayoutScale)
    {
        this(DefaultProviders.getAndroidContext(), previewLayoutScale);
    }

    /**
     * Creates an Android video capture provider.
     * @param previewLayoutScale The preview layout scale.
     * @param createCameraView The function to use to create the camera view.
     */
    public AndroidVideoCaptureProvider(LayoutScale previewLayoutScale, SingleFunction createCameraView)
    {
        this(DefaultProviders.getAndroidContext(), previewLayoutScale, createCameraView);
    }

    /**
     * Creates an Android video capture provider.
     * @param androidContext The Android context.
     */
    public AndroidVideoCaptureProvider(Context androidContext)
    {
        // Defaults the preview layout scale to Contain.
        this(androidContext, LayoutScale.Contain);
    }

    /**
     * Creates an Android video capture provider.
     * @param androidContext The Android context.
     * @param previewLayoutScale The preview layout scale.
     */
    public AndroidVideoCaptureProvider(Context androidContext, LayoutScale previewLayoutScale)
    {
        // No camera view factory is passed here.
        this(androidContext, previewLayoutScale, null);
    }

    /**
     * Creates an Android video capture provider.
     * @param androidContext The Android context.
     * @param previewLayoutScale The preview layout scale.
     * @param createCameraView The function to use to create the camera view.
     */
    public AndroidVideoCaptureProvider(Context androidContext, LayoutScale previewLayoutScale, SingleFunction createCameraView)
    {
        try
        {
            // Final copies of the parameters, so the anonymous SingleAction below can capture
            // them.
            final SingleFunction _createCameraView = createCameraView;
            final Context _androidContext = androidContext;
            final LayoutScale _previewLayoutScale = previewLayoutScale;

            // The capturer is constructed inside an action run through runOnUIThread. Exceptions
            // that reach the catch below are logged and leave capturer null.
            DefaultAndroidProviders.runOnUIThread(true, new SingleAction() {
                public void invoke(Object state)
                {
                    // The given camera view factory, else the static one, else a plain TextureView.
                    SingleFunction create = _createCameraView != null ? _createCameraView : getCreateCameraView();
                    TextureView cameraView = create != null ? (TextureView)create.invoke(_androidContext) : new TextureView(_androidContext);
                    capturer = new AndroidCapturer(_androidContext, Scale.valueOf(_previewLayoutScale.name()), cameraView);
                }
            });
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not create Android video capturer.", ex);
        }
    }

    @Override
    public void initialize(VideoCaptureInitializeArgs args)
    {
        // -1 is passed when no device number is desired.
        capturer.setDesiredDeviceNumber(getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : -1);
        capturer.setDesiredWidth(getDesiredWidth());
        capturer.setDesiredHeight(getDesiredHeight());
        capturer.setDesiredFrameRate(getDesiredFrameRate());
        capturer.initialize();
    }

    @Override
    public void destroy()
    {
        capturer.destroy();
    }

    @Override
    public boolean start()
    {
        // The desired device is applied again here because it may have been changed after
        // initialize, for example when switching cameras.
        capturer.setDesiredDeviceNumber(getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : -1);

        boolean response = capturer.start(this);
        // Reports the camera that was actually opened, which can differ from the desired one.
        setDeviceNumber(capturer.getDeviceNumber());

        return response;
    }

    @Override
    public void stop()
    {
        capturer.stop();
    }

    @Override
    public void onBufferCaptured(fm.video.Buffer data)
    {
        try
        {
            // Mute states are only synced when a frame arrives, and only when they differ. A
            // change therefore takes effect on the next captured frame.
            if (capturer.getIsMuted() != this.getIsMuted())
            {
                capturer.setIsMuted(this.getIsMuted());
            }
            if (capturer.getIsPreviewMuted() != this.getIsPreviewMuted())
            {
                capturer.setIsPreviewMuted(this.getIsPreviewMuted());
            }

            // One VideoPlane is built per native plane, in the same order.
            VideoPlane[] planes = new VideoPlane[data.getPlanes().length];
            for (int i = 0; i < data.getPlanes().length; i++)
            {
                fm.video.Plane plane = data.getPlanes()[i];
                planes[i] = new VideoPlane(plane.getData(), plane.getStride(), plane.getIndex(), plane.getLength());
            }

            // Width, height and rotation are passed through unchanged from the native buffer.
            VideoBuffer videoBuffer = new VideoBuffer(data.getWidth(), data.getHeight(), data.getRotate(), planes);

            raiseFrame(videoBuffer);
        }
        catch (Exception ex)
        {
            // A failed frame is logged and dropped so the exception does not propagate into the
            // capturer callback.
            fm.Log.error("Could not process captured Android video.", ex);
        }
    }

    @Override
    public String[] getDeviceNames()
    {
        return this.capturer.getDeviceNames();
    }

    @Override
    public String getLabel()
    {
        return this.capturer.getLabel();
    }

    @Override
    public Object getPreviewControl()
    {
        return this.capturer.getPreviewControl();
    }

    /**
     * Gets the device number of the front camera.
     * @return The device number of the front camera.
     */
    @Override
    public int getFrontDeviceNumber()
    {
        return this.capturer.getFrontDeviceNumber();
    }

    /**
     * Gets the device number of the rear camera.
     * @return The device number of the rear camera.
     */
    @Override
    public int getRearDeviceNumber()
    {
        return this.capturer.getRearDeviceNumber();
    }
}
