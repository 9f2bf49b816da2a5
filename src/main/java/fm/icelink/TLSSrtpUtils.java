/*
 * Encodes and decodes the body of the use_srtp TLS extension and stores or fetches it in a
 * TLSDictionary under the decimal key string. The body is a 16-bit byte length of the profile
 * list, then each profile as a 16-bit value, then the MKI as a length-prefixed opaque. Decoding
 * reverses these steps and rejects malformed input with a decode_error alert.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ByteInputStream;
import fm.ByteOutputStream;
import fm.IntegerExtensions;
import fm.NetworkBuffer;

class TLSSrtpUtils
{
    public static void addUseSrtpExtension(TLSDictionary extensions, TLSUseSrtpData useSrtpData)
    {
        // 14: use_srtp extension type
        extensions.set(IntegerExtensions.toString(14), TLSSrtpUtils.createUseSrtpExtension(useSrtpData));
    }

    /**
     * Takes its values from a TLSUseSrtpData, whose constructor already limits the profile count
     * and the MKI length to what these prefixes can hold.
     */
    public static byte[] createUseSrtpExtension(TLSUseSrtpData useSrtpData)
    {
        try
        {
            if (useSrtpData == null)
            {
                throw new Exception("Use-SRTP-data cannot be null.");
            }

            ByteOutputStream buf = new ByteOutputStream();

            int[] protectionProfiles = useSrtpData.getProtectionProfiles();
            // The prefix counts bytes, not profiles. For profiles {1, 2} it is 4, followed by the
            // two 16-bit values.
            NetworkBuffer.writeStream16(2 * ArrayExtensions.getLength(protectionProfiles), buf);
            for (int i = 0; i < ArrayExtensions.getLength(protectionProfiles); ++i)
            {
                NetworkBuffer.writeStream16(protectionProfiles[i], buf);
            }

            NetworkBuffer.writeStreamOpaque8(useSrtpData.getMki(), buf);

            return buf.toArray();
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Returns null when the dictionary is null or holds no entry under the key. An entry that is
     * present but malformed throws instead of returning null.
     */
    public static TLSUseSrtpData getUseSrtpExtension(TLSDictionary extensions)
    {
        if (extensions == null)
        {
            return null;
        }

		// Uses the same key string as addUseSrtpExtension and assumes the stored value is a byte
		// array.
		byte[] extensionData = (byte[])extensions.get(IntegerExtensions.toString(14));
        return extensionData == null
            ? null
            : TLSSrtpUtils.readUseSrtpExtension(extensionData);
    }

    public static TLSUseSrtpData readUseSrtpExtension(byte[] extensionData)
    {
        try
        {
            if (extensionData == null)
            {
                throw new Exception("Extension value cannot be null.");
            }

            ByteInputStream input = new ByteInputStream(extensionData);

            int length = NetworkBuffer.readStream16(input);
            // Each profile takes 2 bytes and at least one is required, so the length must be even
            // and at least 2. For example, a length of 0 or 3 raises decode_error.
            if (length < 2 || (length & 1) != 0)
            {
                // 50: decode_error
                throw new TLSFatalAlert(TLSAlertDescription._decode_error);
            }

            // A length of 6 yields 3 profiles.
            int[] protectionProfiles = new int[length / 2];
            for (int i = 0; i < ArrayExtensions.getLength(protectionProfiles); ++i)
            {
                protectionProfiles[i] = NetworkBuffer.readStream16(input);
            }

            byte[] mki = NetworkBuffer.readStreamOpaque8(input);
            // Runs after the MKI has been read, so the check covers any bytes left over in the
            // extension data.
            TLSProtocol.assertEmpty(input);

            return new TLSUseSrtpData(protectionProfiles, mki);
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
