package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.LockedRandomizer;
import fm.Randomizer;
import fm.icelink.RTPPacket;

public class RenderProvider extends Dynamic
{
    private int _rtpSequenceNumber = LockedRandomizer.next(64512) + 512;
    private Randomizer _rtpRandomizer = new Randomizer();

    /**
     * Numbers packets consecutively in original order, wrapping at 65536, then shuffles them
     * (Fisher-Yates) so each number travels with its packet.
     */
    protected void randomizePackets(RTPPacket[] packets)
    {
        for (RTPPacket packet : packets)
        {
            packet.setSequenceNumber(_rtpSequenceNumber);
            _rtpSequenceNumber++;
            if (_rtpSequenceNumber == 65536)
            {
                _rtpSequenceNumber = 0;
            }
        }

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
