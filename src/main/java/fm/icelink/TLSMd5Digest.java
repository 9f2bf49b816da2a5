package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

/**
 * Buffers every byte and hashes only in doFinal. doFinal leaves the buffer intact; call reset to
 * start a new digest.
 */
class TLSMd5Digest extends TLSDigest {

    private ByteCollection _data = new ByteCollection();

    public TLSMd5Digest(TLSMd5Digest digest) {
        _data.addRange(digest._data.toArray());



    }

    public TLSMd5Digest() {
    }

    /**
     * output needs 16 bytes free from outputOffset.
     */
    public int doFinal(byte[] output, int outputOffset) {

        byte[] hash = Crypto.getMd5Hash(_data.toArray());

        BitAssistant.copy(hash, 0, output, outputOffset, ArrayExtensions.getLength(hash));

        return ArrayExtensions.getLength(hash);
    }

    /** Gets the algorithm name. */
    public String getAlgorithmName() {
        return "MD5";
    }

    /** Gets the digest size in bytes. */
    public int getDigestSize() {
        return 16;
    }

    /** Resets the digest. */
    public void reset() {
        _data = new ByteCollection();
    }

    /** Updates the digest with the specified byte. */
    public void update(byte input) {
        _data.add(input);
    }

    /** Updates the digest with the specified bytes. */
    public void update(byte[] input, int inputOffset, int inputLen) {
        _data.addRange(BitAssistant.subArray(input, inputOffset, inputLen));
    }

}
