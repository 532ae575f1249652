/*
 * Extends the multiplied spiro system so that copies of the unit are joined by an ordinary bond
 * whose order follows the unit's first radical suffix. getMol may create locants for a two-fold
 * unit, clones the unit multiplicity times, runs the same ligand and suffix passes, hands its
 * hydrogenized atoms to the parent, fuses the copies and joins them only when locants exist.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class MultipliedSystem extends MultipliedSpiroSystem {
	
	protected int multiplicity;
		
	public MultipliedSystem(Structure structure, LocantList locants) {
		super(structure, locants);
		if (locants != null) {
			// Multiplicity is one less than the locant count, so 3 locants give 2; null locants
			// leave it at 0.
			multiplicity = locants.size() - 1;
		}
	}
	
	public MultipliedSystem(int mul, Structure structure, LocantList locants) {
		super(structure, locants);		
		multiplicity = mul;
	}

	public Structure cloneStructure() {
		MultipliedSpiroSystem newStructure = new MultipliedSystem(multiplicity, structure, locants);
		cloneProperties(newStructure);
		return newStructure;
	}

	protected Molecule getMol() throws MolNameFormatException {	    
		Molecule mol = new Molecule();
		Molecule basic = structure.buildMolecule();
		// For two copies with no locants, a radical and no connection point, locants are taken
		// from the first radical's first locant plus a SimpleLocant built from the same value and
		// 1; a non-simple locant leaves the new list empty.
		if ((multiplicity == 2) && (locants == null) && (!structure.radicals.isEmpty()) && (!structure.hasConnectionPoint)) {
			locants = new LocantList();
			Locant l = structure.radicals.get(0).getLocant().getLocant(0);
			if (l instanceof SimpleLocant) {
				locants.tryAddLocant(l);
				locants.tryAddLocant(new SimpleLocant(l.getValue(), 1));
			}
		}
		
		moleculeList = new ArrayList<Molecule>();
		for (int i = 0; i < multiplicity; i++) {
			moleculeList.add(basic.cloneMolecule());
		}
		hydrogenizedAtoms.addAll(addHydrogens());
		connectLigands(false, true, hydrogenizedAtoms, false);
		this.storeStereoData();
		this.connectSuffixes(true);
		boolean hasLocant = true;
		for (int i = 0; i < 2; i++) {
			connectLigands(false, false, hydrogenizedAtoms, true, hasLocant);
			connectLigands(false, false, hydrogenizedAtoms, false, hasLocant);
			connectSuffixes(false, hasLocant);
			hasLocant = false;
		}
		connectLigands(true, false, hydrogenizedAtoms, false);
		// Hydrogenized atoms are also added to the parent's set.
		if (parent != null) {
			parent.hydrogenizedAtoms.addAll(hydrogenizedAtoms);
		}		
		for (int i = 0; i < multiplicity; i++) {
			mol.fuse(moleculeList.get(i));
		}
		// Without locants the copies are fused but not bonded to one another.
		if (locants != null) {
			if (locants.getType() == 2) {
				connectWithSimpleLocant(mol);
			} else if (locants.getType() == 3) {
				connectWithComplexLocant(mol);
	  		} else {
	  			throw new MolNameFormatException("Invalid numbering: " + locants);
	  		}
		}
		return mol;
	}	
		
	protected void createConnection(Molecule mol, MolAtom basicatom, MolAtom atom) {
		// bond order follows the radical suffix of the repeated unit
		int mul = 1;
		if (!structure.radicals.isEmpty()) {
			String suff = this.structure.radicals.get(0).getValue();
			if (suff.endsWith("=")) {
				mul = 2;
			} else if (suff.endsWith("#")) {
				mul = 3;
			}
		}
		Util.addBond(mol, basicatom, atom, mul);
	}
}
