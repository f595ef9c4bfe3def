/*
 * Holds its own copy of a byte array, compares and hashes it by content through Arrays, and prints
 * itself as "Bytes(" plus the DateFormatter.encode output.
 */
package app.bytes;

import java.util.Arrays;

import app.format.DateFormatter;

public final class ImmutableBytes {
    public final byte[] data;

    /**
     * Copies the first length bytes; a length beyond bytes.length makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    public ImmutableBytes(byte[] bytes, int length) {
        data = new byte[length];
        System.arraycopy(bytes, 0, data, 0, length);
    }

    public static ImmutableBytes copyOf(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("data must be non-null");
        }
        return new ImmutableBytes(bytes, bytes.length);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ImmutableBytes)) {
            return false;
        }
        byte[] bytes = ((ImmutableBytes) obj).data;
        return Arrays.equals(bytes, data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public final String toString() {
        return "Bytes(" + DateFormatter.encode(data) + ")";
    }
}
