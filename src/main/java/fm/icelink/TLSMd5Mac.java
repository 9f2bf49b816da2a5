package fm.icelink;

/**
 * HMAC-MD5 keyed with the MAC secret. The block size and overhead feed the constant-time block
 * count in TLSMac.
 */
class TLSMd5Mac extends TLSMac {

    /** Calculates the digest of the provided data. */
    public byte[] calculate(byte[] input) {
        return Crypto.getHmacMd5(super.getSecret(), input);
    }

    /** Gets the digest block size in bytes. */
    public int getDigestBlockSize() {
        return 64;
    }

    /** Gets the digest internal padding and length in bytes. */
    public int getDigestOverhead() {
        return 8;
    }

    /** Gets the digest size in bytes. */
    public int getSize() {
        return 16;
    }

    public TLSMd5Mac(TLSContext context) {
        super(context);
    }

}
