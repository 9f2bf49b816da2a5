/*
 * Supplies the raw AES-CBC primitives that TLSBlockCipher needs. The base class derives the keys
 * and IVs, then calls decrypt and encrypt on record bodies in place. Each method here only picks
 * AES-128 or AES-256 from the key size and passes the current read or write key and IV to Crypto.
 */
package fm.icelink;

class TLSAesCipher extends TLSBlockCipher
{
	public TLSAesCipher(TLSContext context, int cipherKeySize, TLSMac writeMac, TLSMac readMac) throws TLSFatalAlert
	{
		// The block size is fixed at 16 bytes for both key sizes. The base constructor uses it for
		// the IV lengths and for all padding arithmetic.
		super(context, cipherKeySize, 16 /* AES block size */, writeMac, readMac);
	}

	@Override
	public int decrypt(byte[] cipherText, int cipherTextOffset, byte[] plainText, int plainTextOffset, int cipherTextLength)
	{
		try
		{
			int bytesDecrypted = 0;

			// The key size is in bytes: 16 selects AES-128 and 32 selects AES-256. Any other
			// value, such as 24, throws, and rethrow lets that checked exception escape without a
			// throws clause.
			switch (getCipherKeySize())
			{
				case 16:
					bytesDecrypted = Crypto.decryptAes128Cbc(getReadKey(), getReadIV(), cipherText, cipherTextOffset, plainText, plainTextOffset, cipherTextLength);
					break;
				case 32:
					bytesDecrypted = Crypto.decryptAes256Cbc(getReadKey(), getReadIV(), cipherText, cipherTextOffset, plainText, plainTextOffset, cipherTextLength);
					break;
				default:
					throw new Exception("Unsupported key size.");
			}

			return bytesDecrypted;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public int encrypt(byte[] plainText, int plainTextOffset, byte[] cipherText, int cipherTextOffset, int plainTextLength)
	{
		try
		{
			int bytesEncrypted = 0;

			// The write IV is read at call time, so with explicit IVs this uses the IV that
			// encodePlaintext has just generated for the record.
			switch (getCipherKeySize())
			{
				case 16:
					bytesEncrypted = Crypto.encryptAes128Cbc(getWriteKey(), getWriteIV(), plainText, plainTextOffset, cipherText, cipherTextOffset, plainTextLength);
					break;
				case 32:
					bytesEncrypted = Crypto.encryptAes256Cbc(getWriteKey(), getWriteIV(), plainText, plainTextOffset, cipherText, cipherTextOffset, plainTextLength);
					break;
				default:
					throw new Exception("Unsupported key size.");
			}

			return bytesEncrypted;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// Rethrows any throwable unchanged, without requiring it to be declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
