/*
 * Passes data through unchanged: both methods return the caller's own array.
 */
package fm.icelink;

class TLSNullCompression extends TLSCompression {

    public byte[] compress(byte[] buffer) {
        return buffer;
    }

    public byte[] decompress(byte[] buffer) {
        return buffer;
    }

    public TLSNullCompression() {
    }

}
