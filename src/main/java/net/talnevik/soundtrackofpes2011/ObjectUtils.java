package net.talnevik.soundtrackofpes2011;

import java.util.Objects;

/**
 * Holds a static equality check that accepts nulls by passing both arguments to
 * java.util.Objects.equals.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Two nulls are equal; otherwise a.equals(b).
     */
    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
