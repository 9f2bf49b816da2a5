package fm.video;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A video renderer which draws frames with an OpenGL view.
 */
public class AndroidOpenGLRenderer {

//#region Variables

	int lastWidth = 0;
	int lastHeight = 0;
	int lastFrameWidth = 0;
	int lastFrameHeight = 0;
	AndroidOpenGLView glView;
	private Scale scale;
	private FrameLayout container;

//#endregion

//#region Constructors

	/**
	* Creates a new OpenGL render provider.
	 */
	public AndroidOpenGLRenderer(Context context, Scale scale) {
		try {
			this.scale = scale;
			glView = new AndroidOpenGLView(context.getApplicationContext(), scale);
			container = new FrameLayout(context.getApplicationContext());
			FrameLayout.LayoutParams lp;
			// Contain starts at 0x0; render sizes and offsets the view once both container and
			// frame sizes are known.
			if (scale == Scale.Contain) {
				lp = new FrameLayout.LayoutParams(0, 0);
			} else {
				lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT);
			}
			container.addView(glView, lp);
		} catch (Exception ex) {
			Log.e("fm.android.video", "Could not create OpenGL render provider.", ex);
			ex.printStackTrace();
		}
	}

//#endregion

//#region Public Methods

	/**
	* Initializes the renderer.
	 */
	public void initialize() {
	}

	/**
	* Requests a draw of the specified video buffer.
	 */
	public void render(final Buffer buffer) {
		if (scale == Scale.Contain) {
			int width = container.getWidth();
			int height = container.getHeight();
			// A frame turned a quarter is laid out at its upright size.
			int frameWidth  = buffer.getRotate() % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
			int frameHeight = buffer.getRotate() % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
			
			// Skips zero sizes from before layout, and re-lays out only when a size changes, not
			// on every frame.
			if (width > 0 && height > 0 && frameWidth > 0 && frameHeight > 0 && 
				(width != lastWidth || height != lastHeight || frameWidth != lastFrameWidth || frameHeight != lastFrameHeight)) {
				lastWidth = width;
				lastHeight = height;
				lastFrameWidth = frameWidth;
				lastFrameHeight = frameHeight;
				
				Rect scaledFrame = Scale.getScaledFrame(scale, width, height, frameWidth, frameHeight);
				
				final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)glView.getLayoutParams();
				layoutParams.width = scaledFrame.width();
				layoutParams.height = scaledFrame.height();
				layoutParams.leftMargin = scaledFrame.left;
				layoutParams.topMargin = scaledFrame.top;
				
				try {
					// Layout params must be applied on the UI thread. The sync call blocks
					// rendering until they are, and any exception thrown there is only printed.
					runOnUIThread(true, new Runnable() {
						public void run() {
							glView.setLayoutParams(layoutParams);
						} 
					});
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		glView.render(buffer);
	}

	/**
	* Destroys the renderer.
	 */
	public void destroy() {
	}

	/**
	* Get the Android control.
	 */
	public Object getControl() {
		return container;
	}

	/**
	 * On the main thread the task runs inline. Elsewhere it is posted, and with requiresSync the
	 * caller waits on completingLock.
	 */
	public static void runOnUIThread(final boolean requiresSync, final Runnable method) {
		final Object completingLock = new Object();
		
		final UiTask syncMethod = new SyncUiTask(method, requiresSync, completingLock);
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		boolean uiThreadExit = false;
		
		if (mainHandler.getLooper().getThread() == Thread.currentThread()) {
			syncMethod.run();
			
			uiThreadExit = true;
		} else {
			// The lock is held from post to wait(), which releases it. A task that synchronizes on
			// it cannot finish before the wait begins.
			synchronized(completingLock) {
				mainHandler.post(syncMethod); 
				
				if (requiresSync) {
					try {
						completingLock.wait();
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// Proceed immediately.
				}
			}
		}
		
		// The task has completed here, so its exception can be passed on.
		if (requiresSync || uiThreadExit) {
			Exception ex = syncMethod.getException();
			if (ex != null) {
				throw sneakyThrow(ex);
			}
		}
	}

//#endregion	

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
