/*
 * Holds the use_srtp values, a protection profile list and an MKI, that TLSSrtpUtils encodes and
 * decodes. The constructor enforces limits that fit the wire format.
 */
package fm.icelink;

import fm.ArrayExtensions;

class TLSUseSrtpData
{
    private byte[] _mki;
    public byte[] getMki()
    {
    	return this._mki;
    }
    private int[] _protectionProfiles;
    public int[] getProtectionProfiles()
    {
    	return this._protectionProfiles;
    }

    private void setMki(byte[] value) {
    	_mki = value;
    }
    private void setProtectionProfiles(int[] value) {
    	_protectionProfiles = value;
    }

    public TLSUseSrtpData(int[] protectionProfiles, byte[] mki)
    {
        try
        {
            // The count must be from 1 to 32767 because the list's byte length (2 per profile) has
            // to fit a 16-bit field. 32767 profiles take 65534 bytes, while 32768 would need
            // 65536.
            if (protectionProfiles == null || ArrayExtensions.getLength(protectionProfiles) < 1 || ArrayExtensions.getLength(protectionProfiles) >= 1 << 15)
            {
                throw new Exception("Protection profiles list must have length from 1 to (2^15 - 1)");
            }

            if (mki == null)
            {
                // A null MKI becomes an empty array, so getMki never returns null and the encoder
                // writes a zero-length MKI.
                mki = new byte[0];
            }
            else if (ArrayExtensions.getLength(mki) > 255)
            {
                // 255 is the largest length the MKI's one-byte length prefix can hold.
                throw new Exception("MKI cannot be longer than 255 bytes.");
            }

            this.setProtectionProfiles(protectionProfiles);
            this.setMki(mki);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
