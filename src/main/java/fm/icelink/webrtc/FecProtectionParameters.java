package fm.icelink.webrtc;

/**
 * How much ULPFEC protection to send: the rate (FEC packets per media packet, out of 256), how
 * many frames one FEC group spans, and the mask type.
 */
class FecProtectionParameters
{
    /**
     * One FEC packet for every three media packets, and at least one a group.
     */
    private int _protectionFactor = 85;
    private int _maxFecFrames = 1;
    private FecMaskType _fecMaskType = FecMaskType.Random;

    public int getProtectionFactor()
    {
        return _protectionFactor;
    }

    public int getMaxFecFrames()
    {
        return _maxFecFrames;
    }

    public void setMaxFecFrames(int value)
    {
        _maxFecFrames = value;
    }

    public FecMaskType getFecMaskType()
    {
        return _fecMaskType;
    }

    public void setFecMaskType(FecMaskType value)
    {
        _fecMaskType = value;
    }
}
