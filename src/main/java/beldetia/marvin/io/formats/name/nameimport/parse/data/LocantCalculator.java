package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Assigns locants to ligands and suffixes from the free places of a structure, keeping track of
 * places already used.
 */
public class LocantCalculator {
	Structure structure;

	IntVector possiblePlaces = new IntVector();

	/**
	 * Index is the atom number; the value counts the hydrogens already taken, and 10 or more marks
	 * the place as fully reserved.
	 */
	int[] reservedPlaces;

	/** The length of an alkyl being placed on a chain (0: none): it keeps that far off the chain ends. */
	private int alkyl;

	protected LocantCalculator(Structure struc) {
		this.structure = struc;
	}

	private void initReservedPlaces() {
		if (reservedPlaces == null) {
			IntVector vec = new IntVector();
			structure.getAtomNumbers(vec);
			vec.sort();
			if (vec.size() > 0) {
				// Sized by the largest atom number so it can be indexed directly by atom number;
				// it stays null when there are no atoms.
				reservedPlaces = new int[vec.get(vec.size() - 1) + 1];
			}
		}
	}

	private void ignorePlaces(String name) {
		if (name == null)
			return;
		if (name.equals("on") && isChain()) {
			// For the "on" suffix on a chain, both chain ends are blocked so the suffix goes
			// inside the chain.
			reservedPlaces[1] += 10; // ignore place
			reservedPlaces[structure.basicAtomCount] += 10; // ignore
			// last
			// place
		}
	}

	/**
     * @param locant 
     * @param radical 
	 */
	private void reserve(int locant, int radical) {
		initReservedPlaces();
		// Locants beyond the array are silently not reserved.
		if (reservedPlaces != null && reservedPlaces.length > locant) {
			if (radical > 0)
				reservedPlaces[locant] += radical;
			else
				reservedPlaces[locant] += 10; // reserve all other places
		}
	}

	/** @return whether the place is reserved for all ligands (by a suffix group) */
	private boolean held(int locant) {
		return reservedPlaces != null && reservedPlaces.length > locant && reservedPlaces[locant] >= 10;
	}

	/**
	 * Calculates the locants of the ligands; consecutive clones or space separated ligands are handled together.
     * @param ligands 
	 */
	protected void calcLocantsForLigands(ArrayList<Structure> ligands) {
		initReservedPlaces();
		// The atom carrying a suffix group (the carbon of an acid or aldehyde) is no free place;
		// a ketone carbon still is (1-phenylethanone), and so is one inside a chain
		// (2-methylpropan-2-ol).
		for (int i = 0; i < structure.suffixCount(); i++) {
			Suffix suffix = structure.getSuffix(i);
			LocantList ll = suffix.getLocant();
			if (ll == null || !suffix.getValue().matches(".*[A-Z].*") || "on".equals(suffix.getName())) {
				continue;
			}
			for (int j = 0; j < ll.size(); j++) {
				int locant = ll.getLocant(j).getValue();
				if (ll.getLocant(j).getParent() == 0
						&& (!isChain() || locant == 1 || locant == structure.basicAtomCount)) {
					reserve(locant, 0);
				}
			}
		}
		int i = 0;
		while (i < ligands.size()) {
			ArrayList<Structure> structures = new ArrayList<Structure>();
			Structure struc = ligands.get(i++);
			structures.add(struc);
			// Following ligands join the group when they are clones of the previous one, or when
			// all of them are space separated, and then share one locant calculation.
			while (i < ligands.size()
					&& (ligands.get(i).isCloneOf(struc) || 
							structures.get(0).isSpaceSeparated() && ligands.get(i).isSpaceSeparated())) {
				struc = ligands.get(i++);
				structures.add(struc);
			}
			calcLocantForMultiLigand(structures);
		}
		// Reservations are cleared after each call so that the next calculation starts fresh.
		possiblePlaces.clear();
		reservedPlaces = null;
	}


	protected void calcLocantForSuffixes(Suffix suffix) {
		initReservedPlaces();
		ignorePlaces(suffix.getName());
		suffix.setLocantCalculated(true);
		int radical = suffix.getRadicalMultiplicity();
		int multiplicity = suffix.getMultiplicity();
		ArrayList<Locant> locants = new ArrayList<Locant>();
		boolean isBond = suffix.getValue().equals("=") || suffix.getValue().equals("#");
		boolean isUnambiguous = true;
		// Bonds and ring or other non-chain structures get their locants from the free places;
		// chain suffixes are split between the two ends instead.
		if (isBond || !isChain()) {
			isUnambiguous = calculateLocants(locants, radical, multiplicity, false, isBond);
			LocantList ll = new LocantList();
			for (int i = 0; i < locants.size(); i++) {
				ll.tryAddLocant(locants.get(i));
			}
			suffix.setLocant(ll);
		} else {
			isUnambiguous = calcLocantsForChain(suffix, radical);
		}

		if (isUnambiguous == false && suffix.getName().equals("on")) {//xanthene
			// need graph
			// invariants
		}

		possiblePlaces.clear();
		reservedPlaces = null;
	}

