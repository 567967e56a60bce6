package cz.dorvezo.ali;

/**
 * Small helpers for plain values.
 */
public class Util {

    /**
     * @return a unless it is null, else b.
     */
    public static <T> T coalesce(T a, T b) {
        return a != null ? a : b;
    }

    /**
     * Null-safe equality: null matches null.
     */
    public static boolean equals(Object a, Object b) {
        // a's equals decides the result, so an asymmetric equals can make equals(a, b) differ from
        // equals(b, a).
        return a == null ? b == null : a.equals(b);
    }
}
