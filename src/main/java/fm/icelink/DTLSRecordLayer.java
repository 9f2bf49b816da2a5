/*
 * Turns handshake, alert and application bytes into DTLS records on a DTLSUdpTransport, and turns
 * received datagrams back into typed plaintext. Epoch n is simply index n of the cipher and
 * write-sequence lists: initPendingEpoch appends the next epoch, changeWriteEpoch and
 * changeReadEpoch move to it, so a cipher must be added before either side switches. Incoming
 * records wait in a queue, are checked against the read epoch and the replay window, are
 * decrypted, and alerts among them are passed to the TLSPeer rather than returned. A failed
 * handshake ends in fail, which reports the alert and sends it unless the other side's alert ended
 * the connection.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * DTLS records (RFC 6347 4.1): type, version, epoch, 48-bit sequence number and length. Each epoch
 * has its cipher (epoch 0 none), its write sequence numbers and a 64-record replay window. Records
 * of another epoch, replayed ones and ones that do not decrypt are dropped; one epoch ahead are kept
 * until the epoch changes.
 */
class DTLSRecordLayer
{
    static final int ChangeCipherSpec = 20, Alert = 21, Handshake = 22, ApplicationData = 23;

    private final DTLSUdpTransport _transport;
    private final TLSPeer _peer;
    private TLSProtocolVersion _version;
    /**
     * Index is the epoch; the constructor puts the null cipher at index 0, and each later cipher
     * gets the next index with its own write counter starting at 0.
     */
    private final ArrayList<TLSCipher> _ciphers = new ArrayList<TLSCipher>();
    private final ArrayList<Long> _writeSequenceNumbers = new ArrayList<Long>();
    /**
     * The two epochs move separately: write when we send ChangeCipherSpec, read when the peer's
     * arrives.
     */
    private int _readEpoch, _writeEpoch;
    /**
     * A highest of -1 means nothing has been accepted in the read epoch yet; bit k of the window
     * marks sequence number highest minus k as seen.
     */
    private long _replayHighest = -1, _replayWindow;
    /**
     * Records split out of datagrams wait in the first list; the second keeps up to 8 copies of
     * records from the epoch after the read epoch, which arrive before the peer's ChangeCipherSpec
     * is handled.
     */
    private final LinkedList<byte[]> _pending = new LinkedList<byte[]>(), _nextEpoch = new LinkedList<byte[]>();
    /**
     * Set on a received fatal alert or close_notify, so fail does not answer it with an alert of
     * its own.
     */
    private boolean _alertReceived;

    DTLSRecordLayer(DTLSUdpTransport transport, TLSPeer peer, TLSProtocolVersion version)
    {
        _transport = transport;
        _peer = peer;
        _version = version;
        initPendingEpoch(new TLSNullCipher(null, null, null));
    }

    void setVersion(TLSProtocolVersion version)
    {
        _version = version;
    }

    int getWriteEpoch()
    {
        return _writeEpoch;
    }

    void initPendingEpoch(TLSCipher cipher)
    {
        _ciphers.add(cipher);
        _writeSequenceNumbers.add(0L);
    }

    boolean hasPendingReadEpoch()
    {
        return _ciphers.size() > _readEpoch + 1;
    }

    void changeWriteEpoch()
    {
        // Nothing checks that a cipher exists for the new epoch; without an earlier
        // initPendingEpoch the next send fails on the list index.
        _writeEpoch++;
    }

    void changeReadEpoch()
    {
        _readEpoch++;
        // Sequence numbers start again in each epoch, so the replay state from the old epoch would
        // reject valid records.
        _replayHighest = -1;
        _replayWindow = 0;
        // Records stashed from the new epoch are queued again so they are now decrypted instead of
        // lost.
        _pending.addAll(_nextEpoch);
        _nextEpoch.clear();
    }

    /**
     * The most handshake or application bytes one record of the write epoch carries.
     */
    int getPlaintextLimit()
    {
        // 13 bytes are the record header (type 1, version 2, epoch and sequence 8, length 2); the
        // cipher then subtracts its own overhead.
        return _ciphers.get(_writeEpoch).getPlaintextLimit(_transport.getSendLimit() - 13);
    }

    boolean getAlertReceived()
    {
        return _alertReceived;
    }

    /**
     * Sends one record, protected under the given epoch with its next sequence number.
     */
    void send(int type, byte[] data, int epoch) throws TLSFatalAlert
    {
        long sequenceNumber = _writeSequenceNumbers.get(epoch);
        _writeSequenceNumbers.set(epoch, sequenceNumber + 1);
        // Epoch fills the top 16 bits and the sequence number the low 48; epoch 1, sequence 5
        // gives 0x0001000000000005, which also goes into the cipher.
        long recordSequence = ((long)epoch << 48) | sequenceNumber;
        byte[] fragment = _ciphers.get(epoch).encodePlaintext(recordSequence, type, data, 0, data.length);
        ByteOutputStream out = new ByteOutputStream();
        NetworkBuffer.writeStream8(type, out);
        TLSNetworkBuffer.writeVersion(_version, out);
        NetworkBuffer.writeStream64(recordSequence, out);
        NetworkBuffer.writeStreamOpaque16(fragment, out);
        _transport.send(out.toArray());
    }