	private boolean calculateLocants(ArrayList<Locant> locants, int radical,
			int multiplicity, boolean spaceSep, boolean isBond) {
		boolean isUnAmbigous = true;
		if (spaceSep && !structure.spaceAttach.isEmpty()) {
			int parent = structure.calcParentIndex();
			for (int i = 0; i < multiplicity; i++) {
				// If there are fewer space attach places than ligands, the rest get no locant.
				if (i >= structure.spaceAttach.size())
					return true;
				locants.add(new SimpleLocant(structure.spaceAttach.get(i),
						parent));
			}
		} else {
			possiblePlaces = processFreePlacesWithMultiplicity(radical, isBond);

			if (possiblePlaces.isEmpty()) {
				throw new MolNameFormatException("Cannot calculate ligands.");
			}

			// A single place cannot form a bond pair, so it is treated as an atom locant.
			if (possiblePlaces.size() == 1) {
				isBond = false;
			}
			// For bonds the places come in pairs, so six entries give three bond positions.
			int size = isBond ? possiblePlaces.size() / 2 : possiblePlaces
					.size();
			if (size == multiplicity) {
				if (isBond) {
					for (int i = 0; i < multiplicity; i++) {
						int atom1 = possiblePlaces.remove(0);
						int atom2 = possiblePlaces.remove(0);
						locants.add(new BondNumber(new SimpleLocant(atom1, 0),
								new SimpleLocant(atom2, 0)));
						reserve(atom1, radical);
						reserve(atom2, radical);
					}
				} else {
					for (int i = 0; i < multiplicity; i++) {
						int locant = possiblePlaces.remove(0);
						locants.add(new SimpleLocant(locant, 0));
						reserve(locant, radical);
					}
				}
			} else if (size > multiplicity) {
				// calc invariants, and check if there are more equal
				// invariants then it is ambigous!
				if (!isBond && multiplicity == 2 && calcAsChain(possiblePlaces)) {
					// both ends of the chain
					locants.add(new SimpleLocant(1, 0));
					locants.add(new SimpleLocant(structure.basicAtomCount, 0));
					reserve(1, radical);
					reserve(structure.basicAtomCount, radical);
					possiblePlaces.clear();
				} else {
					int[] pgrinv = getGraphInvariantsOfPossibleFreePlaces(possiblePlaces);
					int def = pgrinv[0];
					// If the candidate places have different graph invariants the choice is not
					// unique, yet the first places are still taken.
					for (int i = 1; i < pgrinv.length; i++) {
						if (def != pgrinv[i]) {
							isUnAmbigous = false;
							break;
						}
					}

					// In the bond case one bond pair is assigned for each of the multiplicity.
					if (isBond) {
						for (int i = 0; i < multiplicity; i++) {
							int atom1 = possiblePlaces.remove(0);
							int atom2 = possiblePlaces.remove(0);
							locants.add(new BondNumber(new SimpleLocant(atom1, 0),
									new SimpleLocant(atom2, 0)));
							reserve(atom1, radical);
							reserve(atom2, radical);
						}
					} else {
						for (int i = 0; i < multiplicity; i++) {
							int locant = possiblePlaces.remove(0);
							locants.add(new SimpleLocant(locant, 0));
							reserve(locant, radical);
						}
					}
				}
			} else {
				// divide all available places
				int count = size;
				if (isBond) {
					for (int i = 0; i < multiplicity; i++) {
						// Fewer pairs than bonds: the bonds are cumulated on consecutive
						// locants from the first place, e.g. propadiene gives 1,2 and 2,3.
						int atom1 = possiblePlaces.get(0) + i;
						int atom2 = atom1 + 1;
						locants.add(new BondNumber(new SimpleLocant(atom1, 0),
								new SimpleLocant(atom2, 0)));
						reserve(atom1, radical);
						reserve(atom2, radical);
					}
				} else {
					for (int i = 0; i < multiplicity; i++) {
						int locant = possiblePlaces.get(i % count);
						locants.add(new SimpleLocant(locant, 0));
						reserve(locant, radical);
					}
				}
				possiblePlaces.clear();
			}
		}
		return isUnAmbigous;
	}

