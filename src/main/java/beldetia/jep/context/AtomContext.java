package beldetia.jep.context;

/**
 * Evaluation context of an expression on one atom of a molecule: it gives the molecule as "mol"
 * and the atom index as "atom".
 */
public class AtomContext extends MolContext {

    private int atom = -1;

    public void setAtom(int atom) {
        this.atom = atom;
    }

    public Object callback(String method, Object arg) {
        if ("atom".equals(method)) {
            return atom >= 0 ? new Integer(atom) : null;
        }
        return super.callback(method, arg);
    }
}
