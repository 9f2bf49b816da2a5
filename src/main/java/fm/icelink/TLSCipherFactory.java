/*
 * Builds a record cipher from numeric algorithm codes: createCipher picks the cipher class and key
 * size, and calls createMac twice for its two MAC arguments. An unknown code in either method
 * raises a fatal internal_error alert.
 */
package fm.icelink;

class TLSCipherFactory {

	// Methods
	public TLSCipher createCipher(TLSContext context, int encryptionAlgorithm, int digestAlgorithm) throws TLSFatalAlert {
		TLSCipher result;
		
		if (encryptionAlgorithm == 8)
		{
			// Codes 8 and 9 both give an AES cipher and differ only in the key length passed, 16
			// or 32 bytes.
			result = new TLSAesCipher(context, 16, createMac(context, digestAlgorithm), createMac(context,  digestAlgorithm));
		}
		else if (encryptionAlgorithm == 9)
		{
			result = new TLSAesCipher(context, 32, createMac(context, digestAlgorithm), createMac(context, digestAlgorithm));
		}
		else if (encryptionAlgorithm == 0)
		{
			result = new TLSNullCipher(context, createMac(context, digestAlgorithm), createMac(context, digestAlgorithm));
		}
		else
		{
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}
		
		return result;
	}
	public TLSMac createMac(TLSContext context, int digestAlgorithm) throws TLSFatalAlert {

		TLSMac mac;

		if (digestAlgorithm == 0)
		{
			// Digest code 0 yields no MAC, so null reaches the cipher constructor for both MAC
			// arguments.
			mac = null;
		}
		else if (digestAlgorithm == 1)
		{
			mac = new TLSMd5Mac(context);
		}
		else if (digestAlgorithm == 2)
		{
			mac = new TLSSha1Mac(context);
		}
		else
		{
			throw new TLSFatalAlert(TLSAlertDescription._internal_error);
		}

		return mac;

	}

	// Constructors
	public TLSCipherFactory() {
	}

}
