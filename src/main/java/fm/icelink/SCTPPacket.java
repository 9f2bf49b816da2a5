package fm.icelink;

import fm.BitAssistant;

/**
 * One datagram of the SCTP stand-in (ICESctpManager): a chunk type, the stream id, and for data
 * the message's flags, payload protocol identifier and payload. The first byte is 0x80, so the
 * datagram is told apart from STUN and DTLS as media is.
 */
class SCTPPacket
{
    static final int Init = 0, InitAck = 1, Data = 2;
    private final int _type;
    private final int _streamId;
    private final SCTPMessage _message;

    public SCTPPacket(int type, int streamId, SCTPMessage message)
    {
        _type = type;
        _streamId = streamId;
        _message = message;
    }

    public int getType()
    {
        return _type;
    }

    public int getStreamId()
    {
        return _streamId;
    }

    public SCTPMessage getMessage()
    {
        return _message;
    }

    public byte[] getBytes()
    {
        byte[] payload = _message == null ? new byte[0] : _message.getPayload();
        byte[] bytes = new byte[9 + payload.length];
        bytes[0] = (byte)0x80;
        bytes[1] = (byte)_type;
        bytes[2] = (byte)(_streamId >> 8);
        bytes[3] = (byte)_streamId;
        if (_message != null)
        {
            bytes[4] = (byte)(_message.getUnordered() ? 1 : 0);
            for (int i = 0; i < 4; i++)
            {
                bytes[5 + i] = (byte)(_message.getPayloadType() >> (8 * (3 - i)));
            }
        }
        BitAssistant.copy(payload, 0, bytes, 9, payload.length);
        return bytes;
    }

    /**
     * Null when the data is not such a datagram.
     */
    public static SCTPPacket parseBytes(byte[] data)
    {
        if (data.length < 9 || (data[0] & 0xFF) != 0x80 || data[1] < Init || data[1] > Data)
        {
            return null;
        }
        SCTPMessage message = null;
        if (data[1] == Data)
        {
            message = new SCTPMessage(BitAssistant.subArray(data, 9, data.length - 9));
            message.setUnordered(data[4] == 1);
            message.setPayloadType(RTPPacket.readNumber(data, 5, 4));
        }
        return new SCTPPacket(data[1], (int)RTPPacket.readNumber(data, 2, 2), message);
    }
}
