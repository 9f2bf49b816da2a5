package fm.video;

class PreviewVisibilityTask implements Runnable {
	final AndroidPreview target;
	final AndroidPreview preview;
	final boolean visible;
	
	PreviewVisibilityTask(AndroidPreview target, AndroidPreview preview, boolean visible) {
		this.target = target;
		this.preview = preview;
		this.visible = visible;
	}
	
	@Override
	public void run() {
		
		// The flag is stored as hidden, so true removes target's view and false adds it back.
		preview.hidden = visible;
		if (preview.hidden) {
			target.container.removeView(target.view);
		} else {
			target.container.addView(target.view);
		}
	}

}
