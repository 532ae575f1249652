package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * The fusion descriptor of a fused name, e.g. "[2,3-b]": the atoms 2 and 3 of the attached
 * component are fused onto bond "b" of the base component. The value is the bond letter; with only
 * the letter given ("[b]") the atoms are 1 and 2.
 */
public class FusedLocant extends Locant {

    private int first;

    private int second;

    public FusedLocant(int first, int second, int letter) {
        this.first = first;
        this.second = second;
        this.value = letter;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public String toString() {
        return "[" + first + "," + second + "-" + (char) value + "]";
    }
}
