/*
 * Wraps a private copy of a byte array so that instances compare, hash and print by content. This
 * lets equal contents act as the same key in hash-based collections. The constructor makes the
 * copy once, and equals, hashCode and toString all read that copy.
 */
package core.bytes;

import app.overlay.MiscUtil;

import java.util.Arrays;

/**
 * Immutable byte array wrapper with content-based equality.
 *
 * <p>The wrapped array is a copy of the source, so later changes to the
 * source array do not affect this instance.
 */
public final class Bytes {
    public final byte[] data;

    /**
     * Copies the first length bytes of data. System.arraycopy throws if length is negative or
     * larger than data.length. A length of 0 gives an empty array.
     */
    public Bytes(byte[] data, int length) {
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    /**
     * Wraps a copy of the given byte array in a {@code Bytes} instance.
     *
     * @param data the source byte array; must not be {@code null}
     * @return a new {@code Bytes} with the same content as {@code data}
     */
    public static Bytes wrap(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data must be non-null");
        }
        return new Bytes(data, data.length);
    }

    /**
     * Two {@code Bytes} instances are equal if they have the same content,
     * regardless of reference identity.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Bytes)) {
            return false;
        }
        // instanceof already returns false for null, so no separate null check is needed. The two
        // arrays are then compared by length and byte by byte.
        return Arrays.equals(((Bytes) o).data, data);
    }

    /** Returns a hash code consistent with {@link #equals(Object)}. */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(data);
    }

    /** Hex representation of the content. */
    @Override
    public final String toString() {
        return "Bytes(" + MiscUtil.hexEncode(data) + ")";
    }
}
