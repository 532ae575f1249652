package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.text.NumberFormat;

/**
 * Computes molecular formula, mass and the elemental composition
 * of molecules.
 */

public class ElementalAnalyser {
	private static final int ELEMENT_COUNT = PeriodicSystem.getElementCount();

	private int[] atno;
	private int[] massno;
	private int[] count;

	private int length = -1;
	private MoleculeGraph mol;
	private boolean hasCarbon = false;

	private boolean sorted = false;
	private boolean initialized = false;

	private boolean[] filter;

	/**
	 * Rebuilds the per-isotope tables from mol, honouring filter when set. Atoms with atomic
	 * number 0 or at least ELEMENT_COUNT are skipped, and so are their implicit hydrogens.
	 */
	private void initialize() {
		int c = mol.getAtomCount();
		boolean filtered = filter != null;

		// The arrays are reused while they still hold c+1 entries, so a smaller molecule does not
		// reallocate them. length is reset below, so stale entries past it are ignored.
		if (length == -1 || atno.length < c+1) {
			// one extra slot for the implicit hydrogens
			atno = new int[c+1];
			massno = new int[c+1];
			count = new int[c+1];
		}
		length = 0;
		int implicit = 0;
		hasCarbon = false;
		for (int i=0; i<c; i++) {
			if (filtered && !filter[i]) continue;
			int z = mol.getAtom(i).getAtno();
			if (z > 0 && z < ELEMENT_COUNT) {
				int m = mol.getAtom(i).getMassno();
				storeAtom(z, m, 1);
				implicit += mol.getAtom(i).getImplicitHcount();
				if (z == 6) {
					hasCarbon = true;
				}
			}
		}
		if (implicit > 0) {
			// Implicit hydrogens are stored as mass number 0, so they merge with any explicit H of
			// unspecified mass. For example, CH4 with one implicit-H carbon becomes one H entry of
			// count 4.
			storeAtom(1, 0, implicit);
		}

		sorted = false;
		initialized = true;
	}

