package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

/**
 * Handles converting between compressed VP8 video frames and VP8 RTP packets.
 */
public class Vp8Padep extends VideoPadep
{
	/**
	 * Set when packets are discarded after a delta frame. Cleared on the next key frame.
	 */
	private boolean _sequenceNumberingViolated;
	private Vp8Accumulator _accumulator = new Vp8Accumulator();

	/**
	 * Reconstructs compressed VP8 video frames from incoming RTP packets.
	 * 
	 * @param packet The RTP packet.
	 * @return A byte array containing a compressed VP8 video frame.
	 */
	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		// Returns null until a full frame has been accumulated.
		byte[] frame = _accumulator.add(packet);
		if (frame != null)
		{
			// A key frame decodes on its own, so earlier losses no longer matter.
			if (isKeyFrame(frame))
			{
				this.setSequenceNumberingViolated(false);
			}
			else
			{
				// Clear aged packets and check if any were discarded.
				int agedPacketCount = _accumulator.clearAged();
				if (agedPacketCount > 0)
				{
					Log.debugFormat("{0} VP8 packets could not be reassembled and were discarded.", new String[] { IntegerExtensions.toString(Integer.valueOf(agedPacketCount)) });
					this.setSequenceNumberingViolated(true);
				}
			}
		}
		return frame;
	}
	
	/**
	 * Indicates whether the sequence numbering of received packets has been violated.
	 */
	public boolean getSequenceNumberingViolated() { return _sequenceNumberingViolated; }
	
	private void setSequenceNumberingViolated(boolean value) { _sequenceNumberingViolated = value; }
	
	/**
	 * Determines whether a VP8 frame is a key frame.
	 * 
	 * @param frame The frame.
	 * @return Whether the frame is a key frame.
	 */
	public static boolean isKeyFrame(byte[] frame)
	{
		boolean keyFrame = false;
		if (frame != null && ArrayExtensions.getLength(frame) > 0)
		{
			// Bit 0 of the VP8 frame tag is 0 for key frames. Null or empty input gives false.
			keyFrame = (frame[0] & 0x01) == 0x00;
		}
		return keyFrame;
	}
	
	/**
	 * Converts a compressed VP8 video frame into multiple RTP packets.
	 * 
	 * @param frame A byte array containing a compressed VP8 video frame.
	 * @param durationTimestamp The duration timestamp
	 * @return The RTP packets, or <c>null</c> if the frame could not be packetized.
	 */
	@Override
	public RTPPacket[] packetize(byte[] frame, int durationTimestamp)
	{
		RTPPacket[] packets = null;
		try
		{
			Vp8Packet[] vp8Packets = Vp8Packet.packetize(frame);
			packets = new RTPPacket[ArrayExtensions.getLength(vp8Packets)];
			// Every packet of one frame shares a single timestamp.
			long timestamp = super.getNextTimestamp(durationTimestamp);
			for (int b = 0; b < ArrayExtensions.getLength(vp8Packets); b++)
			{
				Vp8Packet vp8Packet = vp8Packets[b];
				RTPPacket packet = new RTPPacket(vp8Packet.getBytes());
				// Only the final packet is marked. With 3 packets, only index 2 has the marker
				// set.
				packet.setMarker(b == ArrayExtensions.getLength(vp8Packets) - 1);
				packet.setTimestamp(timestamp);
				packets[b] = packet;
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not packetize VP8 frame.", ex);
			// On any failure the method returns null, never a partly filled array.
			packets = null;
		}
		return packets;
	}
}
