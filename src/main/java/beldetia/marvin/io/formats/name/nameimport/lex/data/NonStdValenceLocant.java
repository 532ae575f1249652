package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A locant with a nonstandard valence (lambda convention), e.g. "1lambda4" or "1λ6".
 */
public class NonStdValenceLocant extends SimpleLocant {

    private int valence;

    public NonStdValenceLocant(String locant, int valence) {
        super(locant);
        this.valence = valence;
    }

    public int getValence() {
        return valence;
    }

    public String toString() {
        return super.toString() + "lambda" + valence;
    }
}
