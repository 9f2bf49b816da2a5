/*
 * Holds the numeric TLS alert description codes as static ints. They are passed to TLSFatalAlert
 * and stored in the int description fields of the alert argument classes.
 */
package fm.icelink;

class TLSAlertDescription
{
	/**
	 * close_notify is 0, so a description field that has never been set reads as this code rather
	 * than as an absent value.
	 */
	public static int _close_notify = 0;
	public static int _unexpected_message = 10;
	public static int _bad_record_mac = 20;
	public static int _decryption_failed = 21;
	public static int _record_overflow = 22;
	public static int _decompression_failure = 30;
	public static int _handshake_failure = 40;
	public static int _no_certificate = 41;
	public static int _bad_certificate = 42;
	public static int _unsupported_certificate = 43;
	public static int _certificate_revoked = 44;
	public static int _certificate_expired = 45;
	public static int _certificate_unknown = 46;
	public static int _illegal_parameter = 47;
	public static int _unknown_ca = 48;
	public static int _access_denied = 49;
	public static int _decode_error = 50;
	public static int _decrypt_error = 51;
	public static int _export_restriction = 60;
	public static int _protocol_version = 70;
	public static int _insufficient_security = 71;
	public static int _internal_error = 80;
	public static int _user_canceled = 90;
	public static int _no_renegotiation = 100;
	public static int _unsupported_extension = 110;
	public static int _certificate_unobtainable = 111;
	public static int _unrecognized_name = 112;
	public static int _bad_certificate_status_response = 113;
	public static int _bad_certificate_hash_value = 114;
	public static int _unknown_psk_identity = 115;
}
