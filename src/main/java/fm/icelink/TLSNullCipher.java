/*
 * Frames records without encryption: on write it appends a MAC to a copy of the plaintext, and on
 * read it checks that MAC and strips it. With no MACs, bytes pass through unchanged. The
 * constructor derives both MAC secrets from the context's key block before any record is handled.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * Protects records with a MAC alone, or not at all when there are no MACs.
 */
class TLSNullCipher extends TLSCipher {
	private TLSMac _writeMac;
	private TLSMac _readMac;

	public TLSNullCipher(TLSContext context, TLSMac writeMac, TLSMac readMac) {
		// Both MACs must be given, or neither: only writeMac is tested here, yet readMac is set as
		// well.
		if (writeMac != null) {
			// The key block starts with the client's MAC secret, then the server's.
			int size = writeMac.getSize();
			byte[] keyBlock = context.calculateKeyBlock(2 * size);
			// Example with a 20-byte MAC: the key block is 40 bytes. A server writes with bytes
			// 20-39 and reads with bytes 0-19; a client does the reverse, so each side's write
			// secret is the other's read secret.
			writeMac.setSecret(BitAssistant.subArray(keyBlock, context.isServer() ? size : 0, size));
			readMac.setSecret(BitAssistant.subArray(keyBlock, context.isServer() ? 0 : size, size));
		}
		_writeMac = writeMac;
		_readMac = readMac;
	}

	@Override
	public byte[] encodePlaintext(long seqNo, int type, byte[] plaintext, int offset, int len) {
		byte[] mac = _writeMac == null ? new byte[0] : _writeMac.calculateMac(seqNo, type, plaintext, offset, len);
		byte[] result = new byte[len + mac.length];
		BitAssistant.copy(plaintext, offset, result, 0, len);
		BitAssistant.copy(mac, 0, result, len, mac.length);
		return result;
	}

	@Override
	public byte[] decodeCiphertext(long seqNo, int type, byte[] ciphertext, int offset, int len) throws TLSFatalAlert {
		int macSize = _readMac == null ? 0 : _readMac.getSize();
		// A record shorter than the MAC cannot hold one, so it is rejected before any indexing.
		if (len < macSize) {
			throw new TLSFatalAlert(TLSAlertDescription._decode_error);
		}
		int length = len - macSize;
		// The constant-time comparison keeps the time taken from depending on how many leading MAC
		// bytes match.
		if (_readMac != null && !BitAssistant.sequencesAreEqualConstantTime(_readMac.calculateMac(seqNo, type, ciphertext, offset, length), BitAssistant.subArray(ciphertext, offset + length, macSize))) {
			throw new TLSFatalAlert(TLSAlertDescription._bad_record_mac);
		}
		return BitAssistant.subArray(ciphertext, offset, length);
	}

	@Override
	public int getPlaintextLimit(int ciphertextLimit) {
		// Example: a ciphertext limit of 16384 with a 20-byte MAC leaves 16364 bytes of plaintext.
		return ciphertextLimit - (_writeMac == null ? 0 : _writeMac.getSize());
	}
}
