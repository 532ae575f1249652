package beldetia.jep.context;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

/**
 * Evaluation context of an expression on a molecule: it gives the molecule as "mol".
 */
public class MolContext implements CallbackIface {

    private Molecule mol = null;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    public Object callback(String method, Object arg) {
        if ("mol".equals(method)) {
            return mol;
        }
        return null;
    }
}
