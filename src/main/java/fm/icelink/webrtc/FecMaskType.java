package fm.icelink.webrtc;

/**
 * How FEC packets share out the media packets they protect: interleaved against random loss, or
 * in runs against bursts.
 */
enum FecMaskType
{
    Random,
    Bursty
}
