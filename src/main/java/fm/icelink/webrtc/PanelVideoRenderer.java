package fm.icelink.webrtc;

/**
 * Renders local and remote video streams.
 */
public class PanelVideoRenderer {
	private VideoPanel _panel;

	/**
	 * Get a value indicating whether or not to mirror the video.
	 */
	public boolean getMirror() {
		return _panel.getMirror();
	}

	/**
	 * Set a value indicating whether or not to mirror the video.
	 */
	public void setMirror(boolean value) {
		_panel.setMirror(value);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 */
	public PanelVideoRenderer(LayoutScale layoutScale) {
		// The renderer builds its own panel for this layout scale.
		this(new VideoPanel(layoutScale));
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 */
	public PanelVideoRenderer(VideoPanel panel) {
		_panel = panel;
		// This is set once, before any frame is drawn.
		_panel.setOpaque(false);
	}

	/**
	 * Render the supplied buffer.
	 */
	public void render(VideoBuffer buffer, boolean isPreview) {
		// When the conversion returns null, the panel keeps the last image it was given.
		java.awt.image.BufferedImage image = ImageUtility.bufferToBufferedImage(buffer, isPreview);

		if (image != null) {
			_panel.setImage(image);
		}
	}

	/**
	 * Gets the platform-specific panel control.
	 */
	public Object getControl() {
		// This is always the same panel passed in or built by the constructor.
		return _panel;
	}
}
