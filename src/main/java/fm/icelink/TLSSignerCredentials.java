/*
 * Bundles a TLS certificate, its private key and a context, and picks a signer from the key's
 * type. All state is set only by the validating constructor through private setters, so an
 * instance does not change after construction. generateCertificateSignature signs with the stored
 * key through the chosen signer.
 */
package fm.icelink;

class TLSSignerCredentials extends TLSCredentials
{
    private TLSCertificate _certificate;
    @Override
    public TLSCertificate getCertificate()
    {
    	return this._certificate;
    }
    private TLSContext _context;
    public TLSContext getContext()
    {
    	return this._context;
    }
    private AsymmetricKey _privateKey;
    public AsymmetricKey getPrivateKey()
    {
    	return this._privateKey;
    }
    private TLSSigner _signer;
    public TLSSigner getSigner()
    {
    	return this._signer;
    }
    
    private void setCertificate(TLSCertificate value) {
    	_certificate = value;
    }
    private void setContext(TLSContext value) {
    	_context = value;
    }
    private void setPrivateKey(AsymmetricKey value) {
    	_privateKey = value;
    }
    private void setSigner(TLSSigner value) {
    	_signer = value;
    }

    /**
     * Passes the given bytes and the stored private key to the signer chosen at construction and
     * returns its result unchanged. Any Exception from the signer is replaced by an internal_error
     * fatal alert, so the original cause is not passed on.
     */
    public byte[] generateCertificateSignature(byte[] signature) throws TLSFatalAlert
    {
        try
        {
            return this.getSigner().generateRawSignature(this.getPrivateKey(), signature);
        }
        catch (Exception e)
        {
            // 80: internal_error
            throw new TLSFatalAlert(TLSAlertDescription._internal_error);
        }
    }

    /**
     * The checks run in this order: null certificate, empty certificate, null key, key without
     * private parameters, then key type. The first one that fails throws an undeclared Exception.
     * The context is not checked, so it may be null.
     */
    public TLSSignerCredentials(TLSContext context, TLSCertificate certificate, AsymmetricKey privateKey)
    {
        try
        {
            if (certificate == null)
            {
                throw new Exception("Certificate cannot be null.");
            }

            if (certificate.isEmpty())
            {
                throw new Exception("Certificate cannot be empty.");
            }

            if (privateKey == null)
            {
                throw new Exception("Private key cannot be null.");
            }

            if (!privateKey.hasPrivate())
            {
                throw new Exception("Private key must have private parameters.");
            }

            // RSAKey is the only key type that gets a signer. Supporting another key type needs a
            // branch here that sets its signer.
            if (privateKey instanceof RSAKey)
            {
                this.setSigner(new TLSRsaSigner());
            }
            else
            {
                throw new Exception("Private key type not supported.");
            }

            // The fields are assigned only after every check has passed, so no half-built instance
            // keeps state.
            this.setContext(context);
            this.setCertificate(certificate);
            this.setPrivateKey(privateKey);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
