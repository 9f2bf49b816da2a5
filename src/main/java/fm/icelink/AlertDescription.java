package fm.icelink;

/**
 * Alert codes by their TLS names, as TLSAlertDescription holds them.
 */
class AlertDescription {
	public static int bad_certificate = TLSAlertDescription._bad_certificate;
	public static int access_denied = TLSAlertDescription._access_denied;
}
