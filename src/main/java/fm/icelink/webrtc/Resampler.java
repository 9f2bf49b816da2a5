package fm.icelink.webrtc;

/**
 * Changes the clock rate of 16-bit PCM audio by linear interpolation. It keeps the last frame and
 * the read position between buffers, so a stream cut into buffers stays continuous.
 */
public class Resampler
{
    private final double _step;
    private double _position;
    private short[] _lastFrame;

    public Resampler(int inputRate, int outputRate)
    {
        _step = (double)inputRate / outputRate;
    }

    /**
     * Resamples the buffer in place. Frame -1 is the last frame of the previous buffer.
     */
    private void resample(AudioBuffer buffer, int channels)
    {
        short[] in = AudioBuffer.shortsFromBinary(buffer.getData(), buffer.getIndex(), buffer.getLength());
        int frames = in.length / channels;
        int outFrames = frames == 0 ? 0 : (int)Math.max(0, Math.ceil((frames - 1 - _position) / _step));
        short[] out = new short[outFrames * channels];
        for (int f = 0; f < outFrames; f++, _position += _step)
        {
            int i = (int)Math.floor(_position);
            double fraction = _position - i;
            for (int c = 0; c < channels; c++)
            {
                int s0 = i < 0 ? (_lastFrame == null ? in[c] : _lastFrame[c]) : in[i * channels + c];
                int s1 = in[(i + 1) * channels + c];
                out[f * channels + c] = (short)Math.round(s0 + (s1 - s0) * fraction);
            }
        }
        if (frames > 0)
        {
            _position -= frames;
            _lastFrame = new short[channels];
            System.arraycopy(in, (frames - 1) * channels, _lastFrame, 0, channels);
        }
        buffer.setData(AudioBuffer.binaryFromShorts(out));
        buffer.setIndex(0);
        buffer.setLength(out.length * 2);
    }

    /**
     * Changes the rate (none with a null resampler), then the channel count (1 or 2) of a buffer,
     * in place. Returns false when the channels cannot be converted.
     */
    public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, int inputChannels, int outputChannels)
    {
        if (resampler != null)
        {
            resampler.resample(buffer, inputChannels);
        }
        if (inputChannels == outputChannels)
        {
            return true;
        }
        if (inputChannels == 1 && outputChannels == 2)
        {
            return buffer.convertMonoToStereo();
        }
        if (inputChannels == 2 && outputChannels == 1)
        {
            return buffer.convertStereoToMono();
        }
        return false;
    }
}
