/*
 * Bundles an alert's level and description codes with an optional exception and message. Every
 * field is a plain settable property with no validation.
 */
package fm.icelink;

class TLSAlertRaisedArgs
{
	/**
	 * Any int is accepted here, even though TLSAlertLevel defines only 1 and 2.
	 */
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

	private Exception _exception;
	public Exception getException()
	{
		return _exception;
	}
	public void setException(Exception value)
	{
		_exception = value;
	}

	private String _message;
	public String getMessage()
	{
		return _message;
	}
	public void setMessage(String value)
	{
		_message = value;
	}
}
