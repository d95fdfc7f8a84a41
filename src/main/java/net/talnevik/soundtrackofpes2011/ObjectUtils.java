package net.talnevik.soundtrackofpes2011;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Two nulls are equal; otherwise a.equals(b).
     */
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
