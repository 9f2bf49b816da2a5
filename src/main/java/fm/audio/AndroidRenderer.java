/*
 * Plays 16-bit PCM buffers through a streaming AudioTrack while bounding playback latency. Callers
 * set clock rate and channels, call initialize to derive queue limits and start the track, pass
 * each buffer to render, then call destroy. Render estimates queued frames from frames written
 * minus the playback head, and once the estimate passes the limit it drops incoming buffers until
 * the queue drains to half the limit.
 */
package fm.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.Locale;

public class AndroidRenderer {

	private static int defaultAudioStreamType = AudioManager.STREAM_MUSIC;
	/**
	 * Read only inside initialize, so a change affects renderers initialized afterwards.
	 */
	private static int maxQueueLengthMillis = 250;
	
	private int audioStreamType;
	private int clockRate, channels, bytesPerSample = 2;
	private AudioTrack track;
	private int maxQueueFrames = 0;
	private int trimToFrames = 0;
	private int maxQueueBytes = 0;
	/**
	 * When true, render drops buffers; it is cleared only after the queue falls to trimToFrames,
	 * so dropping does not flip on and off around a single threshold.
	 */
	private boolean trimming = false;
	private long framesWritten = 0;
	
	// get/set
	
	public static int getDefaultAudioStreamType() {
		return defaultAudioStreamType;
	}

	public static void setDefaultAudioStreamType(int defaultAudioStreamType) {
		AndroidRenderer.defaultAudioStreamType = defaultAudioStreamType;
	}
	
	public int getAudioStreamType() {
		return audioStreamType;
	}

	public void setAudioStreamType(int audioStreamType) {
		this.audioStreamType = audioStreamType;
	}

	public AndroidRenderer() {
		setAudioStreamType(AndroidRenderer.getDefaultAudioStreamType());
	}
	
	public static void setMaxQueueLengthMillis(int maxMillis) {
		maxQueueLengthMillis = maxMillis;
	}
	
	public static int getMaxQueueLengthMillis() {
		return maxQueueLengthMillis;
	}
	
	public int getClockRate() {
		return clockRate;
	}
	
	public int getChannels() {
		return channels;
	}
	
	public void setClockRate(int value) {
		clockRate = value;
	}
	
	public void setChannels(int value) {
		channels = value;
	}
	
	public void initialize() {
		Log.i("fm.android.audio", String.format(Locale.getDefault(), "Audio render: %dHz, %d channels", getClockRate(), getChannels()));
		float maxMillis = ((float)maxQueueLengthMillis / 1000.0f);
		// Example: 250 ms at 48000 Hz stereo gives 12000 max frames, a 6000 frame trim target and
		// 48000 bytes.
		maxQueueFrames = (int)(maxMillis * (float)getClockRate());
		trimToFrames = (int)((maxMillis * (float)getClockRate()) / 2.0f);
		maxQueueBytes = maxQueueFrames * getChannels() * bytesPerSample;
		Log.d("fm.android.audio", String.format(Locale.getDefault(), "Audio render queue limits: %d max frames (%d bytes)", maxQueueFrames, maxQueueBytes));
		int channelMap = AudioFormat.CHANNEL_OUT_STEREO;
		// Any channel count other than 1 is played as stereo.
		if (getChannels() == 1) channelMap = AudioFormat.CHANNEL_OUT_MONO;
		int bufferSize = AudioTrack.getMinBufferSize(getClockRate(), channelMap, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(getAudioStreamType(), getClockRate(), channelMap, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
	}
	
	public void render(Buffer buffer) {
		// Applies to whichever thread calls render.
		if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		int position = track.getPlaybackHeadPosition();
		// Both values count frames, so the difference approximates frames still waiting to play.
		long queuedFrames = framesWritten - position;
		if (trimming && (queuedFrames <= trimToFrames)) {
			trimming = false;
		}
		else if (!trimming && queuedFrames > maxQueueFrames) {
			Log.d("fm.android.audio", String.format(Locale.getDefault(), "Audio render queue exceeded %d frames. Trimming to %d frames.", maxQueueFrames, trimToFrames));
			trimming = true;
		}
		if (!trimming) {
			track.write(buffer.getData(), buffer.getIndex(), buffer.getLength());
			// Example: 1920 bytes of stereo 16-bit audio adds 480 frames.
			framesWritten += buffer.getLength() / (bytesPerSample * getChannels());
		}
	}
	
	public void destroy() {
		// Guards against destroy being called before initialize created a track.
		if (track != null) {
			track.stop();
			track.release();
		}
	}
	
}
