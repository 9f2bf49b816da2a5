package fm.icelink;

/**
 * How media is protected: AES-128 counter mode or none, with an 80-bit (strong) or 32-bit (weak)
 * authentication tag, or not at all.
 */
public enum EncryptionMode {
	Default, Aes128Weak, NullStrong, NullWeak, Null
}
