/*
 * Runs under Robolectric to test Android audio capture and playback without hardware. Capture uses
 * a fake built-in mic and a shadow AudioRecord source that delivers a continuous 1 kHz tone at
 * 44100 Hz mono, while the provider is asked for 48000 Hz stereo; frames arrive through a callback
 * queue and are compared with the ideal tone at the new rate. Playback tests listen to bytes
 * written to shadow AudioTracks. The dropping test installs HeldAudioTrack so the playback head is
 * set by the test, which makes the number of queued frames, frames written minus head,
 * predictable.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioProfile;
import android.media.AudioRecord;
import android.media.AudioTrack;

import fm.DoubleAction;
import fm.audio.AndroidRenderer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioTest
{
    /** An AudioTrack whose playback head stays where the test puts it. */
    @Implements(AudioTrack.class)
    public static class HeldAudioTrack extends ShadowAudioTrack
    {
        /**
         * Static because Robolectric creates the shadow instance; the test sets it directly before
         * each render it checks.
         */
        static int head;

        @Implementation
        protected int getPlaybackHeadPosition()
        {
            return head;
        }
    }

    @After
    public void tearDown()
    {
        // Clears the tone source so it cannot feed later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void capturesAToneResampledToTheDesiredRateAndChannels() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Without the record permission, capture cannot start.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC)
            .setProfiles(Arrays.asList(new AudioProfile(AudioFormat.ENCODING_PCM_16BIT, new int[] { 44100 }, new int[] { AudioFormat.CHANNEL_IN_MONO }, new int[0], AudioProfile.AUDIO_ENCAPSULATION_TYPE_NONE))).build();
        // What a device reports; Robolectric's builder leaves the port's lists empty.
        Object port = ReflectionHelpers.getField(mic, "mPort");
        ReflectionHelpers.setField(port, "mSamplingRates", new int[] { 44100 });
        ReflectionHelpers.setField(port, "mChannelMasks", new int[] { AudioFormat.CHANNEL_IN_MONO });
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
        shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(Arrays.asList(mic));
        // A 1 kHz tone at 44100 Hz mono, continuous across reads.
        final int[] written = { 0 };
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                // Each 16-bit sample is written low byte first, size / 2 samples per read.
                for (int i = 0; i < size / 2; i++, written[0]++)
                {
                    short s = (short)Math.round(10000 * Math.sin(2 * Math.PI * 1000 * written[0] / 44100.0));
                    data[offset + 2 * i] = (byte)s;
                    data[offset + 2 * i + 1] = (byte)(s >> 8);
                }
                try
                {
                    // Each read takes at least 5 ms; an interrupt is ignored and the full size is
                    // still returned.
                    Thread.sleep(5);
                }
                catch (InterruptedException ignored)
                {
                }
                return size;
            }
        });

        AndroidAudioCaptureProvider provider = new AndroidAudioCaptureProvider(app);
        provider.setDesiredClockRate(48000);
        provider.setDesiredChannels(2);
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
        provider.addOnFrame(new DoubleAction<AudioCaptureProvider, AudioBuffer>()
        {
            public void invoke(AudioCaptureProvider p, AudioBuffer buffer)
            {
                // Copies only the valid slice starting at the buffer's index, so the queued bytes
                // stay fixed whatever happens to the buffer later.
                frames.add(Arrays.copyOfRange(buffer.getData(), buffer.getIndex(), buffer.getIndex() + buffer.getLength()));
            }
        });
        provider.initialize(new AudioCaptureInitializeArgs());
        assertTrue(provider.start());
        // Only one input device is registered, so it is device 0.
        assertEquals(0, provider.getDeviceNumber());
        // poll returns null after five seconds without a frame, which fails at the writes below.
        byte[] first = frames.poll(5, TimeUnit.SECONDS), second = frames.poll(5, TimeUnit.SECONDS);
        provider.stop();
        int after = frames.size();
        Thread.sleep(50);
        // The frame count is taken right after stop and must not grow over the next 50 ms.
        assertEquals("no frame after stop", after, frames.size());

        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(first);
        both.write(second);
        short[] samples = AudioBuffer.shortsFromBinary(both.toByteArray());
        // The 44100 Hz mono tone, read in separate buffers, arrives as one continuous stereo tone
        // at 48000 Hz.
        assertEquals(0, first.length % 4);
        assertTrue(samples.length > 1000);
        for (int k = 0; k < samples.length / 2; k++)
        {
            // The mono source is copied to both channels, so left and right match sample for
            // sample.
            assertEquals(samples[2 * k], samples[2 * k + 1]);
            // Stereo frame k should match the tone sampled at k/48000 s, within 40 of an amplitude
            // of 10000; this holds across the join of the two frames only if resampling keeps its
            // state between reads.
            assertEquals("frame " + k, 10000 * Math.sin(2 * Math.PI * 1000 * k / 48000.0), samples[2 * k], 40);
        }
    }

    @Test
    public void playsBuffersThroughAnAudioTrack()
    {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        final ArrayList<AudioFormat> formats = new ArrayList<AudioFormat>();
        // The listener receives the bytes and the format of every AudioTrack write.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) ->
        {
            played.write(data, 0, data.length);
            formats.add(format);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try
        {
            AndroidAudioRenderProvider provider = new AndroidAudioRenderProvider();
            AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
            args.setClockRate(16000);
            args.setChannels(1);
            provider.initializeInternal(args);
            byte[] data = AudioBuffer.binaryFromShorts(new short[] { 9, 100, -200, 300, 9 });
            // Index 2 and length 6 pick the middle three samples, so the guard values of 9 at both
            // ends must not be played.
            provider.render(new AudioBuffer(data, 2, 6));
            provider.destroy();
            assertArrayEquals(new short[] { 100, -200, 300 }, AudioBuffer.shortsFromBinary(played.toByteArray()));
            assertEquals(16000, formats.get(0).getSampleRate());
            assertEquals(AudioFormat.CHANNEL_OUT_MONO, formats.get(0).getChannelMask());
        }
        finally
        {
            // The listener is registered statically, so it is removed even if an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    @Config(shadows = HeldAudioTrack.class)
    public void dropsBuffersWhileTooMuchIsQueued()
    {
        final int[] writes = { 0 };
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> writes[0]++;
        ShadowAudioTrack.addAudioDataListener(listener);
        try
        {
            // 250 ms at 8000 Hz mono: at most 2000 frames queued, trimmed down to 1000.
            AndroidRenderer renderer = new AndroidRenderer();
            renderer.setClockRate(8000);
            renderer.setChannels(1);
            renderer.initialize();
            fm.audio.Buffer buffer = new fm.audio.Buffer();
            // 2000 bytes is 1000 mono 16-bit frames per render.
            buffer.setData(new byte[2000]);
            buffer.setLength(2000);
            HeldAudioTrack.head = 0;
            for (int i = 0; i < 5; i++)
            {
                renderer.render(buffer);
            }
            // 0, 1000 and 2000 frames queued are written; 3000 starts the trimming.
            assertEquals(3, writes[0]);
            // Nothing more was written, so 3000 frames stay written; a head of 1500 leaves 1500
            // queued.
            HeldAudioTrack.head = 1500;
            renderer.render(buffer);
            assertEquals("1500 queued is still above 1000", 3, writes[0]);
            // A head of 2000 leaves 1000 queued, which is not above the trim target, so this
            // render writes.
            HeldAudioTrack.head = 2000;
            renderer.render(buffer);
            assertEquals(4, writes[0]);
            renderer.destroy();
        }
        finally
        {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
