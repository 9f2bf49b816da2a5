/*
 * RSA signing and verification over a concatenated MD5 and SHA-1 digest, delegated to Crypto, with
 * keys cast to RSAKey through Global.tryCast; only RSA keys that have a public part count as valid
 * public keys.
 */
package fm.icelink;

import fm.Global;

class TLSRsaSigner extends TLSSigner {

	public TLSRsaSigner() {
	}

	@Override
	public byte[] generateRawSignature(AsymmetricKey privateKey, byte[] md5AndSha1) {
		return Crypto.signRsaMd5Sha1(md5AndSha1, Global.tryCast(privateKey, RSAKey.class));
	}

	@Override
	public boolean isValidPublicKey(AsymmetricKey publicKey) {
		return publicKey instanceof RSAKey && publicKey.hasPublic();
	}

	@Override
	public boolean verifyRawSignature(byte[] sigBytes, AsymmetricKey publicKey, byte[] md5AndSha1) {
		return Crypto.verifyRsaMd5Sha1(md5AndSha1, sigBytes, Global.tryCast(publicKey, RSAKey.class));
	}

}
