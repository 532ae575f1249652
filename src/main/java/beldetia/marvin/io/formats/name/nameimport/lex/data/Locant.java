package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * One locant of a locant list. The value is the numeric position; the parent counts the primes,
 * so it tells which copy of a repeated structure the locant belongs to.
 */
public abstract class Locant {

    protected int value;

    protected int parent;

    public int getValue() {
        return value;
    }

    public int getParent() {
        return parent;
    }

    /**
     * @return the primes of the locant, e.g. "''" for parent 2
     */
    protected String primes() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parent; i++) {
            sb.append('\'');
        }
        return sb.toString();
    }

    /**
     * Counts the trailing primes of a locant ("1'" has one, "1''" two).
     */
    static int countPrimes(String s) {
        int n = 0;
        for (int i = s.length() - 1; i > -1 && (s.charAt(i) == '\'' || s.charAt(i) == '\u2032'); i--) {
            n++;
        }
        return n;
    }
}
