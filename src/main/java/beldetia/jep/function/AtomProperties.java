package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.Stack;

/** Function for retrieving parameters of BeldeTia atoms. */
public class AtomProperties extends ChemFunction {
    
    /** Property token for atom charge. */
    public static final String CHARGE = "charge";

    /** Property token for atom's hydrogen count 
     *  (explicit and implicit hydrogens together). */
    public static final String HCOUNT = "hcount";

    /** Property token for atom's connection points. 
     *  Both the actual neighbours and the implicit hydrogens are counted. */
    public static final String CONNECTIONS = "connections";

    /** Property token for atom's valence. */
    public static final String VALENCE = "valence";

    /** Number of radical electrons of the atom. */
    public static final String RADICAL_COUNT = "radicalcount";

    /** Property token for atomic number. */
    public static final String ATNO = "atno";

    /** Property token for atom mapping. */
    public static final String MAP = "map";

    /** Property token for atom aromaticity. */
    public static final String AROM = "arom";

    /**
     * Every token accepted by checkProperty and run; a new property needs a token here and a
     * branch in run.
     */
    public static final String[] PROPS = { CHARGE, HCOUNT, CONNECTIONS, 
                                           VALENCE, RADICAL_COUNT, ATNO, MAP, AROM };

    //////////////////////////////////////////////////////////////////////////

    private String property = null; // predefined property setting


    public AtomProperties() {
        super(-1);
    }


    //////////////////////////////////////////////////////////////////////////


    protected void setParameters(Properties params) throws ParseException {
        property = params.getProperty("property");
        // A preset property is checked early so a bad setting fails at configuration rather than
        // at evaluation.
        if (property != null && !checkProperty(property))
            throw new ParseException("Atomic property not implemented: " + property);
    }

    /**
     * Matching ignores case, as does the dispatch in run.
     */
    private boolean checkProperty(String prop) {
        for (int i = 0; i < PROPS.length; i++)
            if (PROPS[i].equalsIgnoreCase(prop)) return true;
        return false;
    }


    //////////////////////////////////////////////////////////////////////////


    // a null parameter gives NaN
    // without an atom parameter, the atom index and the molecule are taken
    // from the parameters or else from the 'atom' and 'mol' top variables
    public void run(Stack s) throws ParseException {
        Molecule mol = null;
        // A String argument overrides the preset property.
        String prop = property;
        int index = -1;
        MolAtom atom = null;
        boolean valid = true;
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p == null) {
                valid = false;
            } else if (p instanceof String) {
                prop = (String)p;
            } else if (p instanceof Number) {
                index = getInt(p);
            } else if (p instanceof Molecule) {
                mol = (Molecule)p;
            } else if (p instanceof MolAtom) {
                atom = (MolAtom)p;
            } else throw new ParseException("Illegal argument: " + p);
        }

        // All arguments are popped before returning, so a null argument still leaves the stack
        // consistent.
        if (!valid) { s.push(NAN); return; }

        if (atom == null) {
            if (index == -1) {
                // Without an index, the 'atom' variable is used, and failing that atom 0.
                Object p = callback("atom", null);
                if (p != null) index = getInt(p);
                if (index == -1) index = 0;
            }
            if (mol == null) mol = (Molecule)callback("mol", null);
            // With no molecule the result is UNDECIDED; an explicit atom needs no molecule.
            if (mol == null) { s.push(UNDECIDED); return; }
            atom = mol.getAtom(index);
        }

        if (CHARGE.equalsIgnoreCase(prop)) {
            s.push(new Double(atom.getCharge()));
        } else if (HCOUNT.equalsIgnoreCase(prop)) {
            s.push(new Double(atom.getExplicitHcount() + 
                              atom.getImplicitHcount()));
        } else if (CONNECTIONS.equalsIgnoreCase(prop)) {
            // Example: a carbon with 2 bonds and 2 implicit hydrogens gives 4.
            s.push(new Double(atom.getBondCount() + 
                              atom.getImplicitHcount()));
        } else if (VALENCE.equalsIgnoreCase(prop)) {
            s.push(new Double(atom.getValence()));
        } else if (RADICAL_COUNT.equalsIgnoreCase(prop)) {
            s.push(new Double(atom.getRadicalCount()));
        } else if (ATNO.equalsIgnoreCase(prop)) {
            s.push(new Double(atom.getAtno()));
        } else if (MAP.equalsIgnoreCase(prop)) {
            s.push(new Double(atom.getAtomMap()));
        } else if (AROM.equalsIgnoreCase(prop)) {
            // Aromaticity is pushed as a boolean, not a double like the other properties.
            s.push(atom.hasAromaticBond() ? TRUE : FALSE);
        } else throw new ParseException("Atomic property not implemented: " + prop);
    }
}
