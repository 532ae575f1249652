package beldetia.util;

/**
 * Text dumps of arrays for debug messages.
 */
public class Dumper {

    private Dumper() {
    }

    /**
     * Returns the elements in brackets, separated by commas, or "null".
     */
    public static String dumpIntArray(int[] a) {
        return java.util.Arrays.toString(a);
    }
}
