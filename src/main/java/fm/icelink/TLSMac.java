/*
 * Computes the MAC of a TLS record using a keyed digest that subclasses supply through calculate,
 * with the key stored by setSecret. calculateMac prefixes the data with a 13-byte header: an
 * 8-byte sequence number, a 1-byte content type, the 2-byte server version and a 2-byte length.
 * calculateMacConstantTime returns that same MAC, then runs extra digest work sized by the
 * record's original length.
 */
package fm.icelink;

import fm.ByteOutputStream;
import fm.NetworkBuffer;

abstract class TLSMac {

    /** Calculates the digest of the provided data. */
    public abstract byte[] calculate(byte[] input);

    public byte[] calculateMac(long sequenceNumber, int contentType, byte[] data, int dataOffset, int dataLen) {

        TLSProtocolVersion serverVersion = _context.getServerVersion();

        ByteOutputStream macInput = new ByteOutputStream();

        try {
            NetworkBuffer.writeStream64(sequenceNumber, macInput);
            NetworkBuffer.writeStream8(contentType, macInput);

            NetworkBuffer.writeStream16(serverVersion.getVersion(), macInput);

            NetworkBuffer.writeStream16(dataLen, macInput);
        }
        catch (Exception ex) {
            // Any failure while writing the header becomes an unchecked exception carrying a fixed
            // message.
            throw sneakyThrow(new Exception("Internal error during MAC calculation."));
        }

        macInput.writeBuffer(data, dataOffset, dataLen);

        return calculate(macInput.toArray());
    }

    public byte[] calculateMacConstantTime(long sequenceNumber, int contentType, byte[] data, int dataOffset, int dataLen, int originalLength, byte[] decryptionBuffer) {

        byte[] mac = calculateMac(sequenceNumber, contentType, data, dataOffset, dataLen);

        // 13 is the header size. For the MD5 subclass (block 64, overhead 8), originalLength 100
        // and dataLen 40 give (8+113)/64 = 1 and (8+53)/64 = 0, so extra is 1.
        int extra = getDigestBlockCount((13 + originalLength)) - getDigestBlockCount((13 + dataLen));

        ByteOutputStream macInput = new ByteOutputStream();

        // Each pass hashes one digest block from the start of decryptionBuffer, which must
        // therefore hold at least that many bytes whenever extra is positive.
        while (--extra >= 0) {
            macInput.writeBuffer(decryptionBuffer, 0, getDigestBlockSize());
        }

        macInput.write(decryptionBuffer[0]);

        // The result is discarded; the MAC returned below comes only from data and dataLen.
        calculate(macInput.toArray());

        return mac;
    }

    /** Gets the digest block size in bytes. */
    public abstract int getDigestBlockSize();

    private int getDigestBlockCount(int inputLength) {
        // Integer division rounds down, so only completely filled digest blocks count.
        return (getDigestOverhead() + inputLength) / getDigestBlockSize();
    }

    /** Gets the digest internal padding and length in bytes. */
    public abstract int getDigestOverhead();

    /** Gets the digest size in bytes. */
    public abstract int getSize();

    public byte[] getSecret() {
        return _secret;
    }
    private byte[] _secret;
    public void setSecret(byte[] value) {
        _secret = value;
    }

    private TLSContext _context;

    public TLSMac(TLSContext context) {
        _context = context;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
