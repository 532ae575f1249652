/*
 * Assigns a secondary-structure code to each kept alpha carbon by computing backbone phi and psi
 * dihedrals and classifying them by angle ranges. detectSecondaryStructure first stores CA, C and
 * N vectors for residues with finite coordinates and a carbonyl oxygen. It then walks the same
 * residues again, copying the iterator's own type at both chain ends and classifying interior
 * residues with the previous result as context. Finally removeSingles clears isolated assignments,
 * and the returned array is the instance field, replaced on each call.
 */
package beldetia.marvin.space.util;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

/**
 * Secondary structure detection from backbone dihedral angles.
 * 
 */
public class SecondaryStructureDetection {

	MacroMolecule.Protein protein;

	public final static int HELIX = 2;
	public final static int SHEET = 3;
	public final static int TURN = 1;
	public final static int NONE = 0;
	int compared = 0;
	int mismatch = 0;
	int[] backboneAtomTypes;

	/** Go through the macromolecule and save its secondary structure types.
	 */
	public int[] detectSecondaryStructure(MacroMolecule.Protein p) {
		MoleculeIterators.AtomPropertyInterface props = p.getAtomProperty();
		MacroMolecule.Protein.CAlphaAtomIterator catoms = p.getCAlphaAtomIterator();
		int backboneAtomCount = catoms.getCaCoCount();
		this.backboneAtomTypes = new int[backboneAtomCount];
		int[][] backbone = new int[backboneAtomCount][3];
		int i = 0;
		for (catoms.reset(); catoms.hasNext(); catoms.next()) {
			if (catoms.getX() == Float.POSITIVE_INFINITY || catoms.getCarbonylOxygen() == -1)
				continue;
			int ca = catoms.current();
			int c = catoms.getCarbon();
			int n = catoms.getNitrogen();
			backbone[i][0] = GeomCalc.newVector(props.getX(ca), props.getY(ca), props.getZ(ca));
			backbone[i][1] = GeomCalc.newVector(props.getX(c), props.getY(c), props.getZ(c));
			backbone[i][2] = GeomCalc.newVector(props.getX(n), props.getY(n), props.getZ(n));
			i++;
		}

		// for each alpha carbon in the chain, find the 2 dihedrals that involve
		// it
		// use them to determine secondary structure
		int keptCount = i;
		i = 0;
		for (catoms.reset(); catoms.hasNext(); catoms.next()) {
			// This skip test must match the first loop exactly so that i indexes the same entries
			// in backbone.
			if (catoms.getX() == Float.POSITIVE_INFINITY || catoms.getCarbonylOxygen() == -1)
				continue;
			if (i == 0 || i == keptCount - 1) {
				// keep alpha carbons in N and C termini unchanged
				backboneAtomTypes[i] = catoms.getSecondaryStructureType();
				if (i == 0)
					i++;
			} else {
				// Phi uses the previous C with this N, CA and C; psi uses this N, CA and C with
				// the next N, so both neighbours must exist.
				double phi = GeomCalc.dihedral(backbone[i - 1][1], backbone[i][2], backbone[i][0], backbone[i][1]);
				double psi = GeomCalc.dihedral(backbone[i][2], backbone[i][0], backbone[i][1], backbone[i + 1][2]);
				int type = classify(phi, psi, backboneAtomTypes[i - 1]);
				this.backboneAtomTypes[i] = type;
				i++;
			}
		}

		removeSingles();
		return backboneAtomTypes;
	}

	private void removeSingles() {
		for (int i = 1; i < backboneAtomTypes.length - 1; i++) {
			// Scans left to right on already-updated values; for example 2,3,2 sets the middle to
			// NONE, while 3,3 stays.
			if (backboneAtomTypes[i] != NONE && backboneAtomTypes[i] != backboneAtomTypes[i - 1] && backboneAtomTypes[i] != backboneAtomTypes[i + 1]) {
				backboneAtomTypes[i] = NONE;
			}
		}

	}

	private int classify(double phi, double psi, int prevType) {

		// Rule order matters because ranges overlap: phi 70, psi -140 gives NONE after HELIX but
		// SHEET after SHEET.
		if (phi >= -100 && phi <= -40 && psi >= -65 && psi <= -40) // helix
			// conditions
			return HELIX;

		// turn conditions, classified as no structure
		if (prevType != SHEET && phi <= 90 && phi >= 60 && psi <= -130 && psi >= -160)
		{
			return NONE;
		}

		if (phi <= 170 && phi >= 60 && psi <= -100 && psi >= -173) // sheet
		// conditions
		{
			return SHEET;
		}

		// Left-Handed Helix
		if (phi <= 90 && phi >= 38 && psi >= 20 && psi <= 70) {
			return HELIX;
		}

		return NONE;

	}

	private void compare(int type, MacroMolecule.Protein.CAlphaAtomIterator batoms, int i, double phi, double psi) {
		compared++;
		// A reference TURN paired with NONE counts as agreement.
		if (batoms.getSecondaryStructureType() == TURN && type == NONE)
			return;

		if (batoms.getSecondaryStructureType() != type) {
			mismatch++;
		}
	}

}
