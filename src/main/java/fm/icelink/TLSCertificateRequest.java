/*
 * Parses and writes a certificate request body: a one-byte count of certificate type codes
 * followed by those codes, then a two-byte length for a certificate authority list that must be
 * zero. readFrom and writeTo follow the same layout. Both send any exception through rethrow, so
 * checked exceptions leave the methods without being declared.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

class TLSCertificateRequest {

	// Fields
	private TLSDistinguishedName[] _certificateAuthorities;
	/**
	 * Certificate type codes, each read and written with the 8-bit stream helpers.
	 */
	private int[] _certificateTypes;

	// Properties
	public TLSDistinguishedName[] getCertificateAuthorities() {
		return _certificateAuthorities;
	}
	public void setCertificateAuthorities(TLSDistinguishedName[] value) {
		_certificateAuthorities = value;
	}
	public int[] getCertificateTypes() {
		return _certificateTypes;
	}
	public void setCertificateTypes(int[] value) {
		_certificateTypes = value;
	}

	// Constructors
	public TLSCertificateRequest() {
	}
	public TLSCertificateRequest(int[] certificateTypes) {
		this.setCertificateTypes(certificateTypes);
	}

	// Methods (Static)
	static TLSCertificateRequest readFrom(ByteInputStream stream)
	{
		try
		{
			// Stays null unless both length fields read as non-negative, so callers get null
			// rather than a partly filled request.
			TLSCertificateRequest result = null;

			// Create the certificate request.
			TLSCertificateRequest certificateRequest = new TLSCertificateRequest();

			// Read the certificate types into an array.
			int certificateTypesLength = NetworkBuffer.readStream8(stream);
			
			if (certificateTypesLength >= 0)
			{
				// The array is sized first and then filled through the getter, one byte per type;
				// a count of 0 gives an empty array.
				certificateRequest.setCertificateTypes(new int[certificateTypesLength]);
				
				for (int i =0; i < certificateTypesLength; i++)
					certificateRequest.getCertificateTypes()[i] = NetworkBuffer.readStream8(stream);
		
				// Read the list of certificate authorities (expected to be empty).
				int certificateAuthoritiesLength = NetworkBuffer.readStream16(stream);
				
				if (certificateAuthoritiesLength >= 0)
				{
					// Check if we have any certificate authorities.
					if (certificateAuthoritiesLength > 0)
					{
						// Any non-empty authority list is rejected, so the bytes of such a list
						// are never consumed from the stream.
						throw new Exception("Certificate authorities are not supported.");
					}
					
					result = certificateRequest;
				}
			}
			
			return result;
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}
	void writeTo(ByteOutputStream stream)
	{
		try
		{
			// Copy the certificate types.
			int[] certificateTypes;
			// A null types or authorities array is written as empty, so a request built with the
			// no-argument constructor serializes as a zero count followed by a zero-length list.
			if (this.getCertificateTypes() != null)
				certificateTypes = this.getCertificateTypes();
			else
				certificateTypes = new int[]{};
			
			// Copy the certificate authorities.
			TLSDistinguishedName[] certificateAuthorities;
			if (this.getCertificateAuthorities() != null)
				certificateAuthorities = this.getCertificateAuthorities();
			else
				certificateAuthorities = new TLSDistinguishedName[]{};

			// Write the certificate types.
			NetworkBuffer.writeStream8(ArrayExtensions.getLength(certificateTypes), stream);
			
			for (int i = 0; i < ArrayExtensions.getLength(certificateTypes); i++)
				NetworkBuffer.writeStream8(certificateTypes[i], stream);

			// Write the list of certificate authorities.
			NetworkBuffer.writeStream16(ArrayExtensions.getLength(certificateAuthorities), stream);
			
			if (ArrayExtensions.getLength(certificateAuthorities) > 0)
			{
				throw new Exception("Certificate authorities are not supported.");
			}
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so the original Throwable, checked or not, is
		// thrown as it is. The RuntimeException return type only lets callers write throw
		// rethrow(ex).
		throw (T) thrown;
	}

}
