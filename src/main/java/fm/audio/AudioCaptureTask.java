/*
 * Runs the audio capture loop. While the capturer's flag stays set, it reads PCM chunks from the
 * capturer's recorder, wraps each successful read in a Buffer, and hands it to the callback. The
 * same byte array is passed to every Buffer.
 */
package fm.audio;

import android.os.Process;
import android.util.Log;

import java.util.Locale;

class AudioCaptureTask implements Runnable {

	final int clockRate, channels, minBufferSize;
	final CaptureEvent captureEvent;
	final AndroidCapturer capturer;
	
	AudioCaptureTask(AndroidCapturer capturer, int rate, int channels, int minBufferSize, CaptureEvent captureEvent) {
		this.capturer = capturer;
		clockRate = rate;
		this.channels = channels;
		this.minBufferSize = minBufferSize;
		this.captureEvent = captureEvent;
	}							
	
	@Override
	public void run() {		
		if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		// chunk by min buffer size if large enough, otherwise maintain a chunk size of ~100ms
		int chunkSize = (int)((float)clockRate * (float)channels * 0.1f * 2.0f);
		if (chunkSize < minBufferSize) {
			chunkSize = minBufferSize;
		}
		Log.d("fm.android.audio", String.format(Locale.getDefault(), "Capturing audio in %d byte chunks.", chunkSize));
		byte[] read = new byte[chunkSize];
		while (capturer.capturing) {
			int readSize = capturer.audioRecord.read(read, 0, read.length);
			// Zero or negative read results are skipped and the loop retries.
			if (readSize > 0) {
				try { 					
					Buffer buffer = new Buffer();
					buffer.setData(read);
					buffer.setIndex(0);
					buffer.setLength(readSize);
					captureEvent.onBufferCaptured(buffer);
				} 
				catch (Exception ex) {
					Log.e("fm.android.audio", "Could not resample/convert captured Android audio.", ex);
				}
			}
		}
	}
}
