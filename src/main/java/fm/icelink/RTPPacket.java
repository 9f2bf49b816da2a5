package fm.icelink;

/**
 * An RTP packet.
 */
public class RTPPacket
{
    private int _sequenceNumber = -1;

    /**
     * Gets the sequence number; negative when unset.
     */
    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    /**
     * Sets the sequence number.
     */
    public void setSequenceNumber(int value)
    {
        _sequenceNumber = value;
    }
}
