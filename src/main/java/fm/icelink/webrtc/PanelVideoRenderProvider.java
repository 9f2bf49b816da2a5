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
	public void initialize(final VideoRenderInitializeArgs args) {
		// This is posted to the AWT event queue, so it returns before the work runs. The work then
		// runs on the event dispatch thread, in order with other queued UI work.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (_contextMenu != null) {
					attachContextMenu(args);
				}
			}
		});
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
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (_contextMenu != null) {
					_contextMenu.detach();
				}
			}
		});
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
			new fm.SingleAction<Integer>() { public void invoke(Integer number) { _localMedia.setAudioDeviceNumber(number); } },
			new fm.SingleAction<Integer>() { public void invoke(Integer number) { _localMedia.setVideoDeviceNumber(number); } },
			new fm.SingleAction<Boolean>() { public void invoke(Boolean muted) { (_remoteMedia != null ? _remoteMedia : _localMedia).setAudioIsMuted(muted); } },
			new fm.SingleAction<Boolean>() { public void invoke(Boolean muted) { (_remoteMedia != null ? _remoteMedia : _localMedia).setVideoIsMuted(muted); } });

		// A local-only view also follows device changes. A remote view follows only mute state,
		// because no remote devices can be picked.
		if (_remoteMedia == null) {
			_localMedia.addOnAudioDeviceNumberChanged(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { _contextMenu.setAudioDeviceNumber(_localMedia.getAudioDeviceNumber()); } });
			_localMedia.addOnVideoDeviceNumberChanged(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { _contextMenu.setVideoDeviceNumber(_localMedia.getVideoDeviceNumber()); } });
			_localMedia.addOnAudioMuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onAudioMuteChange(media); } });
			_localMedia.addOnVideoMuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onVideoMuteChange(media); } });
			_localMedia.addOnAudioUnmuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onAudioMuteChange(media); } });
			_localMedia.addOnVideoUnmuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onVideoMuteChange(media); } });
		}
		else {
			_remoteMedia.addOnAudioMuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onAudioMuteChange(media); } });
			_remoteMedia.addOnVideoMuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onVideoMuteChange(media); } });
			_remoteMedia.addOnAudioUnmuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onAudioMuteChange(media); } });
			_remoteMedia.addOnVideoUnmuted(new fm.SingleAction<MediaStream>() { public void invoke(MediaStream media) { onVideoMuteChange(media); } });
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
