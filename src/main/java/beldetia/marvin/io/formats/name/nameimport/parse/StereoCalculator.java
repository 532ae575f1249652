package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class StereoCalculator {

	/**
	 * STEREO_R and STEREO_Z share the value 128, so each constant is only meaningful with the
	 * setter named beside it.
	 */
	public static final int STEREO_R = 128; // for setChirality
	public static final int STEREO_S = 256; // for setChirality
	public static final int STEREO_E = 64; // for setStereo2Flags
	public static final int STEREO_Z = 128; // for setStereo2Flags

	/**
	 * Set a stereo atom for a double bond
	 * Trying different combinations of the neighbour atoms to get a parity
	 * matching to the requested one
	 *
	 */
	public static void setBondStereo(Molecule mol, MolBond bond, int bondStereo) {
		// test the single bonded neighbour atoms
		addExplicitHydrogen(mol, bond.getAtom1());
		addExplicitHydrogen(mol, bond.getAtom2());
		// Ligands are collected after the hydrogens are added, so a terminal atom of the double
		// bond can offer its new H as the reference atom.
		ArrayList<MolAtom> atoms1 = getAtomsForBondStereo(mol, bond.getAtom1());
		ArrayList<MolAtom> atoms2 = getAtomsForBondStereo(mol, bond.getAtom2());
		// This runs after the ligand lists are built, so ligand selection sees the bond types from
		// before dearomatization.
		mol.dearomatize();
		// Every pair of reference atoms is tried, stopping at the first pair whose computed stereo
		// equals bondStereo. If no pair matches, the flags from the last pair tried stay on the
		// bond.
		for (int i = 0; i < atoms1.size(); i++) {
			for (int j = 0; j < atoms2.size(); j++) {
				// set stereo parity flag
				bond.setStereo2Flags(atoms1.get(i), atoms2.get(j), bondStereo);
				if (mol.getStereo2(bond) == bondStereo) {
					return; // it has good parity
				}
			}
		}
	}

	/**
	 * Return all possible single bonded ligands for an atom to add the stereo atom for a bond
	 * @return null if no ligands possible
	 */
	private static ArrayList<MolAtom> getAtomsForBondStereo(Molecule mol, MolAtom atom) {
		// The stereo bond itself is one of the bonds, so fewer than two leaves no other ligand.
		if (atom.getBondCount() < 2) {
			return null;
		} 
		ArrayList<MolAtom> atoms = new ArrayList<>();
		for (int i = 0; i < atom.getBondCount(); i++) {
			// Only single bonds qualify, which also excludes the double stereo bond itself.
			if (atom.getBond(i).getType() == 1) { // single bond
				atoms.add(atom.getBond(i).getOtherAtom(atom));
			}
		}
		return atoms;
	}

	/**
	 * Return two array for the 2 atoms of a stereo bond.
	 * Each array contains the ligands for the atom in the order of the representation
	 * @param bond stereo bond
	 * @return null if the bond cannot be cis/trans
	 */
	public static MolAtom[][] getAtomsForStereoBond(Molecule mol, MolBond bond) {
		MolAtom atom1 = bond.getAtom1();
		MolAtom atom2 = bond.getAtom2();

		addExplicitHydrogen(mol, atom1);
		addExplicitHydrogen(mol, atom2);

		// Hydrogens are added before the cis/trans test, so a terminal atom counts its new H as a
		// ligand.
		if (!mol.canBeCT(mol.indexOf(atom1), mol.indexOf(atom2))) {
			return null;
		}
		
		// collect the neighbour atoms and indexes
		MolAtom[] neighours1 = new MolAtom[atom1.getBondCount()];
		int[] indexes1 = new int[atom1.getBondCount()];
		getNeigbourAtomsAndIndexes(mol, atom1, neighours1, indexes1);
		
		MolAtom[] neighours2 = new MolAtom[atom2.getBondCount()];
		int[] indexes2 = new int[atom2.getBondCount()];
		getNeigbourAtomsAndIndexes(mol, atom2, neighours2, indexes2);

		MolAtom[][] atoms = new MolAtom[][] {neighours1, neighours2 };
		return atoms;
	}
	
	/**
	 * If atom has only one neighbour, add an new H atom and bond to the neighbour
	 * @return the new H atom, null if not added
	 */
	private static MolAtom addExplicitHydrogen(Molecule mol, MolAtom atom) {
		// At most one H is added per call. A second call on the same atom adds nothing, because
		// the atom then has two bonds.
		if (atom.getBondCount() == 1 && atom.getImplicitHcount() > 0) {
			MolAtom hydrogen = new MolAtom(1);
			mol.add(hydrogen);
			mol.add(new MolBond(hydrogen, atom));
			return hydrogen;
		}
		return null;
	}

	/**
	 * Fill the neighbours and indexes parameter arrays with the neighbour atoms and their indexes 
	 */
	private static void getNeigbourAtomsAndIndexes(Molecule mol, MolAtom atom,
			MolAtom[] neighbours, int[] indexes) {
		if (atom.getBondCount() < 1) {
			return;
		}
		for (int i = 0; i < atom.getBondCount(); i++) {	
			neighbours[i] = atom.getBond(i).getOtherAtom(atom);
			indexes[i] = mol.indexOf(neighbours[i]);
		}		
	}

	public static void setAtomStereo(Molecule mol, int atomindex, int atomstereo) {
		mol.setChirality(atomindex, atomstereo);
	}

}
