package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A locant written as an element symbol ("O", "S", "P"): the substituent is attached to that atom
 * of the parent.
 */
public class AtomLocant extends Locant {

    private String atom;

    public AtomLocant(String atom) {
        this.parent = countPrimes(atom);
        this.atom = atom.substring(0, atom.length() - parent);
    }

    public String toString() {
        return atom;
    }
}
