/*
 * HMAC-SHA1 record MAC keyed by the secret from the base class, with a 20-byte output and SHA-1's
 * 64-byte block size.
 */
package fm.icelink;

class TLSSha1Mac extends TLSMac {

	public TLSSha1Mac(TLSContext context) {
		super(context);
	}

	@Override
	public byte[] calculate(byte[] data) {
		return Crypto.getHmacSha1(super.getSecret(), data);
	}

	@Override
	public int getDigestBlockSize() {
		return 64;
	}

	@Override
	public int getDigestOverhead() {
		return 8;
	}

	@Override
	public int getSize() {
		return 20;
	}

}