    void sendAlert(int level, int description)
    {
        try
        {
            send(Alert, new byte[] { (byte)level, (byte)description }, _writeEpoch);
        }
        catch (Exception ex)
        {
            // Alerts are best effort, so a failure is only logged.
            fm.Log.debug("Could not send DTLS alert.", ex);
        }
    }

    /**
     * The next record's type and data, or null when none comes within the wait. A received alert
     * goes to the peer; a fatal one or close_notify ends the connection with an exception.
     */
    Object[] receive(long waitMillis) throws Exception
    {
        // The deadline is fixed once so that dropped records do not lengthen the total wait.
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true)
        {
            if (_pending.isEmpty())
            {
                byte[] datagram = _transport.receive(deadline - System.currentTimeMillis());
                if (datagram == null)
                {
                    return null;
                }
                // One datagram may hold several records; each length comes from header bytes 11
                // and 12. A 51-byte datagram with lengths 20 and 5 yields records of 33 and 18
                // bytes; a truncated last record ends the loop and is discarded.
                for (int offset = 0; offset + 13 <= datagram.length; )
                {
                    int length = 13 + (int)RTPPacket.readNumber(datagram, offset + 11, 2);
                    if (offset + length > datagram.length)
                    {
                        break;
                    }
                    _pending.add(BitAssistant.subArray(datagram, offset, length));
                    offset += length;
                }
                continue;
            }
            byte[] record = _pending.removeFirst();
            int type = record[0] & 0xFF;
            long recordSequence = RTPPacket.readNumber(record, 3, 8);
            int epoch = (int)(recordSequence >>> 48);
            long sequenceNumber = recordSequence & 0xFFFFFFFFFFFFL;
            // A record of the next epoch is copied aside and then also skipped below, as its epoch
            // is not the read epoch.
            if (epoch == _readEpoch + 1 && _nextEpoch.size() < 8)
            {
                _nextEpoch.add(record);
            }
            if (epoch != _readEpoch || isReplay(sequenceNumber))
            {
                continue;
            }
            byte[] data;
            try
            {
                data = _ciphers.get(epoch).decodeCiphertext(recordSequence, type, record, 13, record.length - 13);
            }
            catch (Exception ex)
            {
                // A record that does not decrypt is dropped silently.
                continue;
            }
            // Marked only after decryption succeeds, so a record that fails it cannot fill the
            // window.
            markReceived(sequenceNumber);
            if (type == Alert && data.length == 2)
            {
                _peer.notifyAlertReceived(data[0], data[1] & 0xFF);
                // Level 2 is fatal and description 0 is close_notify; any other alert is reported
                // and skipped.
                if (data[0] == 2 || data[1] == 0)
                {
                    _alertReceived = true;
                    throw new Exception("DTLS alert " + (data[1] & 0xFF) + " received.");
                }
                continue;
            }
            return new Object[] { type, data };
        }
    }

    private boolean isReplay(long sequenceNumber)
    {
        // With highest 100, sequence 97 is a replay if bit 3 is set, 36 and lower are always
        // replays (64 or more behind), and 101 is new.
        return _replayHighest >= 0 && sequenceNumber <= _replayHighest && (_replayHighest - sequenceNumber >= 64 || (_replayWindow & (1L << (_replayHighest - sequenceNumber))) != 0);
    }

    private void markReceived(long sequenceNumber)
    {
        if (sequenceNumber > _replayHighest)
        {
            // The first accepted record clears the window; otherwise highest 100 and sequence 103
            // shift the window by 3.
            long shift = _replayHighest < 0 ? 64 : sequenceNumber - _replayHighest;
            _replayWindow = (shift >= 64 ? 0 : _replayWindow << shift) | 1;
            _replayHighest = sequenceNumber;
        }
        else
        {
            // isReplay has already rejected anything 64 or more behind, so this shift is below 64.
            _replayWindow |= 1L << (_replayHighest - sequenceNumber);
        }
    }

    /**
     * Tells the peer, and the other side unless the other side ended it, why the handshake failed.
     */
    void fail(Exception ex)
    {
        // Exceptions that are not a TLSFatalAlert are reported as internal_error.
        int description = ex instanceof TLSFatalAlert ? ((TLSFatalAlert)ex).getAlertDescription() : TLSAlertDescription._internal_error;
        _peer.notifyAlertRaised(2, description, ex.getMessage(), ex);
        if (!_alertReceived)
        {
            sendAlert(2, description);
        }
    }
}
