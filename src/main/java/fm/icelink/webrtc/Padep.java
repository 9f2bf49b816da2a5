package fm.icelink.webrtc;

/**
 * The base of the packetizer/depacketizers that turn encoded frames into RTP payloads and back.
 */
public abstract class Padep
{
}
