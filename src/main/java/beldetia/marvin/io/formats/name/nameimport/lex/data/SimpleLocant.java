package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.Util;

/**
 * A numeric locant such as "2", "4a" or "1'".
 */
public class SimpleLocant extends Locant {

    protected String text;

    public SimpleLocant(int value, int parent) {
        this.value = value;
        this.parent = parent;
    }

    /**
     * @param locant the locant as written, e.g. "2", "4a", "3'"
     */
    public SimpleLocant(String locant) {
        parent = countPrimes(locant);
        text = locant.substring(0, locant.length() - parent);
        value = Util.stringToLocant(text);
    }

    public String toString() {
        return (text != null ? text : Integer.toString(value)) + primes();
    }
}
