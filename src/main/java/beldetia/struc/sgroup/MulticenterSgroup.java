package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Multicenter S-group: a set of atoms (for example a ring bound to a metal
 * as a whole) represented by a central pseudo atom of atomic number 118.
 * The central atom is an atom of the parent molecule but not of the S-group.
 */
public class MulticenterSgroup extends Sgroup {

	private static final long serialVersionUID = 4305268914651712867L;

	/** Atomic number of the central (multicenter) atom. */
	private static final int MULTICENTER = 118;

	private MolAtom centralAtom = null;

	/**
	 * Creates a multicenter S-group in the specified molecule.
	 * @param parent graph that contains the S-group
	 */
	public MulticenterSgroup(Molecule parent) {
		super(parent, 14);
	}

	protected MulticenterSgroup(MulticenterSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
		super(sg, m, psg, atomIndexMap);
		// The central atom is found in the new parent at the index the original had, mapped
		// backwards through the index map like the superatom of a SuperatomSgroup copy.
		MoleculeGraph p = sg.getParentMolecule();
		if (m != null && p != null && sg.centralAtom != null) {
			int k = p.indexOf(sg.centralAtom);
			int j = -1;
			if (k >= 0) {
				if (atomIndexMap != null) {
					for (int i = 0; i < atomIndexMap.length; i++) {
						if (atomIndexMap[i] == k) {
							j = i;
							break;
						}
					}
				} else {
					j = k;
				}
			}
			if (j >= 0 && j < m.getAtomCount()) {
				centralAtom = m.getAtom(j);
			}
		}
	}

	protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new MulticenterSgroup(this, m, psg, atomIndexMap);
	}

	/**
	 * Returns the central atom, or null if it is not set.
	 */
	public MolAtom getCentralAtom() {
		return centralAtom;
	}

	/**
	 * Sets the central atom.
	 */
	public void setCentralAtom(MolAtom a) {
		centralAtom = a;
	}

	/**
	 * Creates the central atom in the middle of the S-group's atoms and adds
	 * it to the parent molecule.
	 */
	public void addCentralAtom() {
		MolAtom a = new MolAtom(MULTICENTER);
		centralAtom = a;
		recalcCentralAtom();
		getParentMolecule().add(a);
	}

	/**
	 * Moves the central atom (if any) to the center of the S-group's atoms.
	 * @return the center
	 */
	public DPoint3 recalcCentralAtom() {
		DPoint3 c = new DPoint3(0, 0, 0);
		int n = getAtomCount();
		for (int i = 0; i < n; i++) {
			MolAtom a = getAtom(i);
			c.x += a.getX();
			c.y += a.getY();
			c.z += a.getZ();
		}
		if (n > 0) {
			c.x /= n;
			c.y /= n;
			c.z /= n;
		}
		if (centralAtom != null) {
			centralAtom.setLocation(c);
		}
		return c;
	}

	/**
	 * Tells whether the central atom has a bond that is not a coordinate bond.
	 */
	public boolean hasNonCoordinateBond() {
		if (centralAtom == null) {
			return false;
		}
		for (int i = 0; i < centralAtom.getBondCount(); i++) {
			MolBond b = centralAtom.getBond(i);
			if (!b.isCoordinate()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the central atom if it is the old one.
	 * @param olda the old atom
	 * @param newa the new atom
	 */
	public void replaceMulticenterAtom(MolAtom olda, MolAtom newa) {
		if (centralAtom == olda) {
			centralAtom = newa;
		}
	}
}
