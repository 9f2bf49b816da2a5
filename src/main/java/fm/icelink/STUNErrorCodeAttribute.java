/*
 * Builds and reads the error code attribute, which splits the code into a hundreds digit and a
 * remainder, followed by the UTF-8 reason.
 */
package fm.icelink;

import fm.Encoding;

/**
 * An error response's code, 300 to 699, and reason.
 */
public class STUNErrorCodeAttribute extends STUNAttribute
{
    private final int _errorCode;
    private final String _reason;

    public STUNErrorCodeAttribute(int errorCode, String reason)
    {
        super(0x0009, encode(errorCode, reason));
        _errorCode = errorCode;
        _reason = reason;
    }

    private static byte[] encode(int errorCode, String reason)
    {
        byte[] text = Encoding.getUTF8().getBytes(reason);
        byte[] value = new byte[4 + text.length];
        // Bytes 0 and 1 stay zero; 401 is written as 4, then 1.
        value[2] = (byte)(errorCode / 100);
        value[3] = (byte)(errorCode % 100);
        System.arraycopy(text, 0, value, 4, text.length);
        return value;
    }

    static STUNErrorCodeAttribute read(byte[] value) throws Exception
    {
        if (value.length < 4)
        {
            throw new Exception("STUN error code is too short.");
        }
        // Only the low three bits of byte 2 count as the hundreds digit; the reason is every byte
        // after the fourth.
        return new STUNErrorCodeAttribute((value[2] & 0x07) * 100 + (value[3] & 0xFF), new String(value, 4, value.length - 4, java.nio.charset.Charset.forName("UTF-8")));
    }

    public int getErrorCode()
    {
        return _errorCode;
    }

    public String getReason()
    {
        return _reason;
    }
}
