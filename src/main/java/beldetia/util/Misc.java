package beldetia.util;

/**
 * Small helpers.
 */
public class Misc {

    private Misc() {
    }

    /**
     * Whether the two strings are equal, treating two nulls as equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
