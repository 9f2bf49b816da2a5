package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.Randomizer;
import fm.icelink.RTPPacket;

public class RenderProvider extends Dynamic
{
    private Randomizer _rtpRandomizer = new Randomizer();

    /**
     * Shuffles packets that the caller numbered in original order (Fisher-Yates), so each number
     * travels with its packet.
     */
    protected void randomizePackets(RTPPacket[] packets)
    {
        for (int i = ArrayExtensions.getLength(packets) - 1; i > 0; i--)
        {
            int n = _rtpRandomizer.next(i + 1);
            RTPPacket temp = packets[i];
            packets[i] = packets[n];
            packets[n] = temp;
        }
    }

    protected boolean shouldDropPacket(int percentage)
    {
        return percentage > _rtpRandomizer.next(0, 100);
    }
}
