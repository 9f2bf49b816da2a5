package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.NetworkBuffer;

import java.util.ArrayList;

/**
 * Certificate chain as carried in a handshake. A null array and a zero-length array both count as
 * empty.
 */
class TLSCertificate {

	// Fields
	private X509Certificate[] _certificates;

	// Properties
	public X509Certificate[] getCertificates() {
		return _certificates;
	}
	public void setCertificates(X509Certificate[] value) {
		_certificates = value;
	}

	// Constructors
	public TLSCertificate() {
	}
	public static TLSCertificate getEmptyChain() {
		
		// Create a new TLS certificate.
		TLSCertificate tlsCertificate = new TLSCertificate();
		
		// Create an empty list.
		tlsCertificate.setCertificates(new X509Certificate[]{});

		// Return the TLS certificate.
		return tlsCertificate;

	}

	// Methods
	public boolean isEmpty () {

		// Return whether the certificate list is empty.
		return (this.getCertificates() == null || ArrayExtensions.getLength(this.getCertificates()) == 0);

	}

	// Methods (Static)
	static TLSCertificate readFrom(ByteInputStream stream)
	{
		// The TLS certificate to return.
		TLSCertificate tlsCertificate = null;

		// Read certificates into a temporary array.
		byte[] certificates = NetworkBuffer.readStreamOpaque24(stream);

		// See if we need to add any certificates.
		if (certificates != null)
		{
			// Create an empty list.
			ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
			
			// Wrap the certificates in a stream.
			ByteInputStream certsStream = new ByteInputStream(certificates);

			// Read each certificate.
			while (certsStream.getAvailable() > 0)
			{
				// See if we can read the certificate.
				byte[] certificate = NetworkBuffer.readStreamOpaque24(certsStream);
				
				// If any entry is unreadable or unparsable, the whole chain is discarded and null
				// is returned. An empty outer vector gives a certificate with no entries.
				if (certificate != null)
				{
					// Populate an X509 certificate.
					X509Certificate x509Certificate = X509Certificate.fromAsn1(ASN1Any.parseBytes(certificate));

					if (x509Certificate == null)
						return tlsCertificate;

					// Add the certificate to the list.
					certList.add(x509Certificate);
				}
				else
				{
					return tlsCertificate;
				}
			}
			
			// Create a new TLS certificate.
			tlsCertificate = new TLSCertificate();
			
			// Set the list of certificates.
			tlsCertificate.setCertificates(certList.toArray(new X509Certificate[]{}));

			
		}

		// Return the TLS certificate.
		return tlsCertificate;
	}
	/**
	 * Each certificate gets its own 24-bit length prefix, then the whole list gets another. For
	 * example, certificates of 500 and 700 bytes give 1206 inner bytes and 1209 bytes in total.
	 * The certificate array must be non-null here; getEmptyChain supplies an empty one.
	 */
	void writeTo(ByteOutputStream stream)
	{
		// Create a new byte output stream.
		ByteOutputStream certStream = new ByteOutputStream();

		// Copy the certificates.
		X509Certificate[] certificates = this.getCertificates();
		
		// Write each certificate.
		for (X509Certificate certificate : certificates)
		{
			NetworkBuffer.writeStreamOpaque24(certificate.toAsn1().getBytes(), certStream);
		}
		
		// Write the certificates.
		NetworkBuffer.writeStreamOpaque24(certStream.toArray(), stream);
	}

}
