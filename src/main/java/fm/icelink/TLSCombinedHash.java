/*
 * Feeds every input to both an MD5 and a SHA-1 digest and finishes them back to back, giving one
 * concatenated hash. fork deep-copies both digests through the copying constructor. commit returns
 * the same object because nothing is deferred.
 */
package fm.icelink;

import fm.StringExtensions;

class TLSCombinedHash extends TLSHandshakeHash {

	// Fields
	TLSDigest _md5;
	TLSDigest _sha1;

	// Methods
	public TLSHandshakeHash commit() {
		return this;
	}
	public int doFinal(byte[] output, int outOff) {

		// MD5 output goes first at outOff and SHA-1 directly after it; with 16- and 20-byte
		// digests this writes 36 bytes and returns 36.
		int n = this._md5.doFinal(output, outOff);

		return n + this._sha1.doFinal(output, outOff + n);

	}
	public TLSHandshakeHash fork() {
		return new TLSCombinedHash(this.getContext(), this);
	}
	public String getAlgorithmName() {
		return StringExtensions.concat(_md5.getAlgorithmName(), " and ", _sha1.getAlgorithmName());
	}
	public int getDigestSize() {
		return _md5.getDigestSize() + _sha1.getDigestSize();
	}
	public void reset() {
		this._md5.reset();
		this._sha1.reset();
	}
	public void update(byte[] input, int offset, int length) {
		this._md5.update(input, offset, length);
		this._sha1.update(input, offset, length);
	}
	public void update(byte input) {
		this._md5.update(input);
		this._sha1.update(input);
	}

	// Constructors
	public TLSCombinedHash(TLSContext context, TLSCombinedHash t) {
		super(context);
		// Both digests are cloned rather than shared, so the fork and its source can be updated
		// and finished independently.
		this._md5 = TLSProtocol.cloneHash(1, t._md5);
		this._sha1 = TLSProtocol.cloneHash(2, t._sha1);
	}
	public TLSCombinedHash(TLSContext context) {
		super(context);
		this._md5 = TLSProtocol.createHash(1);
		this._sha1 = TLSProtocol.createHash(2);
	}

}
