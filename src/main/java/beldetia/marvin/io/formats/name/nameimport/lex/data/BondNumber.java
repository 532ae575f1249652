package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A bond given by its two atoms, written "1(6)": the bond from atom 1 to atom 6 (rather than to
 * atom 2).
 */
public class BondNumber extends SimpleLocant {

    private SimpleLocant firstLocant;

    private SimpleLocant secondLocant;

    public BondNumber(SimpleLocant first, SimpleLocant second) {
        super(first.getValue(), first.getParent());
        this.firstLocant = first;
        this.secondLocant = second;
    }

    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public String toString() {
        return firstLocant + "(" + secondLocant + ")";
    }
}
