package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Builds the heteroatom part of a name (replacement prefixes, locants and lambda values) for the
 * parent part held in carbon.
 */
public class HeteroAnalyser {
	SimplePart carbon;
	HeteroAnalyser(SimplePart carbon) {
		this.carbon = carbon;
	}
	/**
	 * Set by print when the homogeneous or alternating form already names the whole parent, so no
	 * further heteroatom prefixes are needed.
	 */
	boolean completeName = false;

	/**
	 * Heteroatoms are sorted by seniority, so atoms of the same element sit next to each other
	 * when nameHeteroAtoms groups them.
	 */
	String print(int[] descriptor, int[] numbering) {
		HeteroAtom h[] = findSortedHeteroAtoms(
				carbon.originalMolecule, numbering, null);
		boolean isHetero = h.length > 0;
		StringBuffer res = new StringBuffer();
		if (carbon.ignoreHeteroAtoms() && 
				!(carbon instanceof BenzoHeterocycle)) {
			/* Only the locants are printed, and only if there are lambda
			 * atoms or the part asks for the hetero locations. */
			if (hasLambda(h) || carbon.printHeteroLocations(h))
				printHeteroAtomLocations(h, false, res);
			return res.toString();
		}
		if (homogeneousOrAlternating(descriptor, numbering, h, isHetero, res)) {
				completeName = true;
				return res.toString();
		}
		if (carbon instanceof BenzoHeterocycle) {
			nameBenzoHeteroAtoms(h, false, res);
		} else {
			// The locant may be dropped only for a single heteroatom, and only when the part needs
			// no locants and carries no substituents on a hetero part.
			nameHeteroAtoms(h, false, 
					!carbon.needsLocants() && (!isHetero || carbon.modifiers.substituents == null), 
					res);
		}
		return res.toString();
	}

	/**
	 * Applies only when every atom of the part is a heteroatom and there are at least two;
	 * otherwise returns false and writes nothing.
	 */
	private boolean homogeneousOrAlternating(int[] descriptor,
			int[] numbering, HeteroAtom[] heteroAtoms, boolean isHetero, 
			StringBuffer res) {
		int heteros = heteroAtoms.length;
		if (heteros > 1 && heteros == carbon.getAtomCount() && !carbon.ignoreHeteroAtoms()) {
			// The array is sorted by seniority, so equal first and last atomic numbers mean all
			// atoms share one element.
			if (heteroAtoms[0].atno == heteroAtoms[heteroAtoms.length - 1].atno) {
				// Homogenous molecule
				int atno = heteroAtoms[0].atno;
				addLambdas(heteroAtoms, numbering, null, res);
				res.append(carbon.nameDescriptor(descriptor, numbering, true, true));
				// A multiplying prefix for the atom count is followed by the element stem; for
				// example, three atoms of one element give a "tri" prefix and that element's stem
				// plus "ne".
				res.append(Chem.greek(heteros));
				String base = Chem.aSuffixForAtom(atno);
				if (base == null) {
					res.append(PeriodicSystem.getName(atno).toLowerCase());
				} else {
					res.append(base);
					res.append("ne");
				}
				return true;
			} else {
				/* Alternating: the atoms must be of exactly two elements. */
				int middle = 0;
				// After this loop, middle is the index of the first atom of the second element. A
				// third element returns false.
				for (int i = 1; i < heteroAtoms.length; i++) {
					if (heteroAtoms[i].atno == heteroAtoms[middle].atno)
						continue;
					if (middle == 0)
						middle = i;
					else //Then no alternating possible
						return false;
				}
				/* Every atom must be bonded only to atoms of the
				 * other element. */
				int otherAtno = heteroAtoms[middle].atno;
				for (int atomIndex = 0; atomIndex < heteros; atomIndex++) {
					MolAtom atom = heteroAtoms[atomIndex].atom;
					// For atoms past the first, otherAtno is switched once at index middle and
					// then stays at the first element's number, because atoms from middle on
					// belong to the second element.
					for (int i = atom.getEdgeCount() ; --i >= 0 ;) {
						if (atomIndex == middle)
							otherAtno = heteroAtoms[0].atno;
						if (((MolAtom)atom.getLigand(i)).getAtno() != otherAtno) {
							return false;
						}
					}
				}
				/* if both elements have a standard valence of at least 3,
				 * the element at locant 1 is cited for rings */
				if ((Chem.standardValence(heteroAtoms[0].atno) >= 3) && 
						(Chem.standardValence(heteroAtoms[middle].atno) >= 3) &&
						!(this.carbon instanceof Chain))
					res.append('1').append(PeriodicSystem.getSymbol(
							this.carbon.getAtom(Util.indexOf(1, numbering)).getAtno())).append('-');
				res.append(carbon.nameDescriptor(descriptor, numbering, isHetero, true));
				// heteros - middle counts the atoms of the second element, which is cited first,
				// and the first element's prefix follows with its final vowel elided.
				res.append(Chem.greek(heteros - middle));
				res.append(Chem.aPrefixForAtom(heteroAtoms[middle].atno));
				Util.appendRemovingVowel(Chem.aPrefixForAtom(heteroAtoms[0].atno), res);
				res.append("ne");
				return true;
			}
		} else {
			return false;
		}
	}

