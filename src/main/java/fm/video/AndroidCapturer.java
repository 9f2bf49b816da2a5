/*
 * Opens an Android camera, sets NV21 preview frames at the supported size and frame-rate range
 * nearest the desired ones, and hands each frame to a CaptureEvent on a separate delivery thread.
 * The constructor sets up the preview control and an orientation listener. initialize computes
 * frameInterval and turns the listener on, and destroy turns it off. start and stop open and
 * release the camera. Frames pass between threads through pendingFrame, guarded by frameLock,
 * while capturing and captureStopped carry the start and stop handshake with FrameDeliveryThread.
 */
package fm.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.util.Locale;

public class AndroidCapturer {

	/**
	 * Null whenever no capture is running; start opens it and stop releases and clears it.
	 */
	Camera camera = null;
	float frameInterval = 0;
	long lastTimestamp = -1;
	/**
	 * Read by FrameDeliveryThread as its loop condition; set true before the thread starts and
	 * false by stopCaptureThread.
	 */
	boolean capturing = false;
	/**
	 * Set false before the delivery thread starts and true by that thread as its last step, so
	 * stopCaptureThread can wait for the loop to end.
	 */
	boolean captureStopped = true;
	private Thread captureThread;
	Object frameLock = new Object();
	/**
	 * Latest frame waiting for the delivery thread, read and cleared under frameLock; null means
	 * no new frame is waiting.
	 */
	byte[] pendingFrame = null;
	AndroidPreview preview = null;
	/**
	 * Degrees in the range 0 to 359, computed in setRotation and stamped on each delivered buffer.
	 */
	int rotation = 0;
	/**
	 * Display rotation last acted on; -1 forces the next setRotation call to recompute.
	 */
	private int lastRotation = -1;
	Display display;
	private OrientationEventListener orientationListener;

//#region Properties

	public Camera getCamera() {
		return camera;
	}
	
	private String label;
	/**
	* Gets the label of the video provider.
	*/
	public String getLabel() {
		return label;
	}

	/**
	 * Index of the camera start last opened, or 0 before that; setRotation reads it to look up the
	 * camera's mounting orientation.
	 */
	private int deviceNumber;

	public int getDeviceNumber() {
		return deviceNumber;
	}

	/**
	 * Index of the camera to open; -1 asks chooseDeviceNumber for the first front-facing camera.
	 * The field starts at 0, so device 0 is chosen unless this is set.
	 */
	private int desiredDeviceNumber;
	public int getDesiredDeviceNumber() {
		return desiredDeviceNumber;
	}

	public void setDesiredDeviceNumber(int value) {
		desiredDeviceNumber = value;
	}
	
	private int desiredWidth;
	/**
	* Gets the desired width of the video provider.
	 */
	public int getDesiredWidth() {
		return desiredWidth;
	}

	/**
	* Sets the desired width of the video provider.
	 */
	public void setDesiredWidth(int width) {
		desiredWidth = width;
	}

	private int desiredHeight;
	/**
	* Gets the desired height of the video provider.
	 */
	public int getDesiredHeight() {
		return desiredHeight;
	}

	/**
	* Sets the desired height of the video provider.
	 */
	public void setDesiredHeight(int height) {
		desiredHeight = height;
	}

	private int desiredFrameRate;
	/**
	* Gets the desired frame rate of the video provider.
	 */
	public int getDesiredFrameRate() {
		return desiredFrameRate;
	}

	/**
	* Sets the desired frame rate of the video provider.
	 */
	public void setDesiredFrameRate(int frameRate) {
		desiredFrameRate = frameRate;
	}


	private boolean isMuted;
	
	public boolean getIsMuted() {
		return isMuted;
	}

	
	public void setIsMuted(boolean value) {
		isMuted = value;
	}
	
	private boolean isPreviewMuted;


	public boolean getIsPreviewMuted() {
		return isPreviewMuted;
	}

	
	public void setIsPreviewMuted(boolean value) {
		isPreviewMuted = value;
	}

	/**
	* Enumerate the video capture device names.
	*/
	public String[] getDeviceNames() {
		// Entry i describes the camera that Camera.open(i) opens; a camera facing neither way gets
		// the generic name.
		int deviceCount = Camera.getNumberOfCameras();

		String[] deviceNames = new String[deviceCount];

		Camera.CameraInfo info = new Camera.CameraInfo();

	    for (int deviceIndex = 0; deviceIndex < deviceCount; deviceIndex++) {
	    		Camera.getCameraInfo(deviceIndex, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        			deviceNames[deviceIndex] = "Rear Camera";
	        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
        			deviceNames[deviceIndex] = "Front Camera";
	        } else {
        			deviceNames[deviceIndex] = "Camera";
	        }
	    }

		return deviceNames;
	}

	/**
	* Get the Android preview control.
	 */
	public Object getPreviewControl() {
		return preview.getControl();
	}

