package fm.icelink;

/**
 * Which side starts the DTLS handshake: Active is the client, Passive the server; Default
 * leaves it to the offer and answer.
 */
public enum EncryptionRole {
	Default, Active, Passive
}
