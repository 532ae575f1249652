package beldetia.clustering.chemistry;

/**
 * A binary fingerprint stored in int words: bit k is bit 31-k%32 of word k/32.
 */
public class Fingerprint {

    private final int[] words;
    private final int length;
    private final int brightness;

    /**
     * @param words the fingerprint words
     * @param length the number of bits
     */
    public Fingerprint(int[] words, int length) {
        this.words = words;
        this.length = length;
        int b = 0;
        for (int i = 0; i < words.length; i++) {
            b += Integer.bitCount(words[i]);
        }
        brightness = b;
    }

    /**
     * @return the number of bits
     */
    public int length() {
        return length;
    }

    public boolean get(int k) {
        return (words[k / 32] & (1 << (31 - k % 32))) != 0;
    }

    /**
     * @return the number of bits set
     */
    public int brightness() {
        return brightness;
    }

    /**
     * Tanimoto similarity: common bits over bits set in either; 1 for two empty fingerprints.
     */
    public static float tanimoto(Fingerprint a, Fingerprint b) {
        int common = 0;
        for (int i = 0; i < a.words.length; i++) {
            common += Integer.bitCount(a.words[i] & b.words[i]);
        }
        int union = a.brightness + b.brightness - common;
        return union == 0 ? 1f : (float)common / (float)union;
    }

    /**
     * @return the number of bits that differ
     */
    public static int hamming(Fingerprint a, Fingerprint b) {
        int d = 0;
        for (int i = 0; i < a.words.length; i++) {
            d += Integer.bitCount(a.words[i] ^ b.words[i]);
        }
        return d;
    }
}
