package fm.icelink;

/**
 * A DTLS connection once its handshake is done. It answers a peer that repeats its last flight (so
 * ours did not arrive) by sending ours again.
 */
public class DTLSTransport
{
    private final DTLSRecordLayer _records;
    private final DTLSReliableHandshake _handshake;
    private final DTLSUdpTransport _transport;

    DTLSTransport(DTLSRecordLayer records, DTLSReliableHandshake handshake, DTLSUdpTransport transport)
    {
        _records = records;
        _handshake = handshake;
        _transport = transport;
        transport.setConnection(this);
    }

    void handle(byte[] datagram)
    {
        if (datagram.length > 0 && (datagram[0] == DTLSRecordLayer.Handshake || datagram[0] == DTLSRecordLayer.ChangeCipherSpec))
        {
            try
            {
                _handshake.resendFlight();
            }
            catch (Exception ex)
            {
                fm.Log.debug("Could not send the last DTLS flight again.", ex);
            }
        }
    }

    /**
     * Sends close_notify and closes the transport.
     */
    public void close()
    {
        _records.sendAlert(TLSAlertLevel._warning, TLSAlertDescription._close_notify);
        _transport.close();
    }
}
