/*
 * Checked exception carrying a numeric alert description, which is fixed at construction because
 * its setter is private.
 */
package fm.icelink;

class TLSFatalAlert extends Exception {

	private static final long serialVersionUID = 1L;


	// Fields
	private int _alertDescription;

	// Properties
	public int getAlertDescription() {
		return _alertDescription;
	}
	private void setAlertDescription(int value) {
		_alertDescription = value;
	}

	// Constructors
	public TLSFatalAlert(int alertDescription) {
		this.setAlertDescription(alertDescription);
	}

}
