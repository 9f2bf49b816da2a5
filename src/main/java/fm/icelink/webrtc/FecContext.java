package fm.icelink.webrtc;

/**
 * Generates the ULPFEC packet masks (RFC 5109 §7.3): which of up to 16 media packets each FEC
 * packet protects, bit 15 standing for the first.
 */
class FecContext
{
    static final int _maxMediaPackets = 16;

    /**
     * Random masks interleave (FEC packet i protects media packets i, i + k, ...); bursty masks
     * give each FEC packet a run of consecutive media packets.
     */
    int[] getMasks(int mediaCount, int fecCount, FecMaskType maskType)
    {
        int[] masks = new int[fecCount];
        for (int j = 0; j < mediaCount; j++)
        {
            int fec = maskType == FecMaskType.Random ? j % fecCount : j * fecCount / mediaCount;
            masks[fec] |= 0x8000 >> j;
        }
        return masks;
    }
}
