package beldetia.jep.function;

import beldetia.calculations.ElementalAnalyser;
import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/** Average molecular mass of the molecule, by the elemental analyser. */
public class Mass extends ChemFunction {

    public Mass() { super(-1); }

    /**
     * <pre>
     * mass()           mol = Molecule input of the JEP
     * mass(mol)        mol = Molecule 'mol'
     * </pre>
     */
    public void run(Stack s) throws ParseException {
        Molecule mol = null;
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                mol = (Molecule)p;
            } else throw new ParseException("Illegal argument: " + p);
        }
        if (mol == null) mol = (Molecule)callback("mol", null);
        if (mol == null) { s.push(UNDECIDED); return; }

        ElementalAnalyser elemanal = new ElementalAnalyser();
        elemanal.setMolecule(mol);
        s.push(new Double(elemanal.mass()));
    }
}
