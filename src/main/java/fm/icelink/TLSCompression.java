/*
 * Abstract pair that maps a record payload to compressed bytes and back.
 */
package fm.icelink;

/**
 * Compresses record payloads.
 */
abstract class TLSCompression {
	public abstract byte[] compress(byte[] buffer);

	public abstract byte[] decompress(byte[] buffer);
}