	static boolean hasHeteroAtoms(MoleculeGraph m) {
		for (int i = m.getAtomCount() ; --i >= 0 ; ) {
			if (m.getAtom(i).getAtno() != 6)
				return true;
		}
		return false;
	}

	static boolean nameHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean brackets, StringBuffer res) {
		HeteroAtom[] h = findSortedHeteroAtoms(m, numbering, primes);
		nameHeteroAtoms(h, brackets, false, res);
		return h.length > 0;
	}

	int[] heteroAtomLocations(int[] numbering, int[] primes) {
		HeteroAtom h[] = findSortedHeteroAtoms(
				carbon.originalMolecule, numbering, primes, primes == null);
		return heteroAtomLocations(h);
	}

	// ----------------------- lambda convention atom attributes ----------------
	static class HeteroAtom {
		/** the heteroatom */
		MolAtom atom;
		/** atomic number of the atom */
		int atno;
		/** Locant of the atom in the parent structure */
		int location;
		/** local prime */
		int prime;
		/** true if the atom's prime code has the spiro bit set */
		boolean global;
		/** true if the atom's prime code has the retained bit set */
		boolean retained;
		/** true if this heteroatom is the given radical atom */
		boolean radical;
		HeteroAtom(MolAtom atom, int location, int prime, boolean retained, boolean global, boolean radical) {
			this.atom = atom;
			this.atno = atom.getAtno();
			this.location = location;
			this.prime = prime;
			this.global = global;
			this.retained = retained;
			this.radical = radical;
		}
	}
	/**
	 * Orders by locant, then by prime count, so 2 sorts before 2' and 2' before 3.
	 */
	private final static Comparator locantComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			HeteroAtom h1 = (HeteroAtom)o1;
			HeteroAtom h2 = (HeteroAtom)o2;
			int diff = h1.location - h2.location;
			if (diff != 0) return diff;
			return h1.prime - h2.prime;
		}
	};
	
	/**
	 * Higher seniority sorts first, because h1 and h2 are swapped in the subtraction.
	 */
	private final static Comparator seniorityComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			HeteroAtom h1 = (HeteroAtom)o1;
			HeteroAtom h2 = (HeteroAtom)o2;
			return Chem.seniority(h2.atno) - Chem.seniority(h1.atno);
		}
	};

	/** At the last round of locant pattern comparison we have to find
	 * those that have lambda patterns (or non standard bonding
	 * numbers) as much as possible.
	 */
	private final static Comparator nonStandardBondingComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			HeteroAtom h1 = (HeteroAtom)o1;
			HeteroAtom h2 = (HeteroAtom)o2;
			if (h1.radical || h2.radical)
				// Heteroatoms that belong to the radical are ignored
				return 0;
			// The higher lambda valence sorts first, and an atom with standard bonding gives -1,
			// so nonstandard atoms rank ahead.
			return lambdaValence(h2.atom)
					- lambdaValence(h1.atom);
		}
	};

	/**
	 * r must be non-empty, because r[0] is read without a check. Each entry's second row, [1], is
	 * used as the numbering.
	 */
	static int[][][] bestHeteroResults(Molecule m, int[][][] r) {
		return bestHeteroResults(m, null, r);
	}
	/** Given an array of possible numbering patterns, this method finds those
	 * which have the best locant patterns of heteroatoms and discards the
	 * others. If there are more solutions that are equivalent from this
	 * point of view, these are also returned.
	 * It also compares by seniority order and by non standard bonding numbers.
	 * 
	 * @param m
	 * @param r An array of numbering patterns of the parent structure.
	 * @param radical atom whose heteroatom is ignored in the bonding number
	 * comparison; may be null
	 * @return Only that subset of numbering patterns which are equivalent to 
	 * the best locants of heteroatoms. 
	 * 
	 */
	static int[][][] bestHeteroResults(Molecule m, MolAtom radical, int[][][] r) {
		ArrayList res = new ArrayList(r.length);
		int[][] best = r[0];
		res.add(best);
		HeteroAtom[] haBest = findHeteroAtoms(m, best[1], null, radical);
		for (int i = 1; i < r.length; i++) {
			int[][] current = r[i];
			HeteroAtom[] ha = findHeteroAtoms(m, current[1], null, radical);
			int diff = compareHeteroAtoms(haBest, ha);
			// A positive diff means current beats best, so earlier ties are dropped. Zero keeps
			// current as an equal alternative, and a negative diff discards it.
			if (diff >= 0) {
				if (diff > 0) {
					res.clear();
					best = current;
					haBest = ha;
				}
				res.add(current);
			}
		}
		return Util.intArrayArrayArray(res);
	}

	/** Compares two sets of heteroatoms by locants, then by seniority,
	 * then by non standard bonding numbers.
	 * @param ha1
	 * @param ha2
	 * @return the first nonzero comparison result, or 0
	 */
	static int compareHeteroAtoms(HeteroAtom[] ha1, HeteroAtom[] ha2) {
		int res = Util.pointToPointComparison(ha1, ha2, locantComparator);
		if (res != 0)
			return res;
		res = Util.pointToPointComparison(ha1, ha2, seniorityComparator);
		if (res != 0)
			return res;
		res = Util.pointToPointComparison(ha1, ha2, nonStandardBondingComparator);
		return res;
	}

	static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int prime[]) {
		return findHeteroAtoms(carbon, numbering, prime, null);
	}
	static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int prime[], MolAtom radical) {
		return findHeteroAtoms(carbon, numbering, prime, radical, true);
	}
	static HeteroAtom[] findSortedHeteroAtoms(Molecule carbon, int[] numbering, int prime[]) {
		return findSortedHeteroAtoms(carbon, numbering, prime, true);
	}
	// The last value indicates whether global or
	//    local (retained) atoms are taken care of
	static HeteroAtom[] findSortedHeteroAtoms(Molecule carbon, int[] numbering, int prime[], boolean global) {
		HeteroAtom[] res = findHeteroAtoms(carbon, numbering, prime, null, global);
		Arrays.sort(res, seniorityComparator);
		return res;
	}
	// The last value indicates whether global or
	//    local (retained) atoms are taken care of
	static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int prime[], MolAtom radical, boolean global) {
		int len = carbon.getAtomCount();
		ArrayList h = new ArrayList(len);
		for (int i = 0; i < len; i++) {
			MolAtom atom = carbon.getAtom(i);
			if (atom.getAtno() == 6 || atom.getAtno() > 109)
				continue;
			int aprime = (prime == null) ? 0 : prime[i];
			/* globally, retained atoms are skipped unless they are spiro
			 * atoms; locally, only retained atoms are taken */
			boolean retained = GeneralSpiroNamer.getBit(aprime, 1);
			boolean spiro = GeneralSpiroNamer.getBit(aprime, 2);
			// With global set, retained atoms are skipped unless spiro. With global unset, only
			// retained atoms are kept.
			if ( global && retained && !spiro)
				continue;
			if (!global && !retained)
				continue;
			// The flag bits are stripped, so the stored prime holds only the prime count.
			aprime = GeneralSpiroNamer.decode2(aprime);
			h.add(new HeteroAtom(atom, numbering[i], aprime, retained, spiro, atom == radical));
		}
		HeteroAtom[] res = (HeteroAtom[])h.toArray(new HeteroAtom[h.size()]);
		Arrays.sort(res, locantComparator);
		return res;
	}

	private static boolean nameHeteroAtom(HeteroAtom atom, boolean canOmit, StringBuffer res) {
		// The locant is left out only when omission is allowed, the atom has no primes and no
		// lambda. Returning false tells the caller no locant was written.
		if (canOmit && atom.prime == 0 && !hasLambda(atom))
			return false;
		res.append(atom.location);
		int prime = atom.prime;
		while (prime-- > 0)
			res.append('\'');
		int valence = lambdaValence(atom.atom);
		if (valence > 0) {
			printLambda(valence, res);
		}
		return true;
	}

	static void printLambda(int valence, StringBuffer res) {
		if (Options.unicode) {
			res.append('\u03BB').append(Util.unicodeSuperscriptNumber(valence));
		} else {
			res.append("$l^{").append(valence).append('}');
		}
	}
	
 	/** The atoms given have to be sorted by seniority according to their elements
	 * @param atoms sorted set of heteroatoms
	 * @param brackets
	 * @param canOmitLocant
	 */
	static void nameHeteroAtoms(HeteroAtom[] atoms, boolean brackets, boolean canOmitLocant, StringBuffer res) {
		// Consecutive atoms of the same element are merged under one multiplying prefix, for
		// example "1,3-dioxa". Two nonstandard atoms of one element with different valences stay
		// in separate groups so that each keeps its own lambda.
		for (int i = 0; i < atoms.length; i++) {
			if (atoms[i].retained && !hasLambda(atoms[i]))
				continue;
			if (res.length() > 0) 
				Util.appendDash(res);
			if (brackets) res.append('[');
			boolean done = nameHeteroAtom(atoms[i], canOmitLocant && atoms.length == 1, res);
			int count = 1;
			while ((i + 1 < atoms.length) && 
				atoms[i + 1].atno == atoms[i].atno && 
				!(Chem.hasNonStandardBondingNumber(atoms[i].atom) &&
				Chem.hasNonStandardBondingNumber(atoms[i + 1].atom) && 
				(atoms[i + 1].atom.getValence() != atoms[i].atom.getValence()))) {
				res.append(',');
				nameHeteroAtom(atoms[++i], false, res);
				count++;
			}
			if (done) 
				res.append(brackets ? ']' : '-');
			// For retained atoms only the locant and lambda are written, never the element prefix.
			if (!atoms[i].retained) {
				if (count > 1)
					res.append(Chem.greek(count));
				res.append(Chem.aPrefixForAtom(atoms[i].atno));
			}
		}
	}

	private static void nameBenzoHeteroAtoms(HeteroAtom[] atoms, boolean brackets, StringBuffer res) {
		if (atoms.length == 0)
			return;
		if (brackets) res.append('[');
		for (int i = 0; i < atoms.length; i++) {
			if (i > 0) res.append(',');
			nameHeteroAtom(atoms[i], false, res);
		}
		res.append(brackets ? ']' : '-');
	}

	int[] heteroAtomLocations(HeteroAtom[] atoms) {
		IntVector result = new IntVector();
		for (int i = 0; i < atoms.length; i++) {
			HeteroAtom atom = atoms[i];
			// When the part needs no locants, 0 is stored, and printHeteroAtomLocations prints
			// nothing for it. A lambda valence is stored as the next value, negated, so it can be
			// told apart from a locant.
			result.add((!carbon.needsLocants()) ? 0  :  atom.location);
			if (!atom.global) {
				int valence = lambdaValence(atom.atom);
				if (valence > 0) 
					result.add(-valence);
			}				
		}
		return result.toArray();
	}

	void printHeteroAtomLocations(HeteroAtom[] atoms, boolean bracket, StringBuffer to) {
		printHeteroAtomLocations(heteroAtomLocations(atoms), bracket, to);
	}

	static void printHeteroAtomLocations(int[] locations, boolean bracket, StringBuffer to) {
		if (bracket) to.append('[');
		for (int i = 0; i < locations.length; i++) {
			if (i > 0) to.append(',');
			if (locations[i] != 0)
				to.append(locations[i]);
			// A negative next entry is the lambda of this locant, so it is consumed here and no
			// comma is placed before it.
			if (i + 1 < locations.length && locations[i + 1] < 0)
				printLambda(-locations[++i], to);
		}
		to.append(bracket ? ']' : '-');
	}

	/** This name part is supposed to appear as prefix of the parent hydride
	 * 
	 * @param atoms a sorted (by seniority) array of HeteroAtom's.
	 * @param hantzschWidman
	 * @param res The generated prefix is appended here
	 */
	static void heteroNamePrefix(HeteroAtom[] atoms, boolean hantzschWidman, StringBuffer res) {
		for (int i = 0; i < atoms.length; i++) {
			int count = 1;
			// Relies on seniority sorting so that equal elements are adjacent. Here, unlike
			// nameHeteroAtoms, valence does not split a group.
			while (i + 1 < atoms.length && atoms[i + 1].atno == atoms[i].atno) {
				i++;
				count++;
			}
			if (count > 1)
				res.append(Chem.greek(count));
			String name = Chem.aPrefixForAtom(atoms[i].atno, hantzschWidman);
			Util.appendRemovingDoubleVowel(name, res);
		}
	}

	boolean hasLambda(HeteroAtom[] atoms) {
		for (int i = atoms.length ; --i >= 0 ; )
			if (!atoms[i].global && hasLambda(atoms[i]))
				return true;
		return false;
	}

	private static boolean hasLambda(HeteroAtom atom) {
		return lambdaValence(atom.atom) > 0;
	}

	/**
	 * Returns the actual valence when it differs from the standard one. Returns -1 when it equals
	 * the standard, or when the element has no standard valence.
	 */
	static int lambdaValence(MolAtom atom) {
		int valence = Chem.getRealValence(atom);
		int stdValence = Chem.standardValence(atom.getAtno());
		if (stdValence < 0)
			return -1;
		if (valence != stdValence)
			return valence;
		return -1;
	}

	static void addLambdas(Molecule m, int[] numbering, int[] primes, StringBuffer res) {
		HeteroAtom atoms[] = findHeteroAtoms(m, numbering, primes, null, true);
		addLambdas(atoms, numbering, primes, res);
	}

	/**
	 * Writes a single locant list such as "1λ4,3λ4-" for the lambda atoms only, starting with a
	 * dash when res already has text.
	 */
	static void addLambdas(HeteroAtom atoms[], int[] numbering, int[] primes, StringBuffer res) {
		int count = 0;
		for (int i = 0; i < atoms.length; i++) {
			if (!hasLambda(atoms[i]))
				continue;
			if (count++ == 0) {
				if (res.length() > 0) 
					Util.appendDash(res);
			} else
				res.append(',');
			nameHeteroAtom(atoms[i], false, res);
		}
		if (count > 0) res.append('-');
	}

	private static void displaySolution(Molecule m, int[] descriptor, int[] numbering) {
		// The main ring length is the two descriptor bridge lengths plus the 2 bridgehead atoms;
		// for example, {3,2} gives 7.
		int mainRingLength = descriptor[0] + descriptor[1] + 2;
		int[] selected = new int[mainRingLength];
		int n = 0;
		for (int i = 0; i < numbering.length; i++) 
			if (0 < numbering[i] && numbering[i] <= mainRingLength)
				selected[n++] = i;
		Util.displayNumbering(m, numbering);
	}

	/**
	 * Returns true only when every non-carbon atom has a Hantzsch-Widman prefix.
	 */
	static boolean hantzschWidmann(Molecule m) {
		for (int i = m.getAtomCount() ; --i >= 0 ;) {
			int z = m.getAtom(i).getAtno();
			if (z != 6 && Chem.aPrefixForAtom(z, true, false) == null)
				return false;
		}
		return true;
	}
}
