package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A nitrogen locant: "N", "N'", "N''" or "N2" (nitrogen on position 2). The parent counts the
 * primes, so it tells which amine nitrogen is meant.
 */
public class AzaLocant extends SimpleLocant {

    public AzaLocant(String locant) {
        super(0, 0);
        parent = countPrimes(locant);
        String num = locant.substring(1, locant.length() - parent);
        text = locant;
        value = num.length() > 0 && Character.isDigit(num.charAt(0)) ? Integer.parseInt(num) : 0;
    }

    public String toString() {
        return text;
    }
}
