package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A pair of locants joined by a colon, as in "1,1':3',1''": the first locant is on one copy, the
 * second on another, and the copies are joined between them.
 */
public class ComplexLocant extends Locant {

    private SimpleLocant firstLocant;

    private SimpleLocant secondLocant;

    public ComplexLocant(SimpleLocant first, SimpleLocant second) {
        this.firstLocant = first;
        this.secondLocant = second;
        this.value = first.getValue();
        this.parent = first.getParent();
    }

    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public String toString() {
        return firstLocant + "," + secondLocant;
    }
}
