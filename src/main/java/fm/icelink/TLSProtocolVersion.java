/*
 * Value object for a TLS or DTLS version, stored as a 16-bit number whose high byte is the major
 * version and whose low byte is the minor. The factories build a new instance on every call, so
 * versions are compared with isEqualTo and not with ==. DTLS minors count down (0xFF is 1.0, 0xFD
 * is 1.2), which is why the ordering methods invert the minor comparison when isDtls is true.
 */
package fm.icelink;

class TLSProtocolVersion {

	public static TLSProtocolVersion get(int major, int minor) throws TLSFatalAlert {
		// Any unknown pair, such as major 3 with minor 0, ends in illegal_parameter.
		if (major == 0x03) {
			switch (minor) {
				case 1:
					return getTls10();
				case 2:
					return getTls11();
				case 3:
					return getTls12();
			}
		}
		if (major == 0xFE) {
			switch (minor) {
				case 0xFD:
					return getDtls12();
				case 0xFF:
					return getDtls10();
			}
		}
		throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
	}

	public static TLSProtocolVersion get(int version) throws TLSFatalAlert {
		// Takes the same versions as the packed 16-bit form, so 0x0303 gives TLS 1.2.
		if (version == 0x0301) {
			return getTls10();
		}
		if (version == 0x0302) {
			return getTls11();
		}
		if (version == 0x0303) {
			return getTls12();
		}
		if (version == 0xFEFD) {
			return getDtls12();
		}
		if (version == 0xFEFF) {
			return getDtls10();
		}
		throw new TLSFatalAlert(TLSAlertDescription._illegal_parameter);
	}

	public static TLSProtocolVersion getDtls10() {
		return new TLSProtocolVersion(0xFEFF, "DTLS 1.0");
	}

	public static TLSProtocolVersion getDtls12() {
		return new TLSProtocolVersion(0xFEFD, "DTLS 1.2");
	}

	public static TLSProtocolVersion getTls10() {
		return new TLSProtocolVersion(0x0301, "TLS 1.0");
	}

	public static TLSProtocolVersion getTls11() {
		return new TLSProtocolVersion(0x0302, "TLS 1.1");
	}

	public static TLSProtocolVersion getTls12() {
		return new TLSProtocolVersion(0x0303, "TLS 1.2");
	}

	private String _name;
	private int _version;
	public int getVersion() {
		return _version;
	}
	private void setVersion(int value) {
		_version = value;
	}
	public String getName() {
		return _name;
	}
	private void setName(String value) {
		_name = value;
	}
	private TLSProtocolVersion(int version, String name) {
		// Only the low 16 bits are kept.
		setVersion(version & 0xFFFF);
		setName(name);
	}

	public TLSProtocolVersion getEquivalentTlsVersion() {
		// DTLS 1.0 maps to TLS 1.1 and any other DTLS version to TLS 1.2; TLS versions return
		// themselves.
		return isDtls()
			? (isEqualTo(getDtls10())
				? getTls11()
				: getTls12())
			: this;
	}

	public int getMajorVersion() {
		return getVersion() >> 8;
	}

	public int getMinorVersion() {
		return getVersion() & 0xFF;
	}

	public boolean isDtls() {
		return getMajorVersion() == 0xFE;
	}

	public boolean isEqualOrEarlierVersionOf(TLSProtocolVersion version) {
		// Different majors (TLS against DTLS) give false. TLS 1.1 against TLS 1.2 gives diff
		// 3-2=1, so true; DTLS 1.2 against DTLS 1.0 gives diff 0xFF-0xFD=2, so false.
		boolean isEqualOrEarlierVersionOf = false;
		if (getMajorVersion() == version.getMajorVersion()) {
			int diffMinorVersion = version.getMinorVersion() - getMinorVersion();
			if (isDtls()) {
				isEqualOrEarlierVersionOf = diffMinorVersion <= 0;
			}
			else {
				isEqualOrEarlierVersionOf = diffMinorVersion >= 0;
			}
		}
		return isEqualOrEarlierVersionOf;
	}

	public boolean isEqualTo(TLSProtocolVersion version) {
		return version != null && version.getVersion() == getVersion();
	}

	public boolean isLaterVersionOf(TLSProtocolVersion version) {
		// This is the strict counterpart of isEqualOrEarlierVersionOf, with the same DTLS
		// inversion; equal versions give false.
		boolean isLaterVersionOf = false;
		if (getMajorVersion() == version.getMajorVersion()) {
			int diffMinorVersion = version.getMinorVersion() - getMinorVersion();
			if (isDtls()) {
				isLaterVersionOf = diffMinorVersion > 0;
			}
			else {
				isLaterVersionOf = diffMinorVersion < 0;
			}
		}
		return isLaterVersionOf;
	}

	@Override
	public String toString() {
		return getName();
	}
}
