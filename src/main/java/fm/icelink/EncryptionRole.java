package fm.icelink;

/**
 * Which side starts the DTLS handshake: Active is the client, Passive the server.
 */
public enum EncryptionRole {
	Active, Passive
}
