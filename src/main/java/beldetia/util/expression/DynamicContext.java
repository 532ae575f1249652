package beldetia.util.expression;

import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;

/**
 * Context that changes between evaluations: the input molecule, given to the expression as "mol".
 */
public class DynamicContext extends MolContext {

    public void setInputMolecule(Molecule mol) {
        setMolecule(mol);
    }
}
