package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

/** Tells if there is a radical in the molecule. */
public class HasRadical extends ChemFunction {

    public HasRadical() { super(-1); }


    /**
     * <pre>
     * hasradical()           mol = Molecule input of the JEP
     * hasradical(mol)        mol = Molecule 'mol'
     * Returns true or false
     * </pre>
     */
    public void run(Stack s) throws ParseException {
        // Arguments other than Molecule are rejected; with several molecules the first written one
        // is used.
        Molecule mol = null;
        boolean hasRadical = false;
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
            // Any nonzero radical count counts; the loop stops at the first one.
            if (atom.getRadicalCount() != 0) { hasRadical = true; break;  }
        }
        s.push(new Boolean(hasRadical));
    }
}
