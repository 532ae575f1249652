/*
 * Wraps a single atom structure and builds a two-atom molecule of that element. The two copies are
 * joined by a bond whose order matches the implicit hydrogen count of the lone atom.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class Molecular
        extends Structure {

    Structure atom;
    /**
     * Construct
     *
     * @param atom atom
     */
    public Molecular(Structure atom) {
        this.atom = atom;
    }

    /**
     * @return true
     */
    @Override
    public boolean checkSyntax(ArrayList<Token> tokenlist) {
        return true;
    }

    /**
     * cloning
     */
    @Override
    public Structure cloneStructure() {
        Molecular newStructure = new Molecular(atom.cloneStructure());
        this.cloneProperties(newStructure);
        return newStructure;
    }

    /**
     * Builds the diatomic molecule; the bond order follows the implicit H count of the atom.
     */
    @Override
    protected Molecule getMol()
            throws IOException {
		Molecule m = atom.buildMolecule();
		int mul = 1;
		// For example, an atom with three implicit H gives a triple bond; any count other than 2
		// or 3 keeps a single bond.
		if (m.getAtom(0).getImplicitHcount() == 2) {
			mul = 2;
		}
		else if (m.getAtom(0).getImplicitHcount() == 3) {
			mul = 3;
		}
		
		// The clone becomes the first copy, and fusing m adds its atom as the second, so the new
		// bond joins atom 0 of each copy.
		Molecule molecule = m.cloneMolecule();
		molecule.fuse(m);
		molecule.add(new MolBond(molecule.getAtom(0), m.getAtom(0), mul));
		
		return molecule;
	}

    @Override
    protected Structure getStructure(int i) {
        return this;
    }

    @Override
    protected String printValue() {
        return atom.printValue();
    }

    @Override
    protected String toSmiles() {
        // Exports the built two-atom molecule as SMILES rather than assembling a string by hand.
        return getMolecule().toFormat("smiles");
    }
}
