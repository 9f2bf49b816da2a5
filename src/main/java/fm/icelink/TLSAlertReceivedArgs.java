/*
 * Carries an alert's level and description as unvalidated ints, with no exception or message
 * fields.
 */
package fm.icelink;

class TLSAlertReceivedArgs
{
	private int _alertLevel;
	public int getAlertLevel()
	{
		return _alertLevel;
	}
	public void setAlertLevel(int value)
	{
		_alertLevel = value;
	}

	private int _alertDescription;
	public int getAlertDescription()
	{
		return _alertDescription;
	}
	public void setAlertDescription(int value)
	{
		_alertDescription = value;
	}
}
