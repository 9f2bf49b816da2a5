package fm.icelink;

/**
 * DER-encoded data, kept as it is.
 */
class ASN1Any {
	private final byte[] _bytes;

	private ASN1Any(byte[] bytes) {
		_bytes = bytes;
	}

	public static ASN1Any parseBytes(byte[] bytes) {
		return new ASN1Any(bytes);
	}

	public byte[] getBytes() {
		return _bytes;
	}
}
