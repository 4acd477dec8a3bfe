/*
 * Pairs a primitive class with a byte identifier as a value-equal key: two instances are equal,
 * and hash the same, exactly when both the class and the bytes are equal.
 */
package app.overlay;

import core.bytes.Bytes;

import java.util.Objects;

public final class TypedKey {

    public final Class<?> primitiveClass;

    public final Bytes objectIdentifier;

    public TypedKey(Class<?> primitiveClass, Bytes keyValue) {
        this.primitiveClass = primitiveClass;
        objectIdentifier = keyValue;
    }

    @Override
    public final boolean equals(Object o) {
        // This also returns false for null, because instanceof is false for null.
        if (!(o instanceof TypedKey)) {
            return false;
        }
        TypedKey other = (TypedKey) o;
        return other.primitiveClass.equals(primitiveClass)
                && other.objectIdentifier.equals(objectIdentifier);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(primitiveClass, objectIdentifier);
    }

    @Override
    public final String toString() {
        // Used only for display, and prints the class's simple name, not its full name.
        return primitiveClass.getSimpleName()
                + ", object identifier: " + objectIdentifier;
    }
}
