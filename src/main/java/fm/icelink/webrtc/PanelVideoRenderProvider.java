package fm.icelink.webrtc;

/**
 * Renders local and remote video streams.
 */
public class PanelVideoRenderProvider extends VideoRenderProvider {
	LocalMediaStream _localMedia;
	MediaStream _remoteMedia;
	private PanelVideoRenderer _renderer;
	private java.awt.Component _control;
	ContextMenu _contextMenu;

	/**
	 * Get a value indicating whether or not to mirror the video.
	 */
	public boolean getMirror() {
		// Mirroring is held only by the renderer, so this provider keeps no copy of it.
		return _renderer.getMirror();
	}

	/**
	 * Set a value indicating whether or not to mirror the video.
	 */
	public void setMirror(boolean value) {
		_renderer.setMirror(value);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 */
	public PanelVideoRenderProvider() {
		// The defaults are an enabled context menu and LayoutScale.Contain.
		this(false);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 * @param layoutScale The layout scale.
	 */
	public PanelVideoRenderProvider(LayoutScale layoutScale) {
		this(false, layoutScale);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 * @param disableContextMenu Whether or not to disable the context menu.
	 */
	public PanelVideoRenderProvider(boolean disableContextMenu) {
		this(disableContextMenu, LayoutScale.Contain);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 * @param disableContextMenu Whether or not to disable the context menu.
	 * @param layoutScale The layout scale.
	 */
	public PanelVideoRenderProvider(boolean disableContextMenu, LayoutScale layoutScale) {
		this(new PanelVideoRenderer(layoutScale), disableContextMenu);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 * @param renderer The underlying video renderer.
	 */
	public PanelVideoRenderProvider(PanelVideoRenderer renderer) {
		this(renderer, false);
	}

	/**
	 * Render(s) local and remote video streams into dockable panel.
	 * @param renderer The underlying video renderer.
	 * @param disableContextMenu Whether or not to disable the context menu.
	 */
	public PanelVideoRenderProvider(PanelVideoRenderer renderer, boolean disableContextMenu) {		
		_renderer = renderer;
		// The control is read once here, so getControl always returns this same panel.
		_control = (java.awt.Component)_renderer.getControl();

		if (!disableContextMenu) {
			_contextMenu = new ContextMenu();
		}
	}

	/**
	 * Initialize the provider.
	 */
	@Override
	public void initialize(VideoRenderInitializeArgs args) {
		// This is posted to the AWT event queue, so it returns before the work runs. The work then
		// runs on the event dispatch thread, in order with other queued UI work.
		java.awt.EventQueue.invokeLater(new PanelVideoRenderProvider$1(this, args));
	}

	/**
	 * Render the supplied buffer.
	 */
	@Override
	public void render(VideoBuffer buffer) {
		render(buffer, false);
	}

	/**
	 * Render the supplied buffer.
	 */
	public void render(VideoBuffer buffer, boolean isPreview) {
		// Frames are passed straight through on the calling thread and are not posted to the event
		// queue.
		_renderer.render(buffer, isPreview);
	}

	/**
	 * Destroy the provider.
	 */
	@Override
	public void destroy() {
		// Teardown is posted to the AWT event queue like initialize, so it runs after any UI work
		// queued before it.
		java.awt.EventQueue.invokeLater(new PanelVideoRenderProvider$2(this));
	}

	/**
	 * Gets the platform-specific panel control.
	 */
	@Override
	public Object getControl() {
		return _control;
	}

	/**
	 * The streams are stored first because the listeners attached below act on these fields.
	 */
	final void attachContextMenu(VideoRenderInitializeArgs args) {
		_localMedia = args.getLocalStream();
		_remoteMedia = args.getRemoteStream();

		// With a remote stream present, the menu gets index 0 and null device lists, so it shows
		// no device choices.
		int inputDeviceIndex = 0;
		int outputDeviceIndex = 0;
		String[] inputDevices = null;
		String[] outputDevices = null;

		if (_remoteMedia == null) {
			inputDeviceIndex = _localMedia.getAudioDeviceNumber();
			outputDeviceIndex = _localMedia.getVideoDeviceNumber();
			inputDevices = _localMedia.getAudioDeviceNames();
			outputDevices = _localMedia.getVideoDeviceNames();
		}

		_contextMenu.attach(
			_control,
			inputDeviceIndex,
			outputDeviceIndex,
			inputDevices,
			outputDevices,
			new PanelVideoRenderProvider$3(this),
			new PanelVideoRenderProvider$4(this),
			new PanelVideoRenderProvider$5(this),
			new PanelVideoRenderProvider$6(this));

		// A local-only view also follows device changes. A remote view follows only mute state,
		// because no remote devices can be picked.
		if (_remoteMedia == null) {
			_localMedia.addOnAudioDeviceNumberChanged(new PanelVideoRenderProvider$7(this));
			_localMedia.addOnVideoDeviceNumberChanged(new PanelVideoRenderProvider$8(this));
			_localMedia.addOnAudioMuted(new PanelVideoRenderProvider$9(this));
			_localMedia.addOnVideoMuted(new PanelVideoRenderProvider$10(this));
			_localMedia.addOnAudioUnmuted(new PanelVideoRenderProvider$11(this));
			_localMedia.addOnVideoUnmuted(new PanelVideoRenderProvider$12(this));
		}
		else {
			_remoteMedia.addOnAudioMuted(new PanelVideoRenderProvider$13(this));
			_remoteMedia.addOnVideoMuted(new PanelVideoRenderProvider$14(this));
			_remoteMedia.addOnAudioUnmuted(new PanelVideoRenderProvider$15(this));
			_remoteMedia.addOnVideoUnmuted(new PanelVideoRenderProvider$16(this));
		}
	}

	/**
	 * This reads the current state from the stream passed in, so it works for either the local or
	 * the remote stream.
	 */
	final void onAudioMuteChange(MediaStream media) {
		_contextMenu.setAudioMuted(media.getAudioIsMuted());
	}

	final void onVideoMuteChange(MediaStream media) {
		_contextMenu.setVideoMuted(media.getVideoIsMuted());
	}
}