	/**
	 * A linear search is used because the number of distinct (atno, massno) pairs is small.
	 * Returns -1 when the pair has not been stored yet.
	 */
	private int indexOf(int z, int m) {
		for (int i=0; i<length; i++) {
			if (atno[i]==z && massno[i]==m) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds c atoms to the entry for (z, m) and appends a new entry when none exists. Capacity is
	 * c+1 because each atom adds at most one entry, plus one slot for implicit hydrogens.
	 */
	private void storeAtom(int z, int m, int c) {
		int i = indexOf(z, m);
		if (i == -1) {
			i = length++;
			atno[i] = z;
			massno[i] = m;
			count[i] = 0;
		}
		count[i] += c;
	}

	private void sort() {
		if (length > 1) {
			quickSort(0, length-1);
		}
		sorted = true;
	}

	// szabvany: a szenet mindig elott, a hidrogen utana!
	private int compare(int i, int j) {
		if (atno[i] == atno[j]) {
			return massno[i] - massno[j];
		}
		if (hasCarbon) {
			if (atno[i] == 6) return -1;
			if (atno[j] == 6) return  1;
			if (atno[i] == 1) {
				// Reached only when atno[j] differs from 1 and, because of the check above, from
				// 6, so this branch always returns -1.
				return  atno[j]==6 ? 1 : -1;
			}
			if (atno[j] == 1) {
				return atno[i]==6 ? -1 :  1;
			}
		}
		// Without carbon every element, hydrogen included, sorts alphabetically by symbol.
		return PeriodicSystem.getSymbol(atno[i]).compareTo(PeriodicSystem.getSymbol(atno[j]));
	}
		
	private void swap(int i, int j) {
		int t;
		t = atno[i];
		atno[i] = atno[j];
		atno[j] = t;
		t = massno[i];
		massno[i] = massno[j];
		massno[j] = t;
		t = count[i];
		count[i] = count[j];
		count[j] = t;
	}

	private void quickSort(int min, int max) {

		if(min >= max)
			return;

		// The middle element is moved to min and used as the pivot. Entries comparing less than it
		// are gathered at min+1..last, and the pivot is then swapped into position last.
		swap(min, (min+max)/2);

		int last = min;
		for(int i = min+1; i <= max; i++)
			if(compare(min, i) > 0)
				if(last+1 == i)
					last++;
				else {
					last++;
					swap(last, i);
				}

		if(min != last)
			swap(min, last);

		quickSort(min, last-1);
		quickSort(last+1, max);
	}

	/**
	 * For example, round(18.01528, 3) gives 18.015.
	 */
	private double round(double value, int precision) {
		double p = Math.pow(10.0,precision);
		return ((double)Math.round(value*p)) / p;
	}

	/**
	 * Returns the current Molecule 
	 */
	public MoleculeGraph getMolecule() {
		return mol;
	}

	/**
	 * Sets the current Molecule.
	 * If the current molecule is a Molecule, any
	 * Sgroup is ungrouped before the internal initialization is run.
	 */
	public void setMolecule(MoleculeGraph mol) {
		this.mol = mol;
		// Sgroups are ungrouped on a clone, so the caller's molecule is not modified.
		if (mol.isMolecule()) {
			Molecule m = (Molecule)mol;
			if (m.getSgroupCount() > 0) {
				m = m.cloneMolecule();
				m.ungroupSgroups();
				this.mol = m;
			}
		}
		// A new molecule clears the filter and forces initialize() on the next query.
		filter = null;
		initialized = false;
	}

	/**
	 * Sets the current Molecule and a filter for atom list.
	 * NOTE: molecule shouldn't be changed!
	 */
	private void setMolecule(MoleculeGraph mol, boolean[] filter) {
		setMolecule(mol);
		this.filter = filter;
	}

	/**
	 * Returns the count of all the atoms in the molecule,
	 * including hydrogens.
	 */
	public int atomCount() {
		if (!initialized) initialize();

		int result = 0;
		for (int i=length-1; i>=0; i--) {
			result += count[i];
		}
		return result;
	}

	/**
	 * Returns the count of the given element.
	 * Including isotopes.
	 */
	public int atomCount(int z) {
		if (!initialized) initialize();

		int result = 0;
		for (int i=length-1; i>=0; i--) {
			if (atno[i] == z) {
				result += count[i];
			}
		}
		return result;
	}

	/**
	 * Returns the count of the given isotope: given atomic number and
	 * atomic mass number.
	 */
	public int atomCount(int z, int m) {
		if (!initialized) initialize();

		int i = indexOf(z, m);
		if (i >= 0) {
			return count[i];
		} else {
			return 0;
		}
	}

	/**
	 * Returns the average molecular mass (rounded to a precision determined
	 * by the least accurate atom mass value in the molecule) of the molecule.
	 */
	public double mass() {
		if (!initialized) initialize();

		double result = 0.0;

		for (int i=0; i<length; i++) {
			result += PeriodicSystem.getMass(atno[i],massno[i])*count[i];
		}
		// The result is rounded to the coarsest precision among the contained isotopes.
		return round(result,massPrecision());
	}

	/**
	 * Returns the precision of method mass().
	 * mass() returns the average molecular mass rounded to this precision.
 	 */
	public int massPrecision() {
		if (!initialized) initialize();

		// An empty molecule yields precision 0.
		int result = 0;
		if (length > 0) {
			result = PeriodicSystem.getMassPrecision(atno[0],massno[0]);
		}
		for (int i=1; i < length; i++) {
			if (result > PeriodicSystem.getMassPrecision(atno[i],massno[i])) {
				result = PeriodicSystem.getMassPrecision(atno[i],massno[i]);
			}
		}
		return result;
	}

	/**
	 * <p> Returns the monoisotopic molecular mass of the molecule.
	 * The result is rounded to a precision determined by the most inaccurate
	 * mass value of the atoms in the molecule.
	 *
	 * <p> The monoisotopic mass is defined as the sum of mass of a molecule
	 * composed of "standard" isotopes. In compliance with IUPAC recommendations
	 * the "standard" isotope are: the most abundant stable isotope of the
	 * atoms.
	 *
	 * @see beldetia.struc.PeriodicSystem#getMostFrequentNaturalIsotope(int)
	 */
	public double exactMass() {
		if (!initialized) initialize();

		double result = 0.0;

		for (int i=0; i<length; i++) {
			int m;
			if (massno[i] > 0) {
				m = massno[i];
			} else {
				// When an element has no natural isotope (-1), mass number 0 is used, which
				// requests the element's average mass.
				m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
				if (m == -1) {
					m = 0;
				}
			}
			result += PeriodicSystem.getMass(atno[i],m)*count[i];
		}
		return round(result,exactMassPrecision());
	}

	/**
	 * Returns the precision of exactMass()
	 */
	public int exactMassPrecision() {
		if (!initialized) initialize();

		int result = 0;
		if (length > 0) {
			int m;
			// Unlike exactMass(), a -1 from getMostFrequentNaturalIsotope is passed on here
			// unchanged.
			if (massno[0] == 0) {
				m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[0]);
			} else {
				m = massno[0];
			}
			result = PeriodicSystem.getMassPrecision(atno[0],m);

			for (int i=1; i<length; i++) {
				if (massno[i] == 0) {
					m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
				} else {
					m = massno[i];
				}
				if (result > PeriodicSystem.getMassPrecision(atno[i],m)) {
					result = PeriodicSystem.getMassPrecision(atno[i],m);
				}
			}
		}
		return result;
	}				

	/**
	 * Returns the molecular formula.
	 * Elements are sorted according to the standard IUPAC
	 * recommandations:
	 * <code>C, H, others (alphabetical)</code>, and
	 * if there are no carbon atoms in the molecule
	 * then all elements sorted alphabetically.
	 */
	public String formula() {
		return formula(0);
	}

	/**
	 * Returns the molecular formula.
	 * @param digits the space for the count digits, right justified, 0 means "as is".
	 *
	 * Elements are sorted according to the standard IUPAC
	 * recommandations:
	 * <code>C, H, others (alphabetical)</code>, and
	 * if there are no carbon atoms in the molecule
	 * then all elements sorted alphabetically.
	 */
	public String formula(int digits) {
		if (!initialized) initialize();
		if (!sorted) sort();

		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumIntegerDigits(digits);
		formatter.setGroupingUsed(false);

		StringBuffer result = new StringBuffer();
		int z = 0;
		int c = 0;

		for (int i=0; i < length; i++) {
			// Counts of all isotopes of one element are summed, because sorting keeps those
			// entries adjacent. The previous element's count is flushed when the atomic number
			// changes.
			if (z != atno[i]) {
				// With digits of 0 or 1, a count of 1 is omitted, as in "CH4". With wider digits
				// every count is zero-padded, so for example digits=2 gives "C01H04".
				if (digits<=1) {
					if (c>1) result.append(c);
				} else {
					if (c>0) result.append(formatter.format(c));
				}
				c = 0;
				result.append(PeriodicSystem.getSymbol(atno[i]));
			}
			c += count[i];
			z = atno[i];
		}
		if (digits<=1) {
			if (c>1) result.append(c);
		} else {
			if (c>0) result.append(formatter.format(c));
		}

		return result.toString();
	}

	/**
	 * Returns the molecular formula with isotopes in brackets, and
	 * D(2H), T(3H).
	 * Elements are sorted according to the standard IUPAC
	 * recommandations:
	 * <code>C, H, others (alphabetical)</code>, and
	 * if there are no carbon atoms in the molecule
	 * then all elements sorted alphabetically.
	 *
	 * @see #isotopeFormula(boolean)
	 */
	public String isotopeFormula() {
		return isotopeFormula(true);
	}

	/**
	 * Returns the molecular formula with isotopes.
	 * @param symbolD isotopes 2H and 3H are represented by D and T if true
	 * otherwise by [2H] and [3H].
	 *
	 * Elements are sorted according to the standard IUPAC
	 * recommandations:
	 * <code>C, H, others (alphabetical)</code>, and
	 * if there are no carbon atoms in the molecule
	 * then all elements sorted alphabetically.
	 */	
	public String isotopeFormula(boolean symbolD) {
		if (!initialized) initialize();
		if (!sorted) sort();

		StringBuffer result = new StringBuffer();

		for (int i=0; i < length; i++) {
			if (symbolD && atno[i]==1 && massno[i]==2) {
				result.append('D');
			} else if (symbolD && atno[i]==1 && massno[i]==3) {
				result.append('T');
			} else {
				if (massno[i] > 0) {
					result.append('[');
					result.append(massno[i]);
				}
				result.append(PeriodicSystem.getSymbol(atno[i]));
				if (massno[i] > 0) {
					result.append(']');
				}
			}
			// Here each isotope is written separately with its own count, for example "CH3D".
			if (count[i] > 1) {
				result.append(count[i]);
			}
		}

		return result.toString();
	}

	/**
	 * Returns a "dot-disconnected" type molecular formula for a fragmented molecule.
	 * Dot-disconnected formulas are string representations of molecules obtained
	 * by simple concatenation of the fragments each of which is represented by
	 * its elemental composition and separated with dots, e.g. "C6H5Cl.HBr".
	 * Fragments are ordered according to the elemental
	 * composition of each fragment, fragment with highest carbon count being first.
	 * if two fragments contain the same number of carbons, then the next more generic
	 * rule is applied etc.
	 */
	public String dotDisconnectedFormula() {
		return dotFormula(false, true);
	}

	/**
	 * Similar to dotDisconnectedFormula, but gives isotopic composition of
	 * components using IUPAC rules for ordering elements
	 * (c.f. isotopeFormula(true) -method).
	 */
	public String dotDisconnectedIsotopeFormula() {
		return dotFormula(true, true);
	}

    /**
     * Similar to dotDisconnectedFormula, but gives isotopic composition of
     * components using IUPAC rules for ordering elements
     * (c.f. isotopeFormula(boolean) -method).
     *
     * @param symbolD
     *            whether to use "D" and "T" (IUPAC) or "[2H]" and "[3H]"
     *            symbols
     */
	public String dotDisconnectedIsotopeFormula(boolean symbolD) {
		return dotFormula(true, symbolD);
	}


	/**
	 * Implementation of the dot-disconnected formula functions.
	 * <p>Applied Sgroups are treated as if they had been ungrouped.
	 * This function uses the molecule's fragment identifiers to determine
	 * the molecular components.
	 */
	private String dotFormula(boolean isotopeFormula, boolean symbolD) {
		int fragCount = mol.getFragCount();
		// A single fragment, or none, falls back to the plain formula of the whole molecule.
		if (fragCount < 2) {
			return isotopeFormula ? isotopeFormula(symbolD) : formula();
		}

		ElementalAnalyser elemanal = new ElementalAnalyser();
		int[] frags = mol.getFragIds();
		// The filter is overwritten for each fragment and read by the helper analyser during that
		// fragment's queries, so the queries must finish before the next fragment's iteration.
		boolean[] filter = new boolean[mol.getAtomCount()];
		String[] formulas = new String[fragCount];
		int[] carbons = new int[fragCount];
		int[] atoms = new int[fragCount];

		for (int i=0; i < fragCount; i++) {
			for (int j=0; j < frags.length; j++) {
				filter[j] = frags[j] == i;
			}
			// This passes the original mol, so fragment ids and the filter indices refer to the
			// same atoms. Sgroup ungrouping only happens inside the helper.
			elemanal.setMolecule(mol, filter);
			if (isotopeFormula) {
				formulas[i] = elemanal.isotopeFormula(symbolD);
			} else {
				formulas[i] = elemanal.formula();
			}
			atoms[i] = elemanal.atomCount();
			carbons[i] = elemanal.atomCount(6);
		}

		// order (insertion sort)
		int[] order = new int[fragCount];
		for (int i=1; i<fragCount; i++) {
			int pos = i;
			while (pos>0 && carbons[i]>carbons[order[pos-1]]) {
				order[pos] = order[pos-1];
				pos--;
			}
			while (pos>0 && carbons[i]==carbons[order[pos-1]] && atoms[i]>atoms[order[pos-1]]) {
				order[pos] = order[pos-1];
				pos--;
			}
			while (pos>0 && carbons[i]==carbons[order[pos-1]] && atoms[i]==atoms[order[pos-1]]
					&& formulas[i].compareTo(formulas[order[pos-1]]) < 0) {
				order[pos] = order[pos-1];
				pos--;
			}
			order[pos] = i;
		}

		StringBuffer result = new StringBuffer(formulas[order[0]]);
		for (int i=1; i<fragCount; i++) {
			result.append(".");
			result.append(formulas[order[i]]);
		}

		return result.toString();
	}

	/**
	 * Returns the composition (weight percent) of the molecule on the
	 * elemental level
	 */
	public String composition(int precision) {
		// mass() also performs initialization. The percentages use the rounded molecular mass, so
		// they may not add up to exactly 100. With an empty molecule, mm is 0.
		double mm = mass();
		if (!sorted) sort();

		StringBuffer result = new StringBuffer();
		int z = 0;
		double m = 0;
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(precision);

		for (int i=0; i < length; i++) {
			if (z != atno[i]) {
				if (m>0) {
					result.append(" (");
					result.append(formatter.format(m/mm*100.0));
					result.append("%)");
				}
				m = 0;
				// A separator is added before every element except the first entry.
				if (i>0) {
					result.append(", ");
				}
				result.append(PeriodicSystem.getSymbol(atno[i]));
			}
			m += PeriodicSystem.getMass(atno[i],massno[i])*count[i];
			z = atno[i];
		}
		if (length > 0) {
			result.append(" (");
			result.append(formatter.format(m/mm*100.0));
			result.append("%)");
		}

		return result.toString();
	}

	/**
	 * Returns the isotopic composition (weight percent) of the molecule
	 * with D-s and T-s as for composition(int)
	 *
	 * @see #composition(int)
	 */
	public String isotopeComposition(int precision) {
		return isotopeComposition(precision,true);
	}

	/**
	 * Returns the isotopic composition (weight percent) of the molecule
	 * @param symbolD isotopes 2H and 3H are represented by D and T if true
	 * otherwise by [2H] and [3H].
	 */
	public String isotopeComposition(int precision, boolean symbolD) {
		double mm = mass();
		if (!sorted) sort();

		StringBuffer result = new StringBuffer();
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(precision);

		for (int i=0; i < length; i++) {
			if (i>0) {
				result.append(", ");
			}
			if (symbolD && atno[i]==1 && massno[i]==2) {
				result.append('D');
			} else if (symbolD && atno[i]==1 && massno[i]==3) {
				result.append('T');
			} else {
				if (massno[i] > 0) {
					result.append('[');
					result.append(massno[i]);
				}
				result.append(PeriodicSystem.getSymbol(atno[i]));
				if (massno[i] > 0) {
					result.append(']');
				}
			}

			result.append(" (");
			// Each isotope's share is computed separately. For example, D in CH3D adds 2.014/18.05
			// of the total.
			double m = PeriodicSystem.getMass(atno[i],massno[i])*count[i];
			result.append(formatter.format(m/mm*100.0));
			result.append("%)");
		}

		return result.toString();

	}



}
