package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

/** Returns the formal charge of the specified atom or molecule. */
public class FormalCharge extends ChemFunction {

    public FormalCharge() {
        super(-1);
    }


    /**
     * <pre>
     * Possible signatures:
     * formalcharge(8)                  formal charge of the 8th atom of molecule
     *                                  'mol' in top variable list
     * formalcharge(mol,8)              formal charge of the 8th atom of molecule
     * formalcharge(mol)                formal charge of molecule
     * formalcharge(atom)               formal charge of 'atom' 
     *                                  (it might not belong to 'mol')
     * </pre>
     */
    public void run(Stack s) throws ParseException {
        Molecule mol = null;
        int index = -1;
        MolAtom atom = null;
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                mol = (Molecule)p;
            } else if (p instanceof Number) {
                index = getInt(p);
            } else if (p instanceof MolAtom) {
                atom = (MolAtom)p;
            } else throw new ParseException("Illegal argument: " + p);
        }

        // A Molecule argument wins over the 'mol' variable.
        if (mol == null) mol = (Molecule)callback("mol", null);
        if (atom == null) {
            if (index == -1) {
                Object p = callback("atom", null);
                if (p != null) index = getInt(p);
            }
            // Without an atom index the molecule's total formal charge is returned.
            if (index == -1) {
                atom = null;
            } else if (mol != null) {
                // Out-of-range indices raise an error rather than returning a value.
                if (index < 0 || index >= mol.getAtomCount())
                    throw new ParseException("No atom with index: " + index);
                atom = mol.getAtom(index);
            }
        }

        if (atom != null) {
            s.push(new Integer(atom.getCharge()));
        } else if (mol != null) {
            s.push(new Integer(mol.getFormalCharge()));
        } else s.push(UNDECIDED);
    }
}
