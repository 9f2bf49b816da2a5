/*
 * Frames TLS and DTLS records with a CBC block cipher. On send it appends a MAC and padding,
 * optionally prefixes a fresh random IV, and encrypts in place. On receive it undoes these steps
 * and checks the MAC and padding in constant time. The constructor splits the context's key block
 * into MAC secrets, keys and, before TLS 1.1, IVs, and assigns read and write sides by whether the
 * context is the server. Subclasses only encrypt or decrypt a buffer range, using the key and IV
 * getters.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.LockedRandomizer;
import fm.MathAssistant;
import fm.NetworkBuffer;

abstract class TLSBlockCipher extends TLSCipher
{
	private TLSContext _context;

	private TLSMac _readMac;
	private TLSMac _writeMac;

	private int _cipherKeySize;
	private int _blockSize;

	private boolean _useExplicitIV;

	private byte[] _readKey;
	private byte[] _writeKey;

	private byte[] _readIV;
	private byte[] _writeIV;

	/**
	 * checkPaddingConstantTime indexes this array up to 255, and the same bytes are also passed to
	 * the read MAC calculation.
	 */
	private byte[] _randomData; //Length must be at least 256

	public abstract int decrypt(byte[] cipherText, int cipherTextOffset, byte[] plainText, int plainTextOffset, int plainTextLength);
	public abstract int encrypt(byte[] plainText, int plainTextOffset, byte[] cipherText, int cipherTextOffset, int plainTextLength);

	@Override
	public byte[] decodeCiphertext(long sequenceNumber, int contentType, byte[] ciphertext, int ciphertextOffset, int ciphertextLength) throws TLSFatalAlert
	{
		// A record needs at least one full block and room for the MAC plus the padding-length
		// byte. With a 16-byte block and a 20-byte MAC, the minimum is 21, or 37 with an explicit
		// IV.
		int minLength = MathAssistant.max(getBlockSize(), _readMac.getSize() + 1);

		if (ciphertextLength < (_useExplicitIV ? minLength + getBlockSize() : minLength))
		{
			throw new TLSFatalAlert(TLSAlertDescription._decode_error);
		}

		// CBC output is made of whole blocks, so any remainder means the record is malformed.
		if ((ciphertextLength % getBlockSize()) != 0)
		{
			throw new TLSFatalAlert(TLSAlertDescription._decryption_failed);
		}

		// With explicit IVs the first block is this record's IV. It is taken off the range before
		// decryption.
		if (_useExplicitIV)
		{
			setReadIV(BitAssistant.subArray(ciphertext, ciphertextOffset, getBlockSize()));
			ciphertextOffset += getBlockSize();
			ciphertextLength -= getBlockSize();
		}

		// Decrypt everything in-place
		int bytesDecrypted = decrypt(ciphertext, ciphertextOffset, ciphertext, ciphertextOffset, ciphertextLength);

		if (bytesDecrypted == 0)
		{
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}

		// checkPaddingConstantTime expects the data to be of length 'length' in a single buffer
		int paddingCheck = checkPaddingConstantTime(ciphertext, ciphertextOffset, ciphertextLength, getBlockSize(), _readMac.getSize());

		// paddingCheck counts the padding bytes including the length byte, or is 0 when the
		// padding is bad. For example, 48 bytes with a 20-byte MAC and a last byte of 11 give 12
		// padding bytes and 16 plaintext bytes.
		int plaintextLength = ciphertextLength - paddingCheck - _readMac.getSize();

		byte[] mac = BitAssistant.subArray(ciphertext, ciphertextOffset + plaintextLength, _readMac.getSize());
		// The MAC is computed over the claimed plaintext. The length before the MAC and the random
		// data are passed as well.
		byte[] calculatedMac = _readMac.calculateMacConstantTime(sequenceNumber, contentType, ciphertext, ciphertextOffset, plaintextLength, ciphertextLength - _readMac.getSize(), _randomData);

		// Check the MAC and the padding
		if (!BitAssistant.sequencesAreEqualConstantTime(calculatedMac, mac) || paddingCheck == 0)
		{
			// In case of bad MACs or padding, send a general error
			throw new TLSFatalAlert(TLSAlertDescription._bad_record_mac);
		}

		// The input buffer now holds decrypted bytes, because decryption ran in place.
		return BitAssistant.subArray(ciphertext, ciphertextOffset, plaintextLength);
	}

	@Override
	public byte[] encodePlaintext(long sequenceNumber, int contentType, byte[] plaintext, int plaintextOffset, int plaintextLength) throws TLSFatalAlert
	{
		int macSize = _writeMac.getSize();
		TLSProtocolVersion serverVersion = getContext().getServerVersion();

		// This is the smallest padding that ends the record on a block boundary. For block 16,
		// plaintext 10 and MAC 20: 30 mod 16 is 14, so 1 padding byte, giving a total of 32.
		int minPaddingSize = getBlockSize() - 1 - ((plaintextLength + macSize) % getBlockSize());
		int maxPaddingSize = minPaddingSize;

		if (!serverVersion.isDtls())
		{
			// TLS allows up to 255 padding bytes, so a random number of extra whole blocks is
			// added. DTLS keeps the minimum padding.
			int extraPadBlocks = chooseExtraPadBlocks((255 - maxPaddingSize) / getBlockSize());
			maxPaddingSize += (extraPadBlocks * getBlockSize());
		}

		// Plaintext, MAC, padding and the length byte together always fill a whole number of
		// blocks.
		int bufferSize = plaintextLength + macSize + maxPaddingSize + 1; // 1 for padding length

		if (_useExplicitIV)
		{
			bufferSize += getBlockSize();
		}

		byte[] ciphertext = new byte[bufferSize];
		int ciphertextOffset = 0;

		// Copy in IV if block cipher in TLS 1.1+
		if (_useExplicitIV)
		{
			// Use separate IV generation
			byte[] iv = Crypto.secureRandom(getBlockSize());
			// Storing the fresh IV as the write IV makes the subclass's encrypt use it for this
			// record.
			setWriteIV(iv);

			BitAssistant.copy(iv, 0, ciphertext, ciphertextOffset, getBlockSize());
			ciphertextOffset += getBlockSize();
		}

		byte[] mac = _writeMac.calculateMac(sequenceNumber, contentType, plaintext, plaintextOffset, plaintextLength);

		// Plaintext and MAC follow the IV
		BitAssistant.copy(plaintext, plaintextOffset, ciphertext, ciphertextOffset, plaintextLength);
		BitAssistant.copy(mac, 0, ciphertext, ciphertextOffset + plaintextLength, ArrayExtensions.getLength(mac));

		// Append Padding
		int paddingOffset = ciphertextOffset + plaintextLength + ArrayExtensions.getLength(mac);
		// The loop runs maxPaddingSize + 1 times, writing every padding byte and the final length
		// byte with the same value.
		for (int i = 0; i <= maxPaddingSize; ++i)
		{
			ciphertext[paddingOffset + i] = (byte)maxPaddingSize;
		}

		// Encrypt everything after the IV in-place
		int bytesEncrypted = encrypt(ciphertext, ciphertextOffset, ciphertext, ciphertextOffset, bufferSize - ciphertextOffset);

		// A zero byte count from the subclass is treated as an internal failure.
		if (bytesEncrypted == 0)
		{
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}

		return ciphertext;
	}

	public int getBlockSize()
	{
		return _blockSize;
	}
	private void setBlockSize(int value)
	{
		_blockSize = value;
	}

	public int getCipherKeySize()
	{
		return _cipherKeySize;
	}
	private void setCipherKeySize(int value)
	{
		_cipherKeySize = value;
	}

	public TLSContext getContext()
	{
		return _context;
	}
	private void setContext(TLSContext value)
	{
		_context = value;
	}

	@Override
	public int getPlaintextLimit(int ciphertextLimit)
	{
		int macSize = _writeMac.getSize();

		int plaintextLimit = ciphertextLimit;

		// The limit is rounded down to whole blocks before the MAC, length byte and IV are
		// reserved. For limit 100, block 16 and MAC 20 this gives 96, then 75, then 59 with an
		// explicit IV.
		plaintextLimit -= plaintextLimit % getBlockSize();

		// Leave room for the MAC and the padding length byte
		plaintextLimit -= macSize;
		plaintextLimit -= 1;

		if (_useExplicitIV)
		{
			plaintextLimit -= getBlockSize();
		}

		return plaintextLimit;
	}

	/**
	 * With explicit IVs, decodeCiphertext replaces this value for every record, so subclasses must
	 * read it at call time.
	 */
	public byte[] getReadIV()
	{
		return _readIV;
	}
	private void setReadIV(byte[] value)
	{
		_readIV = value;
	}

	public byte[] getReadKey()
	{
		return _readKey;
	}
	private void setReadKey(byte[] value)
	{
		_readKey = value;
	}

	public byte[] getWriteIV()
	{
		return _writeIV;
	}
	private void setWriteIV(byte[] value)
	{
		_writeIV = value;
	}

	public byte[] getWriteKey()
	{
		return _writeKey;
	}
	private void setWriteKey(byte[] value)
	{
		_writeKey = value;
	}

	public TLSBlockCipher(TLSContext context, int cipherKeySize, int blockSize, TLSMac writeMac, TLSMac readMac) throws TLSFatalAlert
	{
		setContext(context);
		setCipherKeySize(cipherKeySize);
		setBlockSize(blockSize);

		_randomData = Crypto.secureRandom(256);

		// Explicit per-record IVs are used when the server version, or its TLS equivalent for
		// DTLS, is TLS 1.1 or later.
		_useExplicitIV = TLSProtocolVersion.getTls11().isEqualOrEarlierVersionOf(context.getServerVersion().getEquivalentTlsVersion());

		int totalKeySize = 0;

		// The key block is laid out as write MAC secret, read MAC secret, client key and server
		// key, then two IVs only without explicit IVs. AES-128 with 20-byte MACs needs 72 bytes,
		// or 104 with IVs.
		totalKeySize += cipherKeySize * 2;
		totalKeySize += writeMac.getSize() + readMac.getSize();

		if (!_useExplicitIV)
		{
			totalKeySize += blockSize * 2;
		}

		ByteInputStream keyMaterialStream = new ByteInputStream(context.calculateKeyBlock(totalKeySize));

		writeMac.setSecret(NetworkBuffer.readStream(writeMac.getSize(), keyMaterialStream));
		readMac.setSecret(NetworkBuffer.readStream(readMac.getSize(), keyMaterialStream));

		byte[] clientWriteKey = NetworkBuffer.readStream(cipherKeySize, keyMaterialStream);
		byte[] serverWriteKey = NetworkBuffer.readStream(cipherKeySize, keyMaterialStream);

		byte[] clientWriteIV;
		byte[] serverWriteIV;

		if (_useExplicitIV)
		{
			// Use separate IV generation
			clientWriteIV = new byte[blockSize];
			// These zero IVs are placeholders, because encodePlaintext and decodeCiphertext set
			// the real IV for each record.
			serverWriteIV = new byte[blockSize];
		}
		else
		{
			clientWriteIV = NetworkBuffer.readStream(blockSize, keyMaterialStream);
			serverWriteIV = NetworkBuffer.readStream(blockSize, keyMaterialStream);
		}

		// Leftover bytes mean the requested size and the reads disagree.
		if (keyMaterialStream.getAvailable() > 0)
		{
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}

		// The MAC passed as writeMac and the client keys belong to the client side, so a server
		// swaps them: it writes with the server parts and reads with the client parts.
		if (context.isServer())
		{
			_writeMac = readMac;
			setWriteKey(serverWriteKey);
			setWriteIV(serverWriteIV);
			_readMac = writeMac;
			setReadKey(clientWriteKey);
			setReadIV(clientWriteIV);
		}
		else
		{
			_writeMac = writeMac;
			setWriteKey(clientWriteKey);
			setWriteIV(clientWriteIV);
			_readMac = readMac;
			setReadKey(serverWriteKey);
			setReadIV(serverWriteIV);
		}
	}

	private int checkPaddingConstantTime(byte[] buffer, int offset, int contentLength, int blockSize, int macSize)
	{
		int end = offset + contentLength;
		// The last byte is the padding length, and adding 1 counts the length byte itself, so the
		// range is 1 to 256.
		int totalPadding = (buffer[end - 1] & 0xff) + 1;

		byte diff = 0;
		int results = 0;
		int dummyStart = 0;

		// Only check the padding if it fits alongside the MAC, otherwise the result is 0.
		if (macSize + totalPadding <= contentLength)
		{
			// Every padding byte must equal the last byte. Any mismatch makes diff nonzero and the
			// result 0.
			int i = end - totalPadding;

			do
			{
				diff |= (byte)(buffer[i++] ^ buffer[end - 1]);
			}
			while (i < end);

			dummyStart = totalPadding;

			if (diff != 0)
			{
				totalPadding = 0;
			}

			results = totalPadding;
		}
		else
		{
			results = 0;
		}

		// Together the real and dummy loops make 256 comparisons whatever the padding length. When
		// the padding does not fit, the dummy loop runs all 256.
		byte[] dummyInput = _randomData;

		// Do the same amount of work whatever the padding length, to keep timing constant
		for (int pad = dummyStart; pad < 256; ++pad)
		{
			diff |= (byte)(dummyInput[pad] ^ buffer[end - 1]);
		}

		// Keep the dummy loop from being optimized away
		dummyInput[0] ^= diff;

		return results;
	}

	/**
	 * Counts trailing zero bits, returning 32 for zero. For example, 12 (binary 1100) gives 2.
	 */
	private int lowestBitSet(int value)
	{
		int results;

		if (value == 0)
		{
			results = 32;
		}
		else
		{
			results = 0;

			while ((value & 1) == 0)
			{
				++results;
				value >>= 1;
			}
		}

		return results;
	}

	/**
	 * The number of extra blocks is the trailing-zero count of a random int, capped at the given
	 * maximum. For example, a value of 8 gives 3 blocks unless the cap is lower.
	 */
	private int chooseExtraPadBlocks(int maxExtraPadBlocks)
	{
		return MathAssistant.min(lowestBitSet(LockedRandomizer.next()), maxExtraPadBlocks);
	}
}
