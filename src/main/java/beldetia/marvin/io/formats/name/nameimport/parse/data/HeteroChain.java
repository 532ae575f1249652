/*
 * Represents a chain of one repeated hetero atom, or of units alternating with a second atom. The
 * atoms and repeat count are mutable fields that toSmiles turns into a linear SMILES string, which
 * getMol then parses into a Molecule. Before the inherited suffix connection runs, connectSuffixes
 * gives each unlocated suffix starting with a bar the last chain atom as its locant.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represent heterochains. (e.g.: acetylene, propene).
 */
public class HeteroChain
        extends Structure {

    protected String atom;
    /**
     * Null when only one atom repeats; toSmiles and printValue then leave it out.
     */
    protected String atom2 = null;
    protected int multiplicity;

    public HeteroChain(String atom, int multiplicity) {
        this.atom = atom;
        this.multiplicity = multiplicity;
    }

    public HeteroChain(String atom1, String atom2, int multiplicity) {
        this.atom = atom1;
        this.atom2 = atom2;
        this.multiplicity = multiplicity;
    }

    public String getAtom() {
        return atom;
    }

    public void setAtom(String value) {
        atom = value;
    }

    public String getAtom2() {
        return atom2;
    }

    public void setAtom2(String atom2) {
        this.atom2 = atom2;
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    @Override
    protected String printValue() {
        String atom2 = this.atom2 == null ? "" : " " + this.atom2;
        return '"' + atom + atom2 + " " + multiplicity + '"';
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    @Override
    public Structure cloneStructure() {
        // The clone is a HeteroChain carrying both atoms and the multiplicity.
        HeteroChain newStructure = new HeteroChain(this.atom, this.atom2, this.multiplicity);
        this.cloneProperties(newStructure);
        return newStructure;
    }

    @Override
    protected Molecule getMol()
            throws IOException {
        Molecule mol = new Molecule();
        String smiles = toSmiles();
        readMol(smiles, mol);
        return mol;
    }

    @Override
    protected String toSmiles() {
        // The stripped forms are written back into the fields, so every call to toSmiles changes
        // the stored atoms that printValue and later calls see.
        atom = removeHydrogens(atom);
        atom2 = removeHydrogens(atom2);
        // With a second atom the string starts and ends with it: multiplicity 2 gives atom2, atom,
        // atom2. Without it, multiplicity 3 gives three copies of atom, and multiplicity 1 or less
        // gives one atom.
        String smiles = atom2 == null ? atom : atom2;
        for (int i = 0; i < multiplicity - 1; i++) {
            if (atom2 != null) {
                smiles += atom + atom2;
            }
            else {
                smiles += atom;
            }
        }
        return smiles;
    }

    @Override
    protected Structure getStructure(int i) {
        return this;
    }

    /**
     * Suffixes starting with "|" without locant are attached to the last atom of the chain.
     *
     * @param salt 
     * @param hasLocant 
     */
    @Override
    protected void connectSuffixes(boolean salt, boolean hasLocant) {
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix suffix = suffixList.get(i);
            if (suffix.getValue().startsWith("|") &&
                    (!suffix.getLocant().hasLocant())) {
                // The atom count of the chain SMILES is the number of its last atom, so the suffix
                // gets that locant with parent 0 before the superclass connects it.
                int len = Util.atomCount(toSmiles());
                suffix.addLocant(new SimpleLocant(len, 0));
            }
        }
        super.connectSuffixes(salt, hasLocant);
    }
}
