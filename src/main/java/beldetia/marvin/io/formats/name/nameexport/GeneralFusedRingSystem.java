/*
 * Names a fused ring system of exactly two cyclic components by fusion nomenclature. create
 * rejects anything that is not two components in a linear chain of rings, and records up to two
 * atoms that must get locant 1; recognize turns these into candidate numberings. nameDescriptor
 * writes the attached component's fusion prefix, a bracketed descriptor built by the nested Fusion
 * helper, then the parent component's name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Comparator;

public class GeneralFusedRingSystem extends SimplePart {
	RingSystem rs;
	int[] ringOrder;
	SimplePart[] components;
	int numberingStart1;
	int numberingStart2;

	public static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs) {
		SimplePart[] components = Search.getCyclicComponents(molecule, atomIndexMap);
		if(components == null || components.length != 2) {
			return null;
		}
		int[] ringOrder = rs.getLinearFusedRings();
		if(ringOrder == null) {
			return null; // branched rings cannot be named with fusion nomenclature.
		}
		int numberingStart1 = getNumberingStart(ringOrder, rs);
		if(numberingStart1 == -2) {
			return null;
		}
		int numberingStart2;
		// With exactly three rings the forward triple gives a second start, while
		// getNumberingStart read the same rings in reverse, so both ends of the chain are covered.
		if(ringOrder.length == 3) {
			numberingStart2 = rs.computeAngle(ringOrder[0], ringOrder[1], ringOrder[2]);
		} else {
			numberingStart2 = -1;
		}
		return new GeneralFusedRingSystem(
			molecule, atomIndexMap, rs, ringOrder, components, numberingStart1, numberingStart2);
	}

	/**
	 * Returns -1 when no triple gives an angle, the single angle found at an end, or -2 when
	 * ambiguous; for four rings the triples ending at indexes 3 and 2 are both ends, so angles
	 * from both give -2, and two rings skip the loop and give -1.
	 */
	private static int getNumberingStart(int[] ringOrder, RingSystem rs) {
		int res = -1;
		int i = ringOrder.length;
		while(--i >= 2) {
			int angle;
			// Reversing the first triple makes the outermost ring the third argument at both ends.
			if(i == 2) {
				angle = rs.computeAngle(ringOrder[i], ringOrder[i-1], ringOrder[i-2]);
			} else {
				angle = rs.computeAngle(ringOrder[i-2], ringOrder[i-1], ringOrder[i]);
			}
			if(angle == -1) {
				continue;
			}
			// Only the end triples (i == 2 or i == ringOrder.length - 1) may give the start; a
			// usable angle at an inner triple returns -2.
			if(i == 2 || i == ringOrder.length - 1) {
				if(res == -1) {
					res = angle;
				} else {
					return -2;
				}
			} else {
				return -2;
			}
		}
		return res;
	}

	GeneralFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs,
			int[] ringOrder, SimplePart[] components, int numberingStart1, int numberingStart2) {
		super(m, atomIndexMap);
		this.rs = rs;
		this.ringOrder = ringOrder;
		this.components = components;
		this.numberingStart1 = numberingStart1;
		this.numberingStart2 = numberingStart2;
		sortComponents();
	}

	/**
	 * Orders by Dictionary.dictionaryOrder on the original molecules; nameDescriptor takes
	 * components[0] as parent and components[1] as attached, so this order fixes the base
	 * component.
	 */
	void sortComponents() {
		Arrays.sort(components, new Comparator<SimplePart>() {
			public int compare(SimplePart p1, SimplePart p2) {
				return Dictionary.dictionaryOrder(p1.originalMolecule, p2.originalMolecule);
			}
		});
	}

	/**
	 * bestParentNumbering must run before bestAttachedNumbering and print, because it sets
	 * symmetrical and may swap the child and parent indexes both of them read.
	 */
	@Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		Fusion f = fusion(components[1], components[0]);
		int[] parentNumbering = f.bestParentNumbering(components[0].bestNumberings(false));
		int[] attachedNumbering = f.bestAttachedNumbering(components[1]);
		components[1].namePrefix(null, attachedNumbering, true, true, true, res);
		attachedComponentName(components[1], attachedNumbering, res);
		f.print(attachedNumbering, parentNumbering, res);

		components[0].namePrefix(null, parentNumbering, true, true, true, res);
		res.append(components[0].nameDescriptor(null, parentNumbering, false, omitSuffix, true));
		return res.toString();
	}

	@Override
	int[][][] recognize() {
		// The values from computeAngle are used here as atom indexes: a chosen numbering is one
		// giving that atom locant 1, and each entry is wrapped as {null, numbering}.
		int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
		{
			int i = numberings.length;
			while(--i >= 0) {
				Util.waitForDisplay();
			}
		}
		if(numberingStart2 != -1) {
			int[][][] res = new int[2][][];
			int i = numberings.length;
			while(--i >= 0) {
				// The loop runs downward and overwrites, so when several numberings match, the
				// lowest-indexed one is kept.
				if(numberings[i][numberingStart1] == 1) {
					res[0] = new int[][] {null, numberings[i]};
				}
				if(numberings[i][numberingStart2] == 1) {
					res[1] = new int[][] {null, numberings[i]};
				}
			}
			if(res[0] == null || res[1] == null) {
				throw new Error("Expected numbering not found");
			}
			return res;
		} else if(numberingStart1 != -1) {
			int[][][] res = new int[1][][];
			int i = numberings.length;
			while(--i >= 0) {
				if(numberings[i][numberingStart1] == 1) {
					res[0] = new int[][] {null, numberings[i]};
				}
			}
			if(res[0] == null) {
				throw new Error("Expected numbering not found");
			}
			return res;
		} else {
			int[][][] res = new int[numberings.length][][];
			int i = numberings.length;
			while(--i >= 0) {
				res[i] = new int[][] {null, numberings[i]};
			}
			return res;
		}
	}

	/**
	 * Listed names map to fixed prefix forms, a cycloalkane loses its last two letters
	 * (cyclohexane becomes cyclohexa), and any other name is joined to "o" through
	 * Util.appendRemovingVowel.
	 */
	void attachedComponentName(SimplePart component, int[] numbering, StringBuffer to) {
		String name = component.nameDescriptor(null, numbering, false, false);
		if(name == "anthracene") {
			name = "anthra";
		} else if(name == "benzene") {
			name = "benzo";
		} else if(name == "furan") {
			name = "furo";
		} else if(name == "pyridine") {
			name = "pyrido";
		} else if(name == "thiophene") {
			name = "thieno";
		} else if(name == "naphthalene") {
			name = "naphtho";
		} else if(name == "phenanthrene") {
			name = "phenantho";
		} else if(name == "imidazole") {
			name = "imidazo";
		} else if(name == "pyrimidine") {
			name = "pyrimido";
		} else if(name.startsWith("cyclo") && name.endsWith("ane")) {
			name = name.substring(0, name.length() - 2);
		} else {
			to.append(name);
			Util.appendRemovingVowel("o", to);
			return;
		}
		to.append(name);
	}

	@Override
	boolean ignoreHeteroAtoms() {
		return true;
	}

	@Override
	boolean hasRetainedName() {
		return true;
	}

	@Override
	boolean hasSaturatedBase() {
		return false;
	}

	@Override
	boolean noHydro() {
		return true;
	}


	/**
	 * Holds the two shared atoms as attached-component indexes (child1, child2) and parent
	 * original-molecule indexes (parent1, parent2); bestParentNumbering reorders them so parent1
	 * gives the locant.
	 */
	private static class Fusion {
		int child1; // connecting point in attached ring
		int child2; // further connecting point in attached ring
		int parent1; // connecting point in parent ring
		int parent2; // further connecting point in the parent ring
		boolean symmetrical;

		/**
		 * Writes e.g. [2,3-b]: attached locants, a dash, then the parent letter; either side is
		 * left out when its numbering is null, and when symmetrical the attached locants go in
		 * ascending order.
		 */
		void print(int[] attachedNumbering, int[] parentNumbering, StringBuffer to) {
			if(attachedNumbering == null && parentNumbering == null) {
				return;
			}
			to.append('[');
			if(attachedNumbering != null) {
				if(symmetrical && attachedNumbering[child2] < attachedNumbering[child1]) {
					int tmp = child2;
					child2 = child1;
					child1 = tmp;
				}
				to.append(Util.locant(attachedNumbering[child1])).append(',').append(Util.locant(attachedNumbering[child2]));
				if(parentNumbering != null) {
					to.append('-');
				}
			}
			if(parentNumbering != null) {
				to.append(parentLetter(parentNumbering));
			}
			to.append(']');
		}

		/**
		 * Picks the fusion bond's lower locant, treating a wrap-around pair as starting at the
		 * higher number: numbers 2 and 3 give 2, while 1 and 6 give 6.
		 */
		private int parentLocant(int[] numbering) {
			int n1 = Util.getNumber(numbering[parent1]);
			int n2 = Util.getNumber(numbering[parent2]);
			if(n1 > n2 + 1) {
				return numbering[parent1];
			} else if(n2 > n1 + 1) {
				return numbering[parent2];
			}
			return Math.min(numbering[parent1], numbering[parent2]);
		}

		/**
		 * Turns the bond locant into a letter, shifted by one for each lettered entry numbered at
		 * most num: num 2 with none gives b, num 4 with one gives e.
		 */
		char parentLetter(int[] numbering) {
			int num = parentLocant(numbering);
			int res = 'a' + num - 1;
			int i = numbering.length;
			while(--i >= 0) {
				if(Util.getLetter(numbering[i]) != 0 && Util.getNumber(numbering[i]) <= num) {
					res++;
				}
			}
			return (char)res;
		}

		/**
		 * Scans candidates from the last down to index 1 against candidates[0], keeping the lowest
		 * locant at child1 and then at child2; a tie keeps the current best.
		 */
		int[] bestAttachedNumbering(SimplePart attached) {
			int[][][] candidates = attached.bestNumberings(false);
			int[] best = candidates[0][1];
			int c = candidates.length;
			while(--c >= 1) {
				int[] candidate = candidates[c][1];
				if(candidate[child1] < best[child1] || candidate[child1] == best[child1] && candidate[child2] < best[child2]) {
					best = candidate;
				}
			}
			return best;
		}

		int[] bestParentNumbering(int[][][] candidates) {
			int[] best = candidates[0][1];
			symmetrical = false;
			int c = candidates.length;
			while(--c >= 1) {
				int[] candidate = candidates[c][1];
				if(parentLocant(candidate) < parentLocant(best)) {
					best = candidate;
					symmetrical = false;
				} else if(parentLocant(candidate) == parentLocant(best)) {
					symmetrical = true;
				}
			}
			// Swaps both pairs together so parent1 is the atom giving the locant and each child
			// index stays with the parent index it was read with.
			if(best != null && parentLocant(best) == best[parent2]) {
				int tmp = parent2;
				parent2 = parent1;
				parent1 = tmp;
				tmp = child2;
				child2 = child1;
				child1 = tmp;
			}
			return best;
		}
	}

	/**
	 * Entries 1 and 3 of the intersection stay attached-component indexes, while entries 2 and 4
	 * are mapped through parent.getAtom to indexes in the parent's original molecule.
	 */
	Fusion fusion(SimplePart attached, SimplePart parent) {
		Fusion res = new Fusion();
		int[] intersection = Util.intersectionIndexes(attached.atomIndexMap, parent.atomIndexMap, 2);
		res.child1 = intersection[1];
		res.child2 = intersection[3];
		MolAtom p1 = parent.getAtom(intersection[2]);
		MolAtom p2 = parent.getAtom(intersection[4]);
		res.parent1 = parent.originalMolecule.indexOf(p1);
		res.parent2 = parent.originalMolecule.indexOf(p2);
		return res;
	}
}
