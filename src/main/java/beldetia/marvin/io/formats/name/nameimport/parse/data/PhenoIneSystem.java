/*
 * Builds a fixed tricyclic parent from a CXSMILES string, with two hetero atoms attached at
 * locants 5 and 10 as substituents of an inner SimpleStructure. Both constructors clone the given
 * atoms before setting their locants, and getMol builds the inner structure after moving this
 * object's hydro entries into it, then changes bond types for a few atom pairings.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class PhenoIneSystem extends Structure {

	private HeteroAtom atom1 = null;
	private HeteroAtom atom2 = null;

	/**
	 * The same text feeds both the inner SimpleStructure and setAtomMap.
	 */
	private static String BASICSMILES = "c1c2ccccc2cc3ccccc13 |$10;1001;1;2;3;4;401;5;501;6;7;8;9;901$|{Hydrogens: 10}";
	
	private SimpleStructure mainStruc = new SimpleStructure(BASICSMILES, "phenoine");
	
	public PhenoIneSystem(HeteroAtom atom1, HeteroAtom atom2) {
		this.atom1 = (HeteroAtom)atom1.cloneStructure();
		this.atom1.setLocantInParent(5);
		this.atom2 = (HeteroAtom)atom2.cloneStructure();
		this.atom2.setLocantInParent(10);
		this.mainStruc.addSubstituent(this.atom1);
		this.mainStruc.addSubstituent(this.atom2);
		setAtomMap(BASICSMILES);
	}
	
	/**
	 * One atom kind fills both positions, as two separate clones.
	 */
	public PhenoIneSystem(HeteroAtom atom) {
		atom1 = (HeteroAtom)atom.cloneStructure();
		atom1.setLocantInParent(5);
		atom2 = (HeteroAtom)atom.cloneStructure();
		atom2.setLocantInParent(10);
		mainStruc.addSubstituent(atom1);
		mainStruc.addSubstituent(atom2);
		setAtomMap(BASICSMILES);
	}

	protected String printValue() {
		return atom1.getValue() + " " + atom2.getValue();
	}
	
	public boolean checkSyntax(ArrayList<Token> tokenlist) {
		return true;
	}

	public Structure cloneStructure() {
		PhenoIneSystem newStructure = new PhenoIneSystem(atom1, atom2);
		cloneProperties(newStructure);
		return newStructure;
	}

	protected Molecule getMol() throws IOException {
		// The entries are moved, not copied: afterwards this object's hydroList is empty.
		mainStruc.hydroList.addAll(hydroList);
		hydroList.clear();
		Molecule mol = mainStruc.buildMolecule();
		// The test reads as (atom2 "N" and atom1 "[AsH3]") or atom1 "P", compared ignoring case;
		// when it holds, setBondsType is called with 4 on atoms 0 and 7.
		if ((atom2.getValue().equalsIgnoreCase("N") && atom1.getValue().equalsIgnoreCase("[AsH3]"))|| atom1.getValue().equalsIgnoreCase("P")) { 
			setBondsType(mol, 0, 4);
			setBondsType(mol, 7, 4);
		}
		return mol;
	}

	protected String toSmiles() {
		return getMolecule().toFormat("cxsmiles");
	}

	protected Structure getStructure(int index) {
		return this;
	}	
}
