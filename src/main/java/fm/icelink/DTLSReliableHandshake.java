package fm.icelink;

import fm.BitAssistant;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * DTLS handshake messages (RFC 6347 4.2): a 12-byte header with the message sequence number and
 * fragment range, fragments reassembled, messages taken in order. What was sent since the last
 * receive is the flight; it goes again when nothing comes back within a timer that starts at one
 * second and doubles, or when the peer repeats an earlier message. The handshake hash takes every
 * message whole, as if it had come in one fragment.
 */
class DTLSReliableHandshake
{
    static final int ClientHello = 1, ServerHello = 2, HelloVerifyRequest = 3, Certificate = 11, CertificateRequest = 13, ServerHelloDone = 14, CertificateVerify = 15, ClientKeyExchange = 16, Finished = 20;

    private final DTLSRecordLayer _records;
    private TLSHandshakeHash _hash;
    private final long _deadline;
    private int _sendSequence, _receiveSequence;
    private final ArrayList<Object[]> _flight = new ArrayList<Object[]>();
    private boolean _flightOpen;
    private final HashMap<Integer, Object[]> _incoming = new HashMap<Integer, Object[]>();

    DTLSReliableHandshake(DTLSRecordLayer records, TLSHandshakeHash hash, long timeoutMillis)
    {
        _records = records;
        _hash = hash;
        _deadline = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * Replaces the buffering hash with the real one once the PRF is known.
     */
    void commitHash()
    {
        _hash = _hash.commit();
    }

    /**
     * Forgets what the hash has taken: a ClientHello answered by a HelloVerifyRequest is left out.
     */
    void resetHash()
    {
        _hash.reset();
    }

    /**
     * The hash of the messages so far.
     */
    byte[] getHash()
    {
        TLSHandshakeHash fork = _hash.fork();
        byte[] result = new byte[fork.getDigestSize()];
        fork.doFinal(result, 0);
        return result;
    }

    private static byte[] header(int type, int length, int sequence, int offset, int fragmentLength)
    {
        ByteOutputStream out = new ByteOutputStream();
        NetworkBuffer.writeStream8(type, out);
        NetworkBuffer.writeStream32(((long)length << 8) | (sequence >> 8), out);
        NetworkBuffer.writeStream8(sequence & 0xFF, out);
        NetworkBuffer.writeStream32(((long)offset << 8) | (fragmentLength >> 16), out);
        NetworkBuffer.writeStream16(fragmentLength & 0xFFFF, out);
        return out.toArray();
    }

    private void updateHash(int type, int sequence, byte[] body)
    {
        byte[] header = header(type, body.length, sequence, 0, body.length);
        _hash.update(header, 0, header.length);
        _hash.update(body, 0, body.length);
    }

    void sendMessage(int type, byte[] body) throws TLSFatalAlert
    {
        int sequence = _sendSequence++;
        updateHash(type, sequence, body);
        int limit = _records.getPlaintextLimit() - 12;
        int offset = 0;
        do
        {
            int length = Math.min(limit, body.length - offset);
            ByteOutputStream fragment = new ByteOutputStream();
            fragment.writeBuffer(header(type, body.length, sequence, offset, length), 0, 12);
            fragment.writeBuffer(body, offset, length);
            sendRecord(DTLSRecordLayer.Handshake, fragment.toArray());
            offset += length;
        }
        while (offset < body.length);
    }

    void sendChangeCipherSpec() throws TLSFatalAlert
    {
        sendRecord(DTLSRecordLayer.ChangeCipherSpec, new byte[] { 1 });
        _records.changeWriteEpoch();
    }

    private void sendRecord(int type, byte[] data) throws TLSFatalAlert
    {
        if (!_flightOpen)
        {
            _flight.clear();
            _flightOpen = true;
        }
        _flight.add(new Object[] { _records.getWriteEpoch(), type, data });
        _records.send(type, data, _records.getWriteEpoch());
    }

    /**
     * Sends the last flight again, each record under the epoch it first went with.
     */
    void resendFlight() throws TLSFatalAlert
    {
        for (Object[] record : _flight)
        {
            _records.send((Integer)record[1], (byte[])record[2], (Integer)record[0]);
        }
    }

    /**
     * The next message in order. A ChangeCipherSpec moves the read epoch on when one is pending.
     */
    DTLSReliableHandshakeMessage receiveMessage() throws Exception
    {
        _flightOpen = false;
        long timer = 1000;
        while (true)
        {
            Object[] message = _incoming.get(_receiveSequence);
            if (message != null && ((BitSet)message[2]).cardinality() == ((byte[])message[1]).length)
            {
                _incoming.remove(_receiveSequence);
                updateHash((Integer)message[0], _receiveSequence, (byte[])message[1]);
                return new DTLSReliableHandshakeMessage(_receiveSequence++, (Integer)message[0], (byte[])message[1]);
            }
            long now = System.currentTimeMillis();
            if (now >= _deadline)
            {
                throw new Exception("DTLS handshake timed out.");
            }
            Object[] record = _records.receive(Math.min(timer, _deadline - now));
            if (record == null)
            {
                resendFlight();
                timer = Math.min(timer * 2, 60000);
                continue;
            }
            byte[] data = (byte[])record[1];
            if ((Integer)record[0] == DTLSRecordLayer.ChangeCipherSpec && _records.hasPendingReadEpoch())
            {
                _records.changeReadEpoch();
            }
            else if ((Integer)record[0] == DTLSRecordLayer.Handshake)
            {
                boolean repeated = false;
                for (int offset = 0; offset + 12 <= data.length; )
                {
                    int type = data[offset] & 0xFF;
                    int length = (int)RTPPacket.readNumber(data, offset + 1, 3);
                    int sequence = (int)RTPPacket.readNumber(data, offset + 4, 2);
                    int fragmentOffset = (int)RTPPacket.readNumber(data, offset + 6, 3);
                    int fragmentLength = (int)RTPPacket.readNumber(data, offset + 9, 3);
                    if (offset + 12 + fragmentLength > data.length || fragmentOffset + fragmentLength > length)
                    {
                        break;
                    }
                    if (sequence < _receiveSequence)
                    {
                        repeated = true;
                    }
                    else
                    {
                        Object[] incoming = _incoming.get(sequence);
                        if (incoming == null)
                        {
                            incoming = new Object[] { type, new byte[length], new BitSet(length) };
                            _incoming.put(sequence, incoming);
                        }
                        if (((byte[])incoming[1]).length == length)
                        {
                            BitAssistant.copy(data, offset + 12, (byte[])incoming[1], fragmentOffset, fragmentLength);
                            ((BitSet)incoming[2]).set(fragmentOffset, fragmentOffset + fragmentLength);
                        }
                    }
                    offset += 12 + fragmentLength;
                }
                if (repeated)
                {
                    // The peer did not get our last flight.
                    resendFlight();
                }
            }
        }
    }

    /**
     * Reads a message of the expected type; another type is an unexpected_message.
     */
    DTLSReliableHandshakeMessage receiveMessage(int expectedType) throws Exception
    {
        DTLSReliableHandshakeMessage message = receiveMessage();
        if (message.getMessageType() != expectedType)
        {
            throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
        }
        return message;
    }
}
