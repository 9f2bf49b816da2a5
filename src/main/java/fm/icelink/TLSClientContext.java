/*
 * Client-side TLSContext that only fixes isServer to false and passes its arguments to the base.
 */
package fm.icelink;

class TLSClientContext extends TLSContext {

	public boolean isServer() {
		return false;
	}

	public TLSClientContext(TLSSecurityParameters securityParameters, Certificate certificate) {
		super(securityParameters, certificate);
	}

}
