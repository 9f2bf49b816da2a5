/*
 * Abstract incremental hash: feed bytes with update, then doFinal writes the digest at an offset;
 * reset starts over.
 */
package fm.icelink;

/**
 * A message digest.
 */
abstract class TLSDigest {
	public abstract int doFinal(byte[] output, int outputOffset);

	public abstract String getAlgorithmName();

	public abstract int getDigestSize();

	public abstract void reset();

	public abstract void update(byte input);

	public abstract void update(byte[] input, int inputOffset, int inputLen);
}
