/*
 * Defines the shared base for the key exchange step of a TLS handshake. Subclasses build and parse
 * the client and server key exchange messages, take in credentials and certificates, and produce
 * the premaster secret. requiresServerKeyExchange, which returns false unless overridden, decides
 * whether the base defaults for generating, processing or skipping a server key exchange accept
 * the call or raise a fatal alert. The constructor stores the context and key exchange code, and
 * settles the signature algorithm list from the client's protocol version.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.IntegerExtensions;
import fm.StringExtensions;

abstract class TLSKeyExchange {

    public abstract void generateClientKeyExchange(ByteOutputStream output) throws TLSFatalAlert;

    /**
     * Returns null, meaning no server key exchange message, when none is required; a subclass that
     * requires one must override this, or it gets an internal error alert.
     */
    public byte[] generateServerKeyExchange() throws TLSFatalAlert {

        if (requiresServerKeyExchange()) {
            throw new TLSFatalAlert(TLSAlertDescription._internal_error);
        }

        return null;
    }

    public abstract byte[] generatePremasterSecret() throws TLSFatalAlert;

    TLSContext _context;

    int _keyExchange;

    public void processClientCertificate(TLSCertificate clientCertificate) {
    }

    public abstract void processClientCredentials(TLSCredentials clientCredentials) throws TLSFatalAlert;

    public abstract void processClientKeyExchange(ByteInputStream input);

    /**
     * The base version always fails with an internal error alert, so only a subclass override can
     * accept input here.
     */
    public void processClientKeyExchangeBase(ByteInputStream input) throws TLSFatalAlert {
        throw new TLSFatalAlert(TLSAlertDescription._internal_error);
    }

    public abstract void processServerCertificate(TLSCertificate serverCertificate) throws TLSFatalAlert;

    public abstract void processServerCredentials(TLSCredentials serverCredentials) throws TLSFatalAlert;

    /**
     * Receiving this message when none is required raises an unexpected message alert; when one is
     * required, the base consumes no input and subclasses do the parsing.
     */
    public void processServerKeyExchange(ByteInputStream input) throws TLSFatalAlert {

        if (!requiresServerKeyExchange()) {
            throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
        }

    }

    TLSSignatureAndHashAlgorithm[] _supportedSignatureAlgorithms;

    public void processServerCertificateBase(TLSCertificate serverCertificate) {

        if (_supportedSignatureAlgorithms == null) {
        }

    }

    /**
     * Credentials are reduced to their certificate and passed to the subclass's
     * processServerCertificate.
     */
    public void processServerCredentialsBase(TLSCredentials serverCredentials) throws TLSFatalAlert {

        processServerCertificate(serverCredentials.getCertificate());

    }

    public boolean requiresServerKeyExchange() {
        return false;
    }

    public abstract void skipServerCredentials() throws TLSFatalAlert;

    public void skipClientCredentials() {
    }

    /**
     * Skipping is allowed only when no server key exchange is required; otherwise the missing
     * message raises an unexpected message alert.
     */
    public void skipServerKeyExchange() throws TLSFatalAlert {

        if (requiresServerKeyExchange()) {
            throw new TLSFatalAlert(TLSAlertDescription._unexpected_message);
        }

    }

    public abstract void validateCertificateRequest(TLSCertificateRequest certificateRequest) throws TLSFatalAlert;

    protected TLSKeyExchange(TLSContext context, int keyExchange, TLSSignatureAndHashAlgorithm[] supportedSignatureAlgorithms) {

        _context = context;
        _keyExchange = keyExchange;
        _supportedSignatureAlgorithms = supportedSignatureAlgorithms;

        TLSProtocolVersion clientVersion = context.getClientVersion();

        // If the client's version permits the signature algorithms extension and no list was
        // passed, the listed key exchange codes get the default RSA algorithms and any other code
        // is rejected.
        if (TLSProtocol.isSignatureAlgorithmsExtensionAllowed(clientVersion)) {

            if (_supportedSignatureAlgorithms == null) {

                if (_keyExchange == 9
                    || _keyExchange == 5
                    || _keyExchange == 18
                    || _keyExchange == 19
                    || _keyExchange == 1
                    || _keyExchange == 15
                    || _keyExchange == 23) {
                    _supportedSignatureAlgorithms = TLSProtocol.getDefaultRSASignatureAlgorithms();
                }
                else {
                    throw sneakyThrow(new Exception("Unsupported key exchange algorithm."));
                }

            }

        }
        else if (_supportedSignatureAlgorithms != null) {
            // For versions that do not permit the extension, passing a list is an error, and the
            // message reports the version as a number.
            throw sneakyThrow(new Exception(StringExtensions.concat("supported_signature_algorithms not allowed for protocol version ", IntegerExtensions.toString(clientVersion.getVersion()), ".")));
        }

    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception propagates undeclared; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" to end a path.
        throw (T) thrown;
    }

}
