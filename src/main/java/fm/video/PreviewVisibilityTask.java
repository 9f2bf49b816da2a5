/*
 * Sets the hidden flag on one preview, then removes or re-adds another preview's view in that
 * preview's container. Android requires view changes like these to run on the UI thread.
 */
package fm.video;

class PreviewVisibilityTask implements Runnable {
	final AndroidPreview target;
	final AndroidPreview preview;
	final boolean hidden;
	
	PreviewVisibilityTask(AndroidPreview target, AndroidPreview preview, boolean hidden) {
		this.target = target;
		this.preview = preview;
		this.hidden = hidden;
	}
	
	@Override
	public void run() {
		
		// True removes target's view and false adds it back.
		preview.hidden = hidden;
		if (preview.hidden) {
			target.container.removeView(target.view);
		} else {
			target.container.addView(target.view);
		}
	}

}