	/**
	* Get the Android front camera device number.
	*/
	public int getFrontDeviceNumber() {
		// Returns the first front-facing index, or 0 when there is none, so a result of 0 does not
		// prove that a front camera exists.
		Camera.CameraInfo info = new Camera.CameraInfo();
	    for (int deviceIndex = 0; deviceIndex < Camera.getNumberOfCameras(); deviceIndex++) {
	        Camera.getCameraInfo(deviceIndex, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            return deviceIndex;
	        }
	    }
		return 0;
	}

	/**
	* Get the Android rear camera device number.
	*/
	public int getRearDeviceNumber() {
		// Like getFrontDeviceNumber, this returns 0 both for a rear camera at index 0 and when no
		// rear camera exists.
		Camera.CameraInfo info = new Camera.CameraInfo();
	    for (int deviceIndex = 0; deviceIndex < Camera.getNumberOfCameras(); deviceIndex++) {
	        Camera.getCameraInfo(deviceIndex, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	            return deviceIndex;
	        }
	    }
		return 0;
	}

	/**
	* Creates the video provider.
	*/
	public AndroidCapturer(Context context, Scale previewScale, TextureView videoOutput) {
		// The check is skipped for a null context; sneakyThrow lets this checked Exception leave a
		// constructor that declares none.
		if (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			throw sneakyThrow(new Exception("Video capture permission has not been granted. Please add android.permission.CAMERA to your application manifest."));
		}
		
		videoOutput.addOnAttachStateChangeListener(new ViewAttachListener(this));
		
		preview = new AndroidPreview(context.getApplicationContext(), previewScale, videoOutput);
		// The display is kept so later setRotation calls can read the current screen rotation. At
		// this point deviceNumber is still 0, so the first rotation uses device 0's mounting.
		display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setRotation(display);
		
		orientationListener = new OrientationChangeListener(this, context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	* Initializes the video provider.
	*/
	public void initialize() {
		// Milliseconds between frames; for example, 30 fps gives 33.33. Float division means a
		// frame rate of 0 yields infinity rather than an exception.
		frameInterval = (1000.0f / getDesiredFrameRate());
		
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			System.out.println("Orientation event listener cannot detect orientation changes!");
		}
	}

	/**
	* Destroys the video provider.
	*/
	public void destroy() {
		// Only the orientation listener is turned off; a running capture still needs its own call
		// to stop.
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}
	
//#region Capture Controls

	/**
	* Start capturing with the video provider and raise the CaptureEvent to deliver frames to the library.
	 */
	public boolean start(CaptureEvent captureEvent) {
		boolean ret = false;

		int deviceNumber = chooseDeviceNumber();

        if (deviceNumber == -1) {
        		// Camera not found.
        		ret = false;
        } else {
        		this.deviceNumber = deviceNumber;
			camera = Camera.open(deviceNumber);
			try {

	        Camera.Parameters parameters = camera.getParameters();

        		// NV21 puts a full-size luma plane first and the interleaved chroma after it, and
        		// FrameDeliveryThread relies on that layout when it blanks muted frames.
        		parameters.setPreviewFormat(ImageFormat.NV21);

	        Camera.Size previewSize = null;
	        // -1 marks that no size has been picked yet, since real deltas are never negative.
	        int previewSizeDelta = -1;
	        
	        for (Camera.Size supportedPreviewSize: parameters.getSupportedPreviewSizes()) {
		        	// Scores each size by the sum of its width and height differences; for a
		        	// desired 640x480, 640x480 scores 0 and 800x600 scores 280. On a tie the size
		        	// listed first is kept, because the test is strictly less.
		        	int delta = Math.abs(supportedPreviewSize.width - getDesiredWidth()) + Math.abs(supportedPreviewSize.height - getDesiredHeight());
		        	if (previewSizeDelta == -1 || delta < previewSizeDelta) {
		        		previewSizeDelta = delta;
		        		previewSize = supportedPreviewSize;
		        	}
	        }
	        if (previewSize != null) {
		        	Log.i("fm.android.video", String.format(Locale.getDefault(), "Setting camera preview size - %dx%d", previewSize.width, previewSize.height));
		        	parameters.setPreviewSize(previewSize.width, previewSize.height);
	        }
	        
	        
	        
	        int[] fpsRange = null;
	        int fpsRangeDelta = -1;
	        for (int[] supportedFpsRange: parameters.getSupportedPreviewFpsRange()) {
		        	// Camera FPS ranges are in thousandths of a frame per second, so the desired
		        	// rate is scaled by 1000; at 30 fps, [15000, 30000] scores 15000 and [30000,
		        	// 30000] scores 0.
		        	int delta = Math.abs(supportedFpsRange[0] - (getDesiredFrameRate() * 1000)) + Math.abs(supportedFpsRange[1] - (getDesiredFrameRate() * 1000));
		        	if (fpsRangeDelta == -1 || delta < fpsRangeDelta) {
		        		fpsRangeDelta = delta;
		        		fpsRange = supportedFpsRange;
		        	}
	        }	        
	        if (fpsRange != null) {
		        	Log.i("fm.android.video", String.format(Locale.getDefault(), "Setting camera FPS range - min %d, max %d", (int) (fpsRange[0] / 1000.0f), (int) (fpsRange[1] / 1000.0f)));
	        		parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
	        }

	        // The parameters are applied before the preview size is read back, so the thread
	        // receives the size the camera accepted.
	        camera.setParameters(parameters);
        		// The thread starts before the preview callback is set and blocks on frameLock, so it
        		// is already waiting when the first preview frame is stored. Frames have the size
        		// the camera was given, which can differ from the desired one.
        		Camera.Size frameSize = camera.getParameters().getPreviewSize();
        		startCaptureThread(captureEvent, frameSize.width, frameSize.height);
	        camera.setPreviewCallback(new PreviewFrameCallback(this));
	        label = camera.toString();
			preview.setCamera(camera);
			
			// Resetting lastRotation makes setRotation recompute for the camera just opened, whose
			// facing and mounting can differ from device 0's used at construction.
			lastRotation = -1;
			setRotation(display);
			} catch (RuntimeException ex) {
				// Releases the camera and ends the delivery thread, then lets the failure go on.
				stop();
				// Rethrowing hands the original failure to the caller instead of returning false.
				throw ex;
			}

			ret = true;
        }

		return ret;
	}

	/**
	* Stop capturing with the video provider.
	 */
	public void stop() {
		// Works when no camera is open, which lets start's failure path call it. The preview
		// callback is removed before release, and the delivery thread is stopped last.
		preview.setCamera(null);
		
		if (camera != null) {
	        camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		stopCaptureThread();
	}
	
	/**
	 * Returns true only when the display rotation differs from the last one handled; otherwise
	 * nothing is changed.
	 */
	public boolean setRotation(Display display) {
		boolean rotationChanged = false;
		int displayRotation = display.getRotation();
		if (displayRotation != lastRotation) {
			lastRotation = displayRotation;
			Camera.CameraInfo info = new Camera.CameraInfo();
		    Camera.getCameraInfo(deviceNumber, info);

	        int degrees = 0;
	        switch (displayRotation) {
	            case Surface.ROTATION_90: degrees = 90; break;
	            case Surface.ROTATION_180: degrees = 180; break;
	            case Surface.ROTATION_270: degrees = 270; break;
	        }

	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            // Front camera example: mounted at 270 with the display at 90 gives (270 + 90) %
	            // 360 = 0.
	            int result = (info.orientation + degrees) % 360;
	            rotation = result;
	            // The front preview is mirrored, so the display uses the inverse angle: 90 becomes
	            // 270, and 0 stays 0 through the final modulo.
	            result = (360 - result) % 360;
	            
	            if (camera != null) {
		            camera.setDisplayOrientation(result);
	            }
	            
	            if (preview != null) {
	            		preview.setCameraRotation(result);
	            }
	        } else {
		        // Rear camera example: mounted at 90 with the display at 270 gives (90 - 270 +
		        // 360) % 360 = 180; adding 360 keeps the value non-negative before the modulo.
		        int result = (info.orientation - degrees + 360) % 360;
	            rotation = result;
	            
	            if (camera != null) {
		            camera.setDisplayOrientation(result);
	            }
	            
	            if (preview != null) {
            			preview.setCameraRotation(result);
	            }
	        }
	        
	        rotationChanged = true;
		}
		return rotationChanged;
	}

	private void startCaptureThread(CaptureEvent captureEvent, int width, int height) {
    		// Both flags are set before the thread starts, so its loop condition holds at the
    		// first check and stopCaptureThread knows to wait for it.
    		capturing = true;
    		captureStopped = false;

    		captureThread = new FrameDeliveryThread(this, width, height, captureEvent);
		captureThread.start();
	}

	private int chooseDeviceNumber() {
		// -1 means no device has been chosen yet; the end of the method maps it to 0.
		int outDeviceNumber = -1;
		int cameraCount = Camera.getNumberOfCameras();

		Camera.CameraInfo info = new Camera.CameraInfo();

		// Desired device number specified.
        if (getDesiredDeviceNumber() != -1) {
        		// Match desired device number if possible.
	    		for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
			    	// A desired index at or beyond the camera count never matches, so device 0 is
			    	// used.
			    	if (cameraIndex == getDesiredDeviceNumber()) {
			    		outDeviceNumber = cameraIndex;
			    		break;
			    	}
	        }
        } else {
	        	// Desired device number not specified.
	        	// Prefer front camera.
		    for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
		    		Camera.getCameraInfo(cameraIndex, info);
		        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		        		outDeviceNumber = cameraIndex;
		            break;
		        }
		    }
        }

		if (outDeviceNumber == -1) {
			outDeviceNumber = 0;
		}

		return outDeviceNumber;
	}

	private void stopCaptureThread() {
    		// Clearing capturing first ends the thread's loop at its next check.
    		capturing = false;
    		// The thread may not be waiting yet when the first notify goes out, so the notify
    		// repeats every 10 ms until captureStopped is set. A woken thread with no pending
    		// frame gets null data, skips delivery and then sees capturing false.
    		while (!captureStopped) {
    			synchronized (frameLock) {
	    			frameLock.notify();
    			}
    			try {
    				Thread.sleep(10);
    			} catch (Exception e) { }
    		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original Throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
