/*
 * Records 16-bit PCM from one Android input device and hands it to a capture thread. Settings are
 * made first: static defaults are copied into each new instance, then the per-instance and desired
 * setters apply, and initialize lists the input devices. start picks a device, takes the rate and
 * channel count nearest the desired ones that the device lists, opens the recorder, adds the
 * requested effects, and runs an AudioCaptureTask on a new thread. The capturing flag is shared
 * with that thread, and stop clears it, waits for the thread and then frees everything that start
 * opened.
 */
package fm.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Records 16-bit PCM from an Android input device with an AudioRecord, read on the thread of an
 * AudioCaptureTask. It opens the rate and channel count (mono or stereo) nearest the desired ones
 * that the device allows; the caller converts from those.
 */
public class AndroidCapturer {
	/**
	 * Instance fields read these defaults only when they are initialized, so changing a default
	 * later affects only capturers created after the change.
	 */
	private static int defaultAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	private static boolean defaultUseAcousticEchoCanceler, defaultUseAutomaticGainControl, defaultUseNoiseSuppressor;

	/**
	 * Volatile so that the capture thread sees a false written by stop on another thread.
	 */
	volatile boolean capturing = false;
	AudioRecord audioRecord;
	private Thread captureThread;
	private ArrayList<AudioEffect> effects = new ArrayList<AudioEffect>();
	private AudioManager audioManager;
	private AudioDeviceInfo[] devices = new AudioDeviceInfo[0];
	private int audioSource = defaultAudioSource;
	private boolean useAcousticEchoCanceler = defaultUseAcousticEchoCanceler, useAutomaticGainControl = defaultUseAutomaticGainControl, useNoiseSuppressor = defaultUseNoiseSuppressor;
	/**
	 * -1 picks the first device. Rate and channels stay 0 until set, and nearest then chooses the
	 * listed value closest to 0.
	 */
	private int desiredDeviceNumber = -1, desiredClockRate, desiredChannels;
	/**
	 * Set by start to what was actually opened, which can differ from the desired values.
	 */
	private int deviceNumber, clockRate, channels;
	private String label = "Microphone";

	public static int getDefaultAudioSource() {
		return defaultAudioSource;
	}

	public static void setDefaultAudioSource(int value) {
		defaultAudioSource = value;
	}

	public static boolean getDefaultUseAcousticEchoCanceler() {
		return defaultUseAcousticEchoCanceler;
	}

	public static void setDefaultUseAcousticEchoCanceler(boolean value) {
		defaultUseAcousticEchoCanceler = value;
	}

	public static boolean getDefaultUseAutomaticGainControl() {
		return defaultUseAutomaticGainControl;
	}

	public static void setDefaultUseAutomaticGainControl(boolean value) {
		defaultUseAutomaticGainControl = value;
	}

	public static boolean getDefaultUseNoiseSuppressor() {
		return defaultUseNoiseSuppressor;
	}

	public static void setDefaultUseNoiseSuppressor(boolean value) {
		defaultUseNoiseSuppressor = value;
	}

	public int getAudioSource() {
		return audioSource;
	}

	public void setAudioSource(int value) {
		audioSource = value;
	}

	public boolean getUseAcousticEchoCanceler() {
		return useAcousticEchoCanceler;
	}

	public void setUseAcousticEchoCanceler(boolean value) {
		useAcousticEchoCanceler = value;
	}

	public boolean getUseAutomaticGainControl() {
		return useAutomaticGainControl;
	}

	public void setUseAutomaticGainControl(boolean value) {
		useAutomaticGainControl = value;
	}

	public boolean getUseNoiseSuppressor() {
		return useNoiseSuppressor;
	}

	public void setUseNoiseSuppressor(boolean value) {
		useNoiseSuppressor = value;
	}

	/**
	 * -1 takes the first input device.
	 */
	public void setDesiredDeviceNumber(int value) {
		desiredDeviceNumber = value;
	}

	public void setDesiredClockRate(int value) {
		desiredClockRate = value;
	}

	public void setDesiredChannels(int value) {
		desiredChannels = value;
	}

	public int getDeviceNumber() {
		return deviceNumber;
	}

	/**
	 * Gets the clock rate that start opened.
	 */
	public int getClockRate() {
		return clockRate;
	}

	/**
	 * Gets the channel count that start opened.
	 */
	public int getChannels() {
		return channels;
	}

	public String getLabel() {
		return label;
	}