	/**
	 * calcLocantForMultiLigand
     * @param structures 
	 */
	private void calcLocantForMultiLigand(ArrayList<Structure> structures) {
		Structure struc = structures.get(0);
		// The number of grouped ligands is the multiplicity of the group.
		int multiplicity = structures.size();
		int radical = struc.getRadicalMultiplicity();
		alkyl = isChain() && struc instanceof SimpleStructure
				&& Util.isCharbonChain(((SimpleStructure) struc).getValue())
				? ((SimpleStructure) struc).getValue().length() : 0;
		ArrayList<Locant> locants = new ArrayList<Locant>();
		calculateLocants(locants, radical, multiplicity, struc
				.isSpaceSeparated(), false);
		for (int i = 0; i < locants.size(); i++) {
			structures.get(i).setLocantInParent(locants.get(i));
		}
	}

	/**
	 * This method collects the free places, each repeated according to its
	 * multiplicity. For bonds, pairs of bonded places are returned.
	 * 
     * @param radical 
     * @param isBond 
	 * @return int vector of atom indexes.
	 */
	private IntVector processFreePlacesWithMultiplicity(int radical, boolean isBond) {
		// for each atom implicitH count is calculated,
		// and the atom index is stored as many times as much implicitH count
		// only once for bonds
		IntVector atomIndexes = new IntVector();
		IntVector mul = new IntVector();

		IntVector atomnumbers = new IntVector();
		structure.getAtomNumbers(atomnumbers);

		for (int i = 0; i < atomnumbers.size(); i++) {
			int index = atomnumbers.get(i);
			// An alkyl near a chain end would lengthen the chain (methylbutane is 2-methylbutane,
			// ethylpentane 3-ethylpentane); an end that holds an acid or aldehyde group stays the end.
			int last = structure.basicAtomCount;
			if (index <= alkyl && !held(1) || index > last - alkyl && !held(last)) {
				continue;
			}
			// Free hydrogens are the implicit H count minus the reserved count; for bonds one is
			// added so that a fully substituted atom can still take a bond.
			int impH = (structure.molecule == null) ?
					0 : structure.molecule.getAtom(structure.getAtomIndex(index))
							.getImplicitHcount() - reservedPlaces[index] + (isBond ? 1 : 0);
			// Check all constraints for allowed places
			if (canAttach(index, radical, false, impH)) {
				atomIndexes.add(index);
				// multiplicity of the place equals to the multiplicity of the
				// ligand
				// like OMe cannot attach to C of CH3, in case of MeCl it can
				// -> max (x,1)
				// exception for bonds!
				mul.add((radical > 0 && ! isBond) ? Math.max(impH / radical, 1) : 1);
			}
		}

		// an alkyl with no place that far off the chain ends comes one place nearer (2-ethylbut-1-ene),
		// at last it takes the places of any ligand
		if (atomIndexes.isEmpty() && alkyl > 0) {
			alkyl--;
			return processFreePlacesWithMultiplicity(radical, isBond);
		}

		// return the first position if there are no free place
		if (atomIndexes.isEmpty()) {
			// Falls back to atom number 1 so that callers always get at least one place.
			atomIndexes.add(1);
			mul.add(1);
		}

		// return with atoms each occurence as much time as much its
		// multiplicity
		if (!isBond) {
			return calcMultiPlaces(atomIndexes, mul);
		}

		// for bonds a more complicated matching is needed, so use the above solution
		IntVector vec = calcMultiPlaces(atomIndexes, mul);

		// pick up matching
		atomIndexes = new IntVector();
		for (int i = 0; i < vec.size() - 1; i++) {
			// Consecutive atom numbers are taken as bonded; each place is used at most once in a
			// pair.
			if (vec.get(i) == vec.get(i + 1) - 1) { // neighbour
				atomIndexes.add(vec.get(i));
				atomIndexes.add(vec.get(i + 1));
				vec.remove(i + 1);
			} else { // else check if atom has bond to the other free place
				int index;
				// A result of 0 is also rejected, so a partner at the first position is never
				// paired.
				if ((index = getOtherAtomOfBond(vec, i)) > 0) {
					atomIndexes.add(vec.get(i));
					atomIndexes.add(vec.get(index));
					vec.remove(index);
				}
			}
		}

		// return the first position if there are no free place
		if (atomIndexes.isEmpty()) {
			atomIndexes.add(1);
		}

		return atomIndexes;
	}

