package fm.video;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows the camera preview in a TextureView inside a container laid out for the scale. It starts
 * the preview once both the camera and the view's surface are there.
 */
class AndroidPreview implements TextureView.SurfaceTextureListener {
	boolean hidden = false;
	ViewGroup container;
	View view;
	private final Scale scale;
	private Camera camera;
	private SurfaceTexture surface;
	private int previewWidth, previewHeight, rotation;
	private boolean muted = false;

	AndroidPreview(Context context, Scale scale, TextureView textureView) {
		this.scale = scale;
		view = textureView;
		container = new FrameLayout(context) {
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				layoutView(right - left, bottom - top);
			}
		};
		textureView.setSurfaceTextureListener(this);
		container.addView(textureView);
	}

	Object getControl() {
		return container;
	}

	/**
	 * Stops the preview of the camera before, and starts the new one's when the surface allows.
	 */
	synchronized void setCamera(Camera value) {
		if (camera != null) {
			camera.stopPreview();
		}
		camera = value;
		if (camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			startPreview();
		}
		container.requestLayout();
	}

	void setCameraRotation(int degrees) {
		rotation = degrees;
		container.requestLayout();
	}

	/**
	 * Hides or shows the preview on the UI thread when the state changes.
	 */
	void setMuted(boolean value) {
		if (value != muted) {
			muted = value;
			new Handler(Looper.getMainLooper()).post(new PreviewVisibilityTask(this, this, value));
		}
	}

	private synchronized void startPreview() {
		if (camera != null && surface != null) {
			try {
				camera.setPreviewTexture(surface);
				camera.startPreview();
			} catch (Exception ex) {
				Log.e("fm.android.video", "Could not start the camera preview.", ex);
			}
		}
	}

	private void layoutView(int width, int height) {
		Rect frame = new Rect(0, 0, width, height);
		if (previewWidth > 0 && previewHeight > 0) {
			boolean turned = rotation == 90 || rotation == 270;
			frame = Scale.getScaledFrame(scale, width, height, turned ? previewHeight : previewWidth, turned ? previewWidth : previewHeight);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.EXACTLY));
		view.layout(frame.left, frame.top, frame.right, frame.bottom);
	}

	@Override
	public synchronized void onSurfaceTextureAvailable(SurfaceTexture value, int width, int height) {
		surface = value;
		startPreview();
	}

	@Override
	public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture value) {
		if (camera != null) {
			camera.stopPreview();
		}
		surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture value, int width, int height) {
		container.requestLayout();
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture value) {
		// Each new preview image needs no work here.
	}
}
