package beldetia.descriptors;

/**
 * Helpers for the dissimilarity metrics of bit string descriptors.
 */
public final class Metrics {

    private Metrics() {
    }

    /**
     * Number of bits set in an int word.
     */
    public static int calcBitCount(int v) {
        return Integer.bitCount(v);
    }
}
