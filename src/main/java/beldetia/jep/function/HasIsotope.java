package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

/** Tells if there is an atom with a nonzero mass number in the molecule. */
public class HasIsotope extends ChemFunction {

    public HasIsotope() { super(-1); }


    /**
     * <pre>
     * hasisotope()           mol = Molecule input of the JEP
     * hasisotope(mol)        mol = Molecule 'mol'
     * Returns true or false
     * </pre>
     */
    public void run(Stack s) throws ParseException {
        // Arguments other than Molecule are rejected; with several molecules the first written one
        // is used.
        Molecule mol = null;
        boolean hasIsotope = false;
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                mol = (Molecule)p;
            } else throw new ParseException("Illegal argument: " + p);
        }
        if (mol == null) { 
            mol = (Molecule)callback("mol", null);
            // Unlike most functions here, a missing molecule is an error, not UNDECIDED.
            if (mol == null) throw new ParseException("No input molecule.");
        }

        for (MolAtom atom : mol.getAtomArray()) {
            // Any nonzero mass number counts; the loop stops at the first one.
            if (atom.getMassno() != 0) { hasIsotope = true; break;  }
        }
        s.push(new Boolean(hasIsotope));
    }
}
