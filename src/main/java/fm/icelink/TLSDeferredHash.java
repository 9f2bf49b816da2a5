/*
 * Buffers handshake bytes until the PRF algorithm is known; commit then replays them into a digest
 * built for that algorithm. Before commit, update and reset act on the buffer, while doFinal,
 * getDigestSize, getAlgorithmName and fork report 0 or null. After commit, all of them delegate to
 * the digest. commit therefore has to run once the security parameters carry the PRF algorithm and
 * before any result is read.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteOutputStream;

class TLSDeferredHash extends TLSHandshakeHash {

	// Fields
	private ByteOutputStream _buf = null;
	private int _prfAlgorithm = -1;
	private TLSDigest _hash = null;

	// Methods
	public TLSHandshakeHash commit() {
		TLSHandshakeHash result = this;

		byte[] data;

		int prfAlgorithm = this.getContext().getSecurityParameters().getPrfAlgorithm();
		TLSDigest newHash = TLSProtocol.createPrfHash(this.getContext(), prfAlgorithm);
		data = this._buf.toArray();
		newHash.update(data, 0, ArrayExtensions.getLength(data));

		// If the new digest is itself a handshake hash, it takes this context and its own commit
		// result is returned, and this object keeps buffering. Otherwise this object switches to
		// direct mode by keeping the digest and dropping the buffer.
		if (newHash instanceof TLSHandshakeHash)
		{
			TLSHandshakeHash handshakeHash = (newHash instanceof TLSHandshakeHash) ? (TLSHandshakeHash)newHash : null;
			handshakeHash.setContext(this.getContext());
			result = handshakeHash.commit();
		}
		else
		{
			this._prfAlgorithm = prfAlgorithm;
			this._hash = newHash;
			this._buf = null;
		}

		return result;
	}
	public int doFinal(byte[] output, int offInput) {
		return (this._hash == null) ? 0 : this._hash.doFinal(output, offInput);
	}
	public TLSHandshakeHash fork() {
		// The fork clones the committed digest through the private constructor, so it starts in
		// direct mode with no buffer.
		return (this._hash == null) ? null : new TLSDeferredHash(this.getContext(), TLSProtocol.clonePrfHash(this.getContext(), this._prfAlgorithm, this._hash));
	}
	public String getAlgorithmName() {
		return (this._hash == null) ? null : this._hash.getAlgorithmName();
	}
	public int getDigestSize() {
		return (this._hash == null) ? 0 : this._hash.getDigestSize();
	}
	public void reset() {
		if (this._hash == null)
		{
			this._buf.reset();
		}
		else
		{
			this._hash.reset();
		}
	}
	public void update(byte[] input, int inOff, int length) {
		if (this._hash == null)
		{
			this._buf.writeBuffer(input, inOff, length);
		}
		else
		{
			this._hash.update(input, inOff, length);
		}
	}
	public void update(byte input) {
		if (this._hash == null)
		{
			this._buf.write(input);
		}
		else
		{
			this._hash.update(input);
		}
	}

	// Constructors
	private TLSDeferredHash(TLSContext context, TLSDigest hash) {
		super(context);
		this._buf = null;
		this._hash = hash;
	}
	public TLSDeferredHash(TLSContext context) {
		super(context);
		this._buf = new ByteOutputStream();
		this._hash = null;
	}

}
