package ua.renvenix.navigator;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the fixed header of a binary navigation pack without loading the pack itself.
 *
 * Header, big-endian, 36 bytes, followed by the pack's body:
 * <pre>
 *   0  4 bytes  magic "NVPK"
 *   4  int32    format version
 *   8  int32    pack version (at least 1)
 *  12  int64    declared length of the whole file, header included
 *  20  4 int32  bounds in degrees x 1e7: min latitude, min longitude, max latitude, max longitude
 * </pre>
 */
final class NavpackBinaryPreflightValidator {
    private static final byte[] MAGIC = "NVPK".getBytes(StandardCharsets.US_ASCII);
    private static final long MAX_LATITUDE_E7 = 900_000_000L;
    private static final long MAX_LONGITUDE_E7 = 1_800_000_000L;

    static final class Summary {
        final int formatVersion;
        final int packVersion;
        /** Same order and unit as the header and the catalog's bounds. */
        final long[] bounds;

        private Summary(int formatVersion, int packVersion, long[] bounds) {
            this.formatVersion = formatVersion;
            this.packVersion = packVersion;
            this.bounds = bounds;
        }
    }

    private NavpackBinaryPreflightValidator() {
    }

    static Summary validate(File pack, int expectedFormatVersion) throws IOException {
        byte[] magic = new byte[MAGIC.length];
        int formatVersion, packVersion;
        long declaredLength;
        long[] bounds = new long[4];
        try (DataInputStream input = new DataInputStream(new FileInputStream(pack))) {
            input.readFully(magic);
            formatVersion = input.readInt();
            packVersion = input.readInt();
            declaredLength = input.readLong();
            for (int i = 0; i < bounds.length; i++) bounds[i] = input.readInt();
        } catch (EOFException e) {
            throw new IOException("Navigation pack header is truncated", e);
        }
        if (!Arrays.equals(MAGIC, magic)) throw new IOException("Not a navigation pack");
        if (formatVersion != expectedFormatVersion)
            throw new IOException("Unsupported navigation pack format " + formatVersion);
        if (packVersion < 1) throw new IOException("Invalid navigation pack version");
        // The declared length catches a pack cut short or padded after its header was written.
        if (declaredLength != pack.length()) throw new IOException("Navigation pack length mismatch");
        if (bounds[0] < -MAX_LATITUDE_E7 || bounds[2] > MAX_LATITUDE_E7 || bounds[0] >= bounds[2]
                || bounds[1] < -MAX_LONGITUDE_E7 || bounds[3] > MAX_LONGITUDE_E7 || bounds[1] >= bounds[3]) {
            throw new IOException("Invalid navigation pack bounds");
        }
        return new Summary(formatVersion, packVersion, bounds);
    }
}
