/*
 * Builds auto-mapping alignment molecules and gives each one a DistanceRangeSet: a chosen list of
 * atom indexes plus one integer color per chosen atom. The static helpers pick the atoms (nitrogen
 * and oxygen atoms, every n-th atom, or the pair with the largest shortest-path distance) and
 * color them (by atomic number, by Dreiding type, or all alike). The instance setters look a
 * molecule up by its sequence and store the resulting set on it.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.util.Vector;

class FlexibleAlignmentForMapper extends
		FlexibleAlignmentOnMols<InternalLikeConstraint, AlignmentMoleculeAutoMap> {

	@Override
	AlignmentMoleculeAutoMap createAlignmentMol(Molecule m, boolean treatRigid) {
		// The -1 is written to the shared field, so it persists for every later molecule this
		// instance creates.
		if (!treatRingAsFlexible) {
			rotatableBondsInRings = -1;
		}
		// molecules.size() is passed as the sequence, so it equals the molecule's index in the
		// list once added.
		AlignmentMoleculeAutoMap am = 
                        new AlignmentMoleculeAutoMap(molecules.size(), m,
				rotatableBondsInRings, rotatableRingSize, treatRigid);
		return am;
	}

	void removeLastConstraint() {
		// Drops only the most recently added external constraint.
		externals.remove(externals.size() - 1);
	}

	@Override
	public AlignmentMoleculeAutoMap getMolecule(int i) {
		return molecules.get(i);
	}

	public void setDistanceRangeSet(int molSeq, DistanceRangeSet d) {
		AlignmentMoleculeAutoMap am = molecules
				.get(molSeq);
		am.setDrs(d);
	}

	public void setDistanceRangeSet(int molSeq, int[] selectedAtoms,
			int[] colorOfAtoms, boolean storeColorsOnly)
			throws AlignmentException {
		AlignmentMoleculeAutoMap am = molecules
				.get(molSeq);
		am.setDrs(new DistanceRangeSet(am.getM(), selectedAtoms, colorOfAtoms,
				storeColorsOnly));
	}

	public void setDistanceRangeSetByNO(int molSeq, boolean storeColorsOnly)
			throws AlignmentException {
		AlignmentMoleculeAutoMap am = molecules
				.get(molSeq);
		am.setDrs(distanceRangeSetByNO(am.getM(), storeColorsOnly));
	}

	public void setDistanceRangeSetByMaxDist(int molSeq)
			throws AlignmentException {
		AlignmentMoleculeAutoMap am = molecules
				.get(molSeq);
		am.setDrs(distanceRangeSetByMaxDist(am.getM()));
	}

	public void setDistanceRangeSetByDreidingAtomTypes(int molSeq, int every,
			boolean storeColorsOnly, boolean aromatize, boolean prehidrogenize)
			throws AlignmentException {
		AlignmentMoleculeAutoMap am = molecules
				.get(molSeq);
		am.setDrs(distanceRangeSetByDreidingAtomTypes(am.getM(), every,
				true, aromatize, prehidrogenize));
	}

	public void setDistanceRangeSetByAtomicNumbers(int molSeq, int every,
			boolean storeColorsOnly) throws AlignmentException {
		AlignmentMoleculeAutoMap am = molecules
				.get(molSeq);
		am.setDrs(distanceRangeSetByAtomicNumbers(am.getM(),
				every, storeColorsOnly));
	}

	
	public static DistanceRangeSet distanceRangeSetByNO(Molecule m,
			boolean storeColorsOnly) throws AlignmentException {
		int[] selectedAtoms = getArrayOfON(m);
		// Coloring by atomic number keeps nitrogen and oxygen apart, so a nitrogen is not paired
		// with an oxygen by color.
		int[] colorOfAtoms = colorByAtNo(selectedAtoms, m);
		return new DistanceRangeSet(m, selectedAtoms, colorOfAtoms,
				storeColorsOnly);
	}

	public static DistanceRangeSet distanceRangeSetByMaxDist(Molecule m)
			throws AlignmentException {
		int[] selectedAtoms = getMaxDistance(m);
		// Both endpoints get color 1, so either end can pair with either end of the other
		// molecule.
		int[] colorOfAtoms = colorSame(selectedAtoms);
		return new DistanceRangeSet(m, selectedAtoms, colorOfAtoms, true);
	}

	public static DistanceRangeSet distanceRangeSetByDreidingAtomTypes(
			Molecule m, int every, boolean storeColorsOnly, boolean aromatize,
			boolean prehidrogenize) throws AlignmentException {
		// Hydrogens are added only for typing. If any were added, they are removed again and both
		// arrays are cut to the entries of the original atoms. This assumes the added hydrogens come after
		// the original atoms.
		int atomCount = 0;
		if (prehidrogenize) {
			// The count is taken before hydrogens are added, so the check below can tell whether
			// any were added and how many selected entries belong to the original atoms.
			atomCount = m.getAtomCount();
			m.hydrogenize(true);
		}
		int[] selectedAtoms = getArrayOf(m, every);
		int[] colorOfAtoms = colorByDreidingType(selectedAtoms, m, aromatize);
		if (prehidrogenize && atomCount < m.getAtomCount()) {
			m.hydrogenize(false);
			// Example: 10 original atoms, every 3 gives ceil(10/3) = 4 kept entries, indexes 0, 3,
			// 6 and 9, all below the first added hydrogen at index 10.
			int kept = (int) Math.ceil((double) atomCount / every);
			int[] selectedAtoms2 = new int[kept];
			int[] colorOfAtoms2 = new int[kept];
			for (int i = 0; i < colorOfAtoms2.length; i++) {
				colorOfAtoms2[i] = colorOfAtoms[i];
				selectedAtoms2[i] = selectedAtoms[i];
			}
			selectedAtoms = selectedAtoms2;
			colorOfAtoms = colorOfAtoms2;
		}
		return new DistanceRangeSet(m, selectedAtoms, colorOfAtoms, true);
	}

	public static DistanceRangeSet distanceRangeSetByAtomicNumbers(Molecule m,
			int every, boolean storeColorsOnly) throws AlignmentException {
		int[] selectedAtoms = getArrayOf(m, every);
		int[] colorOfAtoms = colorByAtNo(selectedAtoms, m);
		return new DistanceRangeSet(m, selectedAtoms, colorOfAtoms, true);
	}


	/*
	 * indexes of the N and O atoms
	 */
	public static int[] getArrayOfON(Molecule m) {
		Vector atoms = new Vector(m.getAtomCount());
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			if (a.getAtno() == 7 || a.getAtno() == 8) {
				atoms.add(i);
			}
		}
		int[] atomsToMap = new int[atoms.size()];
		for (int i = 0; i < atomsToMap.length; i++) {
			atomsToMap[i] = (Integer) atoms.get(i);
		}
		return atomsToMap;
	}

	public static int[] getArrayOf(Molecule m, int every) {

		// The length is the number of multiples of every below the atom count; for example, 7
		// atoms with every 2 gives 4 entries: 0, 2, 4, 6. every must be at least 1.
		int[] ret = new int[(int) Math.ceil((double) m.getAtomCount() / every)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = -1;
		}

		int j = 0;
		for (int i = 0; i < m.getAtomCount(); i++) {
			if (i % every == 0) {
				ret[j++] = i;
			}
		}
		return ret;
	}

	public static int[] colorByAtNo(int[] atoms, Molecule m) {
		int[] ret = new int[atoms.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = m.getAtom(atoms[i]).getAtno();
		}
		return ret;
	}

	public static int[] colorByDreidingType(int[] atoms, Molecule m, boolean aromatize) {
		Dreiding d = new Dreiding(m,aromatize);
		int[] ret = new int[atoms.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = d.getDreidingAtomTypeID(atoms[i]);
			// unidentified Dreiding type: distinguish by atomic number
			if (ret[i] == 999) {
				// For example, an untyped nitrogen gets 999 + 7 = 1006.
				ret[i] = ret[i] + m.getAtom(atoms[i]).getAtno();
			}
		}
		return ret;
	}

	public static int[] colorSame(int[] atoms) {
		int[] ret = new int[atoms.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = 1;
		}
		return ret;
	}

	public static int[] getMaxDistance(Molecule m) {
		ShortestPath sp = new ShortestPath();
		sp.calculate(m);
		int[] ret = new int[2];
		
		// The -1 sentinel makes the first pair always accepted; because the comparison is strict,
		// on ties the earliest pair in i, j order wins. With fewer than two atoms the loops do not
		// run and {0, 0} is returned.
		int max=-1;
		for (int i = 0; i < m.getAtomCount() - 1; i++) {
			for (int j = i + 1; j < m.getAtomCount(); j++) {
				// The distance comes from the ShortestPath computed over the molecule above, so it
				// is a path distance between atoms rather than a spatial one.
				int curr = sp.minDist(i, j);
				if (max==-1 || curr > max) {
					max = curr;
					ret[0] = i;
					ret[1] = j;
				}
			}
		}

		return ret;
	}

}
