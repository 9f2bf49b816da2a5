package fm.icelink;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An RSA key: the public part, and the private part for our own certificate.
 */
class RSAKey extends AsymmetricKey {
	private final PublicKey _publicKey;
	private final PrivateKey _privateKey;

	RSAKey(PublicKey publicKey, PrivateKey privateKey) {
		_publicKey = publicKey;
		_privateKey = privateKey;
	}

	PublicKey getPublicKey() {
		return _publicKey;
	}

	PrivateKey getPrivateKey() {
		return _privateKey;
	}

	@Override
	public boolean hasPrivate() {
		return _privateKey != null;
	}

	@Override
	public boolean hasPublic() {
		return _publicKey != null;
	}
}
