/*
 * Encodes and decodes the family, port and address of STUN address attributes; each subclass picks
 * its type and whether the XOR form applies. Writing and reading share one mask, all zeros for
 * plain attributes so XOR changes nothing, so the same transaction id must be given both ways.
 */
package fm.icelink;

import java.net.InetAddress;

/**
 * An IP address and port, XOR-mixed with the magic cookie and transaction id when the type asks.
 */
public abstract class STUNAddressAttribute extends STUNAttribute
{
    private String _ipAddress;
    private int _port;
    private final boolean _xor;

    protected STUNAddressAttribute(int type, boolean xor, String ipAddress, int port)
    {
        // The empty value goes unused, because getValueBytes, overridden here, builds the bytes
        // from the address and port each time.
        super(type, new byte[0]);
        _xor = xor;
        _ipAddress = ipAddress;
        _port = port;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public void setIPAddress(String value)
    {
        _ipAddress = value;
    }

    public int getPort()
    {
        return _port;
    }

    /**
     * The bytes an address and port are mixed with: the magic cookie, then the transaction id.
     */
    private byte[] mask(byte[] transactionId)
    {
        byte[] mask = new byte[16];
        if (_xor)
        {
            // The port takes the cookie's first two bytes, an IPv4 address its four bytes, and an
            // IPv6 address all sixteen, the last twelve from the transaction id.
            System.arraycopy(number(STUNMessage.magicCookie, 4), 0, mask, 0, 4);
            System.arraycopy(transactionId, 0, mask, 4, 12);
        }
        return mask;
    }

    @Override
    byte[] getValueBytes(byte[] transactionId)
    {
        try
        {
            byte[] address = InetAddress.getByName(_ipAddress).getAddress();
            byte[] mask = mask(transactionId);
            byte[] value = new byte[4 + address.length];
            // Byte 0 stays zero; family 1 marks a 4-byte address, 2 a 16-byte one. With XOR, port
            // 3478 (0x0D96) is written as 0x2C84.
            value[1] = (byte)(address.length == 4 ? 1 : 2);
            value[2] = (byte)((_port >> 8) ^ mask[0]);
            value[3] = (byte)(_port ^ mask[1]);
            for (int i = 0; i < address.length; i++)
            {
                value[4 + i] = (byte)(address[i] ^ mask[i]);
            }
            return value;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Not an IP address: " + _ipAddress, ex);
        }
    }

    static STUNAddressAttribute read(STUNAddressAttribute attribute, byte[] value, byte[] transactionId) throws Exception
    {
        // Only family 1 with 8 bytes or family 2 with 20 bytes is accepted.
        int length = value.length >= 2 && value[1] == 1 ? 4 : value.length >= 2 && value[1] == 2 ? 16 : -1;
        if (length < 0 || value.length != 4 + length)
        {
            throw new Exception("STUN address attribute is malformed.");
        }
        byte[] mask = attribute.mask(transactionId);
        byte[] address = new byte[length];
        for (int i = 0; i < length; i++)
        {
            address[i] = (byte)(value[4 + i] ^ mask[i]);
        }
        // Each byte is masked to 0..255 before shifting, so a negative byte cannot spread sign
        // bits into the port.
        attribute._port = (((value[2] ^ mask[0]) & 0xFF) << 8) | ((value[3] ^ mask[1]) & 0xFF);
        attribute._ipAddress = InetAddress.getByAddress(address).getHostAddress();
        return attribute;
    }
}
