package fm.icelink;

/**
 * TLS alert levels.
 */
class TLSAlertLevel
{
	/**
	 * Alert level codes: 1 is a warning, and 2 is fatal and ends the connection.
	 */
	public static int _warning = 1;
	public static int _fatal = 2;
}