	public AndroidCapturer(Context context) {
		// Checked once, at construction, so a missing permission fails here and not later when the
		// recorder opens.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Audio capture permission has not been granted. Please add android.permission.RECORD_AUDIO to your application manifest.");
		}
		audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Reads the input devices that start chooses from.
	 */
	public void initialize() {
		// Must run before start. Without it the list stays empty, start opens at the desired rate
		// and channel count, and no preferred device is set.
		devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		Log.i("fm.android.audio", String.format(Locale.getDefault(), "Audio capture: %d input devices, %dHz and %d channels desired", devices.length, desiredClockRate, desiredChannels));
	}

	public void destroy() {
		if (capturing) {
			stop();
		}
		devices = new AudioDeviceInfo[0];
	}

	/**
	 * Opens the desired device at the nearest rate and channel count it allows, and starts the
	 * capture thread. A device that lists none takes the desired ones.
	 */
	public boolean start(CaptureEvent captureEvent) {
		// A desired number that is negative or past the end falls back to 0. For example, 5 with
		// two devices opens device 0.
		deviceNumber = desiredDeviceNumber >= 0 && desiredDeviceNumber < devices.length ? desiredDeviceNumber : 0;
		// With no devices listed there is no device, and the steps below use the desired values
		// and keep the old label.
		AudioDeviceInfo device = deviceNumber < devices.length ? devices[deviceNumber] : null;
		clockRate = nearest(device == null ? null : device.getSampleRates(), desiredClockRate);
		// The count is capped at 2 because only mono and stereo configurations are built. For
		// example, listed counts {1, 4} with 4 desired give 4, which becomes 2.
		channels = Math.min(2, nearest(device == null ? null : device.getChannelCounts(), desiredChannels));
		if (device != null) {
			label = String.valueOf(device.getProductName());
		}
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		// getMinBufferSize returns 0 or a negative value for a format it cannot open, so any such
		// result ends start with false.
		int minBufferSize = AudioRecord.getMinBufferSize(clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			Log.e("fm.android.audio", String.format(Locale.getDefault(), "Audio capture at %dHz with %d channels is not supported.", clockRate, channels));
			return false;
		}
		// Twice the minimum buffer gives slack between reads on the capture thread.
		audioRecord = new AudioRecord(audioSource, clockRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		// A recorder that failed to initialize is released at once, so stop later finds none to
		// stop.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			return false;
		}
		if (device != null) {
			audioRecord.setPreferredDevice(device);
		}
		int session = audioRecord.getAudioSessionId();
		// Each effect is attached only when it is requested and the platform reports it as
		// available. A create that returns null is skipped in enable.
		if (useAcousticEchoCanceler && AcousticEchoCanceler.isAvailable()) {
			enable(AcousticEchoCanceler.create(session));
		}
		if (useAutomaticGainControl && AutomaticGainControl.isAvailable()) {
			enable(AutomaticGainControl.create(session));
		}
		if (useNoiseSuppressor && NoiseSuppressor.isAvailable()) {
			enable(NoiseSuppressor.create(session));
		}
		// Recording starts before the flag is set and the thread runs, so the thread's first read
		// has a started recorder.
		audioRecord.startRecording();
		capturing = true;
		captureThread = new Thread(new AudioCaptureTask(this, clockRate, channels, minBufferSize, captureEvent), "fm.android.audio");
		captureThread.start();
		return true;
	}

	/**
	 * Ends the capture thread after its current read, then releases the recorder and effects.
	 */
	public void stop() {
		capturing = false;
		if (captureThread != null) {
			try {
				captureThread.join();
			} catch (InterruptedException ex) {
				// The interrupt status is restored, and the recorder and effects are still
				// released below.
				Thread.currentThread().interrupt();
			}
			captureThread = null;
		}
		// The effects are tied to the recorder's session and are released before the recorder.
		for (AudioEffect effect : effects) {
			effect.release();
		}
		effects.clear();
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void enable(AudioEffect effect) {
		if (effect != null) {
			effect.setEnabled(true);
			effects.add(effect);
		}
	}

	/**
	 * Returns the listed value closest to desired, or desired when the list is null or empty. A
	 * tie keeps the earlier value because of the strict less-than. For example, {44100, 48000}
	 * with 46050 desired gives a distance of 1950 to each, so 44100 is returned.
	 */
	private static int nearest(int[] allowed, int desired) {
		int best = -1;
		if (allowed != null) {
			for (int value : allowed) {
				if (best == -1 || Math.abs(value - desired) < Math.abs(best - desired)) {
					best = value;
				}
			}
		}
		return best == -1 ? desired : best;
	}
}
