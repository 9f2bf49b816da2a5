/*
 * Reads and writes a TLS protocol version as two bytes, major then minor, either at an offset in a
 * byte array or through a stream.
 */
package fm.icelink;

import fm.ByteInputStream;
import fm.ByteOutputStream;

abstract class TLSNetworkBuffer {

    public static TLSProtocolVersion readVersion(byte[] buffer, int offset) throws TLSFatalAlert {
        // Masking with 255 turns signed bytes into values 0 to 255 before the lookup.
        return TLSProtocolVersion.get((buffer[offset] & 255), (buffer[(offset + 1)] & 255));
    }

    public static TLSProtocolVersion readVersion(ByteInputStream input) throws TLSFatalAlert {

        int b1 = input.read();
        int b2 = input.read();

        // A negative b2 means the stream ended before the second byte was read.
        if ((b2 < 0)) {
            throw sneakyThrow(new Exception("Could not read version."));
        }

        return TLSProtocolVersion.get(b1, b2);
    }

    public static void writeVersion(TLSProtocolVersion protocolVersion, byte[] buffer, int offset) {

        // The cast keeps only the low 8 bits of each version part.
        buffer[offset] = (byte)protocolVersion.getMajorVersion();
        buffer[(offset + 1)] = (byte)protocolVersion.getMinorVersion();
    }

    public static void writeVersion(TLSProtocolVersion protocolVersion, ByteOutputStream output) {

        output.write((byte)protocolVersion.getMajorVersion());
        output.write((byte)protocolVersion.getMinorVersion());
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
