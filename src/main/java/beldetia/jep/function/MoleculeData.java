package beldetia.jep.function;

/**
 * Cached result of a function for a molecule, valid while the molecule's graph invariant
 * checksum is the one it was made for.
 */
public class MoleculeData {

    private long grinvCC;

    public MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public long getGrinvCC() {
        return grinvCC;
    }
}
