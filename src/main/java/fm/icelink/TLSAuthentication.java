/*
 * Builds client credentials for a certificate request from the context's own certificate and key.
 * It also passes each server certificate to the subscribed callback, wrapped in an args object.
 * The context is set once at construction and read again on every credentials request.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.SingleAction;

class TLSAuthentication
{
	private TLSContext _context;

	private SingleAction _serverCertificateReceived;
	public void addServerCertificateReceived(SingleAction value)
	{
		_serverCertificateReceived = Delegate.combine(_serverCertificateReceived, value);
	}
	public void removeServerCertificateReceived(SingleAction value)
	{
		_serverCertificateReceived = Delegate.remove(_serverCertificateReceived, value);
	}

	public TLSAuthentication(TLSContext context)
	{
		_context = context;
	}

	public TLSCredentials getClientCredentials(TLSCertificateRequest request)
	{
		TLSCredentials client;

		// Find a client certificate which matches the specified certificate request and is acceptable
		if (request.getCertificateTypes() != null)
		{
			// The loop returns at the first type equal to 1. If there is no such type, or the type
			// array is null, the method returns null.
			for (int i = 0; i < ArrayExtensions.getLength(request.getCertificateTypes()); ++i)
			{
				// Certificate type 1 (RSA signing)
				if (request.getCertificateTypes()[i] == 1)
				{
					TLSCertificate certificate = new TLSCertificate();
					// The chain holds only the context's own certificate, converted to X.509, and
					// it is paired with that certificate's key.
					certificate.setCertificates( new X509Certificate[] { _context.getCertificate().toX509() } );

					client = new TLSSignerCredentials(_context, certificate, _context.getCertificate().getKey());

					return client;
				}
			}
		}

		return null;
	}

	public void notifyServerCertificateReceived(TLSCertificate x509)
	{
		// Copying the field to a local first means the reference that passed the null check is the
		// same one that gets invoked.
		SingleAction certificateReceived = _serverCertificateReceived; if (certificateReceived != null)
		{
			TLSServerCertificateReceivedArgs args = new TLSServerCertificateReceivedArgs();
			args.setServerCertificate(x509);

			certificateReceived.invoke(args);
		}
	}
}
