/*
 * SHA-1 digest that buffers every input byte in a ByteCollection and hashes the whole buffer with
 * Crypto.getSha1Hash when doFinal runs, so memory grows with the amount of data hashed. Copies
 * duplicate the buffer, and reset replaces it.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

class TLSSha1Digest extends TLSDigest {

	private ByteCollection _data = new ByteCollection();

	public TLSSha1Digest() {
	}

	public TLSSha1Digest(TLSSha1Digest digest) {
		// Copies the bytes, so the copy and the original go on separately.
		_data.addRange(digest._data.toArray());
	}

	@Override
	public int doFinal(byte[] output, int outOff)
	{
		// Writes 20 bytes at outOff, so output needs room for them; the buffer is left as is, and
		// later updates extend the same input.
		byte[] hash = Crypto.getSha1Hash(_data.toArray());
		BitAssistant.copy(hash, 0, output, outOff, ArrayExtensions.getLength(hash));
		return ArrayExtensions.getLength(hash);
	}

	@Override
	public String getAlgorithmName()
	{
		return "SHA-1";
	}

	@Override
	public int getDigestSize()
	{
		return 20;
	}

	@Override
	public void reset()
	{
		_data = new ByteCollection();
	}

	@Override
	public void update(byte input)
	{
		_data.add(input);
	}

	@Override
	public void update(byte[] input, int inOff, int len)
	{
		_data.addRange(BitAssistant.subArray(input, inOff, len));
	}
}
