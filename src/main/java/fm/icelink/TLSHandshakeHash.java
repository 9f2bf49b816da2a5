/*
 * Base digest for the handshake transcript that keeps a replaceable context; subclasses implement
 * commit, which settles the final digest, and fork, which copies the running state.
 */
package fm.icelink;

abstract class TLSHandshakeHash extends TLSDigest {

	// Fields
	private TLSContext _context;

	// Properties
	public TLSContext getContext() {
		return _context;
	}
	public void setContext(TLSContext value) {
		_context = value;
	}

	// Methods
	public abstract TLSHandshakeHash commit();
	public abstract TLSHandshakeHash fork();

	// Constructors
	public TLSHandshakeHash(TLSContext context) {
		this.setContext(context);
	}

}