	/**
	 * @param vec free places
	 * @param index index
	 * @return position in vec of a later free place bonded to the given one, or -1
	 */
	private int getOtherAtomOfBond(IntVector vec, int index) {
		int atomIndex = vec.get(index);
		MolAtom atom = structure.getMolecule().getAtom(structure.getAtomIndex(atomIndex));
		for (int i = 0; i < atom.getBondCount(); i++) {
			MolAtom atom2 = atom.getBond(i).getOtherAtom(atom);
			int atomIndex2 = structure.getMappedIndex(structure.getMolecule().indexOf(atom2));
			// Only partners after the current position are used, so each pair is formed once.
			if (vec.indexOf(atomIndex2) > index) {
				return vec.indexOf(atomIndex2);
			}
		}
		return -1;
	}

	/**
	 * <pre>
	 * Attachment of the ligand is alowed only when:
	 *        first condition for no radical, [locants --&gt; yes...]
	 *                          prop attach, [locants --&gt; yes]
	 *        third condition for radical, 
	 *                      implicitH count, [locants --&gt; yes if count&gt;=r]
	 *                          valence etc, [locants --&gt; yes]
	 * </pre>
	 * 
	 * @param index index
	 * @param radical radical
	 * @return true if attach is allowed
	 */
	private boolean canAttach(int index, int radical, boolean spaceAttach, int impH) {
		// check for noAttach property
		// == false or in case of space separated attach -> true
		if (structure.noAttach.contains(index) && 
				(!spaceAttach || !structure.spaceAttach.contains(index))) {
			return false;
		}

		//check radicality
		if (radical == 0) {
			// A non-radical ligand needs a place with no reservation at all.
			return reservedPlaces[index] == 0;
		} else if (radical < 0) {
			return true;// used at chain suffixes
		} else if (structure.molecule == null) {
			return true;
		} else {
			// implicit H test
			if (impH >= radical) {
				return true;
			}
		}
		return false;
	}

	private int[] getGraphInvariantsOfPossibleFreePlaces(IntVector possiblePlaces) {
		// Without a molecule all invariants are 0, so the places count as equivalent.
		if (structure.molecule == null)
			return new int[possiblePlaces.size()];
		else {
			int[] pgrinv = new int[possiblePlaces.size()];
			int[] grinv = new int[structure.molecule.getAtomCount()];
			structure.molecule.getGrinv(grinv);
			for (int i = 0; i < possiblePlaces.size(); i++) {
				pgrinv[i] = grinv[structure.getAtomIndex(possiblePlaces.get(i))];
			}
			return pgrinv;
		}
	}

	/**
	 * 
     * @param places 
     * @param mul 
	 * @return multiple
	 */
	private IntVector calcMultiPlaces(IntVector places, IntVector mul) {
		IntVector vec = new IntVector();
		for (int i = 0; i < places.size(); i++) {
			for (int j = 0; j < mul.get(i); j++)
				vec.add(places.get(i));
		}
		return vec;
	}

	private boolean isChain() {
		boolean isHeteroChain = structure instanceof HeteroChain;
		String smi = (structure instanceof SimpleStructure) ? 
				((SimpleStructure) structure).getValue() : "";
		boolean isChain =  isHeteroChain || Util.isCharbonChain(smi);
		int atomCount = isChain ? Util.atomCount(smi) : 0;

		// A single-atom chain does not count as a chain.
		return isChain && atomCount > 1;
	}

	/**
     * @param places 
	 * @return true if both chain ends are among the places
	 */
	private boolean calcAsChain(IntVector places) {
		boolean isChain = isChain();
		boolean canCalc = false;
		if (isChain) {
			canCalc = places.contains(1) && places.contains(structure.basicAtomCount);
		}
		return isChain && canCalc;
	}

	/**
     * @param suffix 
     * @param radical 
	 * @return true if unambigous, false for ambigouos
	 */
	protected boolean calcLocantsForChain(Suffix suffix, int radical) {
		IntVector vec = processFreePlacesWithMultiplicity(radical, false);
		LocantList ll = new LocantList();
		boolean isUnambigous = vec.size() == suffix.getMultiplicity() ? true : false;
		// get double places if it is possible
		for (int i = 0; !vec.isEmpty() && i < suffix.getMultiplicity(); i += 2) {
			SimpleLocant loc = new SimpleLocant(vec.remove(0), 0);
			ll.tryAddLocant(loc);

			if (!vec.isEmpty() && i < (suffix.getMultiplicity() - 1)) {
				loc = new SimpleLocant(vec.removeLast(), 0);
				ll.tryAddLocant(loc);
			}
		}
		suffix.setLocant(ll);

		return isUnambigous;
	}
}
