package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * The ending of a salt name ("sodium acetate" read as acetate with the [SALT] ending after the
 * metal): besides the suffix it holds the cation. A hydro prefix before the cation ("hydrogen")
 * needs nothing here, the hydrogen stays on the anion.
 */
public class SaltEnding extends Suffix {

    private String atom;

    public SaltEnding(String value, int mul, String atom, int tokenCount, boolean hydro) {
        super(value, null, mul, SALT, tokenCount);
        this.atom = atom;
    }

    /**
     * @return the cation, as a dictionary value
     */
    public String getAtom() {
        return atom;
    }

    public Suffix cloneSuffix() {
        SaltEnding s = new SaltEnding(value, multiplicity, atom, tokenCount, false);
        s.setName(getName());
        return s;
    }
}
