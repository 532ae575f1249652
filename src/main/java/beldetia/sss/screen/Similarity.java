package beldetia.sss.screen;

/**
 * Tanimoto similarity of bit string fingerprints: the number of bits set in both divided by the
 * number of bits set in either. Two empty fingerprints are the same (similarity 1).
 */
public final class Similarity {

    private Similarity() {
    }

    private static double tanimoto(int common, int either) {
        return either == 0 ? 1.0 : (double) common / either;
    }

    /**
     * The similarity of two fingerprints of bytes, on their common length.
     */
    public static double getTanimoto(byte[] a, byte[] b) {
        return getTanimoto(a, b, Math.min(a.length, b.length));
    }

    /**
     * The similarity of the first length bytes of two fingerprints.
     */
    public static double getTanimoto(byte[] a, byte[] b, int length) {
        int common = 0;
        int either = 0;
        for (int i = 0; i < length; i++) {
            common += Integer.bitCount(a[i] & b[i] & 0xff);
            either += Integer.bitCount((a[i] | b[i]) & 0xff);
        }
        return tanimoto(common, either);
    }

    /**
     * The similarity of the first length ints of two fingerprints.
     */
    public static double getTanimoto(int[] a, int[] b, int length) {
        int common = 0;
        int either = 0;
        for (int i = 0; i < length; i++) {
            common += Integer.bitCount(a[i] & b[i]);
            either += Integer.bitCount(a[i] | b[i]);
        }
        return tanimoto(common, either);
    }
}
