/*
 * Holds the state shared by one side of a TLS session (security parameters, certificate and
 * negotiated versions) and derives secrets from it. calculateMasterSecret, calculateKeyBlock,
 * calculateVerifyData and exportKeyingMaterial all reach prf, either directly or through
 * prfMultiple, which first concatenates several seed pieces. For versions before TLS 1.2, prf uses
 * prfLegacy, the TLS 1.0/1.1 PRF that XORs an HMAC-MD5 expansion of one secret half with an
 * HMAC-SHA1 expansion of the other. The master secret must be in the security parameters before
 * key blocks, verify data or exported material are derived.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.DoubleFunction;
import fm.Encoding;
import fm.IntegerHolder;
import fm.MathAssistant;
import fm.NetworkBuffer;

abstract class TLSContext {

	// Fields
	private Certificate _certificate;
	private TLSProtocolVersion _clientVersion;
	private TLSSecurityParameters _securityParameters;
	private TLSProtocolVersion _serverVersion;
	private Object _userObject;

	// Properties
	public Certificate getCertificate() {
		return _certificate;
	}
	public void setCertificate(Certificate value) {
		_certificate = value;
	}
	public TLSProtocolVersion getClientVersion() {
		return _clientVersion;
	}
	public void setClientVersion(TLSProtocolVersion value) {
		_clientVersion = value;
	}
	public abstract boolean isServer();
	public TLSSecurityParameters getSecurityParameters() {
		return _securityParameters;
	}
	private void setSecurityParameters(TLSSecurityParameters value) {
		_securityParameters = value;
	}
	public TLSProtocolVersion getServerVersion() {
		return _serverVersion;
	}
	public void setServerVersion(TLSProtocolVersion value) {
		_serverVersion = value;
	}
	public Object getUserObject() {
		return _userObject;
	}
	public void setUserObject(Object value) {
		_userObject = value;
	}

	// Methods
	public byte[] calculateKeyBlock(int size) {
		// The seed is server random followed by client random, the reverse of
		// calculateMasterSecret; swapping the order gives keys different from those the peer
		// derives.
		return prfMultiple(this.getSecurityParameters().getMasterSecret(), "key expansion", new byte[][]{this.getSecurityParameters().getServerRandom(), this.getSecurityParameters().getClientRandom()}, size);
	}
	public byte[] calculateMasterSecret(byte[] preMasterSecret) {
		// Always 48 bytes, seeded with client random then server random.
		return prfMultiple(preMasterSecret, "master secret", new byte[][]{this.getSecurityParameters().getClientRandom(), this.getSecurityParameters().getServerRandom()}, 48);
	}
	public byte[] calculateVerifyData(String asciiLabel, byte[] handshakeHash) {
		// Calls prf directly rather than prfMultiple because the handshake hash is already a
		// single seed; the output length comes from the security parameters.
		return prf(this.getSecurityParameters().getMasterSecret(), asciiLabel, handshakeHash, this.getSecurityParameters().getVerifyDataLength());
	}
	private static byte[] expandHash(byte[] s, byte[] seed, int size, DoubleFunction prf, int hashSize) {

		byte[] result = new byte[size];
		// Expansion chain: a starts as the seed and each round replaces it with HMAC(s, a); the
		// output block is HMAC(s, a followed by seed). For size 48, 16-byte HMAC-MD5 blocks take
		// three full rounds, while 20-byte HMAC-SHA1 blocks give 20, 20 and then only 8 bytes of a
		// third block.
		byte[] a = seed;

		int remaining = size;

		while (remaining > 0)
		{
			a = ((byte[])prf.invoke(s, a));
			
			byte[] b = new byte[ArrayExtensions.getLength(a) + ArrayExtensions.getLength(seed)];

			IntegerHolder resultOffset = new IntegerHolder(0);
			NetworkBuffer.writeData(a, b, 0, resultOffset);
			NetworkBuffer.writeData(seed, b, resultOffset.getValue(), resultOffset);
			
			byte[] block = (byte[])prf.invoke(s, b);
			// The last block is cut to what is still needed, so the result is exactly size bytes.
			int toCopy = MathAssistant.min(ArrayExtensions.getLength(block), remaining);
			BitAssistant.copy(block, 0, result, size - remaining, toCopy);

			remaining -= toCopy;
		}

		return result;

	}
	private static byte[] expandSeed(String asciiLabel, byte[] seed) {

		// Label bytes come first and the seed follows, so a 13-byte label and a 64-byte seed give
		// a 77-byte prefix.
		byte[] label = Encoding.getUTF8().getBytes(asciiLabel);
		byte[] prefix = new byte[ArrayExtensions.getLength(label) + ArrayExtensions.getLength(seed)];

		IntegerHolder resultOffset = new IntegerHolder(0);
		NetworkBuffer.writeData(label, prefix, 0, resultOffset);
		NetworkBuffer.writeData(seed, prefix, resultOffset.getValue(), resultOffset);
		
		return prefix;

	}
	public byte[] exportKeyingMaterial(String asciiLabel, int length) {
		return exportKeyingMaterial(asciiLabel, null, length);
	}
	public byte[] exportKeyingMaterial(String asciiLabel, byte[] context_value, int length) {

		byte[] result = null;
		
		if (context_value == null)
		{
			result = prfMultiple(
				this.getSecurityParameters().getMasterSecret(), 
				asciiLabel, 
				new byte[][]{this.getSecurityParameters().getClientRandom(), this.getSecurityParameters().getServerRandom()}, 
				length);
		}
		else
		{
			// When a context value is given, its length goes in as two network-order bytes ahead
			// of the value itself. For example, a 5-byte context adds 00 05 and then those 5 bytes
			// after the two randoms.
			byte[] shortNetworkBuffer = BitAssistant.getShortBytesFromIntegerNetwork(ArrayExtensions.getLength(context_value));

			result = prfMultiple(
				this.getSecurityParameters().getMasterSecret(), 
				asciiLabel, 
				new byte[][]{this.getSecurityParameters().getClientRandom(), this.getSecurityParameters().getServerRandom(), shortNetworkBuffer, context_value}, 
				length);
		}

		return result;

	}
	private static byte[] merge(byte[][] offset) {
		int size = 0;

		// The first pass totals the lengths so the result is allocated once. The second pass
		// copies each piece in order, with writeData advancing the offset through the holder; two
		// 32-byte randoms merge into 64 bytes.
		for (byte[] piece : offset)
		{
			size += ArrayExtensions.getLength(piece);
		}

		byte[] result = new byte[size];
		int position = 0;

		for (byte[] piece : offset)
		{
			IntegerHolder resultOffset = new IntegerHolder(position);
			NetworkBuffer.writeData(piece, result, position, resultOffset);
			position = resultOffset.getValue();
		}

		return result;
	}
	public byte[] prf(byte[] secret, String asciiLabel, byte[] seed, int size) {

		// Only versions earlier than TLS 1.2 reach the legacy path below.
		if (TLSProtocolVersion.getTls12().isEqualOrEarlierVersionOf(this.getServerVersion().getEquivalentTlsVersion()))
		{
			return null;
		}

		return prfLegacy(secret, asciiLabel, seed, size);

	}
	public static byte[] prfLegacy(byte[] secret, String asciiLabel, byte[] seed, int size) {

		byte[] prefixedSeed = expandSeed(asciiLabel, seed);

		// The secret splits into two parts of ceil(length/2) bytes. A 48-byte secret gives two
		// disjoint 24-byte halves; an odd length such as 47 gives two 24-byte parts that share the
		// middle byte.
		int s_length = (int) MathAssistant.ceil(ArrayExtensions.getLength(secret) / 2.0);
		byte[] s1 = BitAssistant.subArray(secret, 0, s_length);
		byte[] s2 = BitAssistant.subArray(secret, ArrayExtensions.getLength(secret) - s_length, s_length);

		// Generate data for MD5 hash.
		byte[] md5_data = expandHash(
			s1, 
			prefixedSeed, 
			size, 
			new DoubleFunction() {
				@Override
				public Object invoke(Object o1, Object o2) {
					return invoke((byte[]) o1, (byte[]) o2);
				}
				public byte[] invoke(byte[] o1, byte[] o2) {
					byte[] result = null;
					try
					{
						result = Crypto.getHmacMd5(o1, o2);
					}
					catch(Exception ex)
					{
					}
					return result;
				}
			}, 
			16);

		// Generate data for SHA hash.
		byte[] sha1_data = expandHash(
			s2, 
			prefixedSeed, 
			size, 
			new DoubleFunction() {
				@Override
				public Object invoke(Object o1, Object o2) {
					return invoke((byte[]) o1, (byte[]) o2);
				}
				public byte[] invoke(byte[] o1, byte[] o2) {
					byte[] result = null;
					try
					{
						result = Crypto.getHmacSha1(o1, o2);
					}
					catch(Exception ex)
					{
					}
					return result;
				}
			}, 
			20);

		// XOR the data.
		byte[] result = new byte[size];

		for (int i = 0; i < ArrayExtensions.getLength(result); i++)
		{
			// Both expansions are exactly size bytes long, so the byte-wise XOR covers the whole
			// result.
			result[i] = (byte)(md5_data[i] ^ sha1_data[i]);
		}

		return result;

	}
	public byte[] prfMultiple(byte[] secret, String asciiLabel, byte[][] offsets, int size) {
		return prf(secret, asciiLabel, merge(offsets), size);
	}

	// Constructors
	public TLSContext(TLSSecurityParameters securityParameters, Certificate certificate) {
		// The security parameters setter is private, so the reference is set only here.
		this.setSecurityParameters(securityParameters);
		this.setCertificate(certificate);
	}

}
