/*
 * Holds one handshake message's sequence number, type and body, all set only by the constructor
 * through private setters and then read through public getters.
 */
package fm.icelink;

class DTLSReliableHandshakeMessage
{
    public DTLSReliableHandshakeMessage(int messageSequence, int messageType, byte[] body)
    {
        setMessageSequence(messageSequence);
        setMessageType(messageType);
        setBody(body);
    }

    private int _messageSequence;
    public int getMessageSequence()
    {
        return _messageSequence;
    }
    private void setMessageSequence(int value)
    {
        _messageSequence = value;
    }

    private int _messageType;
    public int getMessageType()
    {
        return _messageType;
    }
    private void setMessageType(int value)
    {
        _messageType = value;
    }

    private byte[] _body;
    /**
     * Returns the same array the constructor received, so changes made through it by any holder
     * alter this message's body.
     */
    public byte[] getBody()
    {
        return _body;
    }
    private void setBody(byte[] value)
    {
        _body = value;
    }
}
