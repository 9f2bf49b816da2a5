/*
 * TLSContext for the server side that only reports isServer as true and passes its arguments to
 * the base.
 */
package fm.icelink;

class TLSServerContext extends TLSContext {
	public TLSServerContext(TLSSecurityParameters securityParameters, Certificate privateKey) {
		super(securityParameters, privateKey);
	}

	@Override
	public boolean isServer()
	{
		return true;
	}
}
