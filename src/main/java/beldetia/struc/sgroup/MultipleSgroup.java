package beldetia.struc.sgroup;

import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multiple S-group: a repeating unit that occurs as many times as the
 * multiplier (the subscript) says. In expanded state the parent molecule
 * holds every copy and all of them are atoms of the S-group; in contracted
 * state only the repeating unit is there, and the S-group holds its atoms.
 * <p>
 * Contraction saves the removed copies, so expanding again gives back the
 * same atoms and bonds at the same positions; without saved copies
 * (for example after creating the group in contracted state) expansion
 * builds new copies of the repeating unit.
 */
public class MultipleSgroup extends Sgroup implements Expandable {

	private static final long serialVersionUID = 1925369640574484097L;

	/** Flags for removing the copies from the parent molecule. */
	private static final int RMFLAGS = CGraph.RMCLEANUP_EDGES | Molecule.RMCLEANUP_FROMSGROUPS;

	/** Distance between neighbouring copies made by expansion, when no chain bond tells it. */
	private static final double COPY_DISTANCE = 1.54;

	/** The atoms of the repeating unit ("parent atoms"). */
	private List<MolAtom> unitAtoms = new ArrayList<MolAtom>();

	private boolean expandedState;

	/** Copies removed by the last contraction, with their atom indices in ascending order. */
	private transient MolAtom[] savedAtoms = null;
	private transient int[] savedAtomIndices = null;
	/** Bonds removed by the last contraction, with their bond indices in ascending order. */
	private transient MolBond[] savedBonds = null;
	private transient int[] savedBondIndices = null;
	/** Bonds moved from a copy to the repeating unit, with the copy atoms they came from. */
	private transient MolBond[] movedBonds = null;
	private transient MolAtom[] movedFrom = null;

	/**
	 * Creates a multiple S-group.
	 * @param parent graph that contains the S-group
	 * @param expanded initial state; true if the molecule holds all copies
	 */
	public MultipleSgroup(Molecule parent, boolean expanded) {
		// 1 is the expanded state and 2 the contracted state passed to the base class.
		super(parent, 1, expanded ? 1 : 2);
		expandedState = expanded;
	}

	protected MultipleSgroup(MultipleSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
		super(sg, m, psg, atomIndexMap);
		expandedState = sg.expandedState;
		for (int i = 0; i < sg.getRepeatingUnitAtomCount(); i++) {
			int k = sg.indexOf(sg.getRepeatingUnitAtom(i));
			if (k >= 0 && k < getAtomCount()) {
				unitAtoms.add(getAtom(k));
			}
		}
	}

	protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new MultipleSgroup(this, m, psg, atomIndexMap);
	}

	/**
	 * Sets the multiplier (the number of copies) as the subscript.
	 */
	public void setMultiplier(int n) {
		setSubscript(String.valueOf(n));
	}

	/**
	 * Returns the multiplier, 1 if the subscript is not a number.
	 */
	private int getMultiplier() {
		String s = getSubscript();
		try {
			return (s != null) ? Integer.parseInt(s.trim()) : 1;
		} catch (NumberFormatException ex) {
			return 1;
		}
	}

	/**
	 * Adds the atom to the repeating unit or removes it from there.
	 */
	public void setRepeatingUnitAtom(MolAtom a, boolean v) {
		if (v) {
			if (!unitAtoms.contains(a)) {
				unitAtoms.add(a);
			}
		} else {
			unitAtoms.remove(a);
		}
	}

	public int getRepeatingUnitAtomCount() {
		pruneUnitAtoms();
		return unitAtoms.size();
	}

	public MolAtom getRepeatingUnitAtom(int i) {
		pruneUnitAtoms();
		return unitAtoms.get(i);
	}

	/**
	 * Forgets repeating unit atoms that are no longer in the S-group.
	 */
	private void pruneUnitAtoms() {
		for (int i = unitAtoms.size() - 1; i >= 0; i--) {
			if (indexOf(unitAtoms.get(i)) < 0) {
				unitAtoms.remove(i);
			}
		}
	}

	public boolean isExpanded() {
		return expandedState;
	}

	public boolean contract(int opts) {
		boolean success = false;
		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
				Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable) {
					success = ((Expandable)sg).contract(opts) || success;
				}
			}
		}
		if (!expandedState) {
			return success;
		}
		pruneUnitAtoms();
		Molecule p = getParentMolecule();
		List<MolAtom> copies = new ArrayList<MolAtom>();
		for (int i = 0; i < getAtomCount(); i++) {
			MolAtom a = getAtom(i);
			if (!unitAtoms.contains(a) && p.indexOf(a) >= 0) {
				copies.add(a);
			}
		}
		// A chain of copies hangs on exactly one bond between the unit and a copy; the bonds
		// from the copies to the outside are then moved onto the unit atom of that bond.
		MolAtom link = null;
		int nlink = 0;
		List<MolBond> removed = new ArrayList<MolBond>();
		List<MolBond> moved = new ArrayList<MolBond>();
		List<MolAtom> from = new ArrayList<MolAtom>();
		for (MolAtom c : copies) {
			for (int j = 0; j < c.getEdgeCount(); j++) {
				MolAtom o = (MolAtom)c.getEdge(j).getOtherNode(c);
				if (unitAtoms.contains(o)) {
					link = o;
					nlink++;
				}
			}
		}
		for (MolAtom c : copies) {
			for (int j = 0; j < c.getEdgeCount(); j++) {
				MolBond b = (MolBond)c.getEdge(j);
				MolAtom o = b.getOtherAtom(c);
				if (nlink == 1 && indexOf(o) < 0) {
					moved.add(b);
					from.add(c);
				} else if (!removed.contains(b)) {
					removed.add(b);
				}
			}
		}
		MolBond[] rb = removed.toArray(new MolBond[removed.size()]);
		int[] rbi = new int[rb.length];
		for (int i = 0; i < rb.length; i++) {
			rbi[i] = p.indexOf(rb[i]);
		}
		sortByIndex(rb, rbi);
		MolAtom[] ca = copies.toArray(new MolAtom[copies.size()]);
		int[] cai = new int[ca.length];
		for (int i = 0; i < ca.length; i++) {
			cai[i] = p.indexOf(ca[i]);
		}
		sortByIndex(ca, cai);

		for (int i = 0; i < moved.size(); i++) {
			MolBond b = moved.get(i);
			MolAtom c = from.get(i);
			c.removeEdge(b);
			if (b.getNode1() == c) {
				b.setNode1(link);
			} else {
				b.setNode2(link);
			}
			link.add(b);
		}
		for (int i = ca.length - 1; i >= 0; i--) {
			p.removeNode(ca[i], RMFLAGS);
		}
		savedAtoms = ca;
		savedAtomIndices = cai;
		savedBonds = rb;
		savedBondIndices = rbi;
		movedBonds = moved.toArray(new MolBond[moved.size()]);
		movedFrom = from.toArray(new MolAtom[from.size()]);
		expandedState = false;
		super.contract(opts);
		return true;
	}

	public boolean expand(int opts) {
		boolean success = false;
		if (!expandedState) {
			pruneUnitAtoms();
			if (savedAtoms != null && savedAtoms.length == (getMultiplier() - 1) * unitAtoms.size()) {
				restoreCopies();
			} else {
				makeCopies((opts & 2) == 0);
			}
			savedAtoms = null;
			savedBonds = null;
			movedBonds = null;
			movedFrom = null;
			expandedState = true;
			success = super.expand(opts);
		}
		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
				Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable) {
					success = ((Expandable)sg).expand(opts) || success;
				}
			}
		}
		return success;
	}

	/**
	 * Puts back the copies removed by the last contraction.
	 */
	private void restoreCopies() {
		Molecule p = getParentMolecule();
		for (int i = 0; i < savedAtoms.length; i++) {
			int k = savedAtomIndices[i];
			if (k >= 0 && k <= p.getAtomCount()) {
				p.insertNode(k, savedAtoms[i]);
			} else {
				p.add(savedAtoms[i]);
			}
		}
		for (int i = 0; i < movedBonds.length; i++) {
			MolBond b = movedBonds[i];
			// the bond now joins the unit and the outside; its unit end goes back to the copy
			MolAtom link = unitAtoms.contains(b.getAtom1()) ? b.getAtom1()
					: unitAtoms.contains(b.getAtom2()) ? b.getAtom2() : null;
			if (link != null) {
				link.removeEdge(b);
				if (b.getNode1() == link) {
					b.setNode1(movedFrom[i]);
				} else {
					b.setNode2(movedFrom[i]);
				}
				movedFrom[i].add(b);
			}
		}
		for (int i = 0; i < savedBonds.length; i++) {
			int k = savedBondIndices[i];
			if (k >= 0 && k <= p.getBondCount()) {
				p.insertEdge(k, savedBonds[i]);
			} else {
				p.add(savedBonds[i]);
			}
		}
		addToGroups(savedAtoms);
	}

	/**
	 * Builds multiplier - 1 new copies of the repeating unit. With two bonds
	 * from the unit to the outside the copies form a chain between them,
	 * otherwise each copy gets the unit's outside bonds.
	 * @param coords whether the copies are moved apart
	 */
	private void makeCopies(boolean coords) {
		int n = getMultiplier();
		if (n < 2 || unitAtoms.isEmpty()) {
			return;
		}
		Molecule p = getParentMolecule();
		List<MolBond> inner = new ArrayList<MolBond>();
		List<MolBond> xbonds = new ArrayList<MolBond>();
		for (MolAtom a : unitAtoms) {
			for (int j = 0; j < a.getEdgeCount(); j++) {
				MolBond b = (MolBond)a.getEdge(j);
				MolAtom o = b.getOtherAtom(a);
				if (unitAtoms.contains(o)) {
					if (!inner.contains(b)) {
						inner.add(b);
					}
				} else if (!xbonds.contains(b)) {
					xbonds.add(b);
				}
			}
		}
		boolean chain = xbonds.size() == 2;
		MolBond tailBond = chain ? xbonds.get(1) : null;
		MolAtom tail = chain ? unitEnd(tailBond) : null;
		MolAtom head = chain ? unitEnd(xbonds.get(0)) : null;

		// shift between neighbouring copies
		double dx = 0, dy = 0, dz = 0;
		if (chain) {
			MolAtom out = tailBond.getOtherAtom(tail);
			dx = out.getX() - head.getX();
			dy = out.getY() - head.getY();
			dz = out.getZ() - head.getZ();
		} else {
			double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
			for (MolAtom a : unitAtoms) {
				xmin = Math.min(xmin, a.getX());
				xmax = Math.max(xmax, a.getX());
			}
			dx = xmax - xmin + COPY_DISTANCE;
		}

		List<MolAtom> added = new ArrayList<MolAtom>();
		MolAtom prevTail = tail;
		for (int k = 1; k < n; k++) {
			Map<MolAtom, MolAtom> map = new HashMap<MolAtom, MolAtom>();
			for (MolAtom a : unitAtoms) {
				MolAtom c = (MolAtom)a.clone();
				if (coords) {
					c.setXYZ(a.getX() + k * dx, a.getY() + k * dy, a.getZ() + k * dz);
				}
				map.put(a, c);
				p.add(c);
				added.add(c);
			}
			for (MolBond b : inner) {
				p.add(b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2())));
			}
			if (chain) {
				p.add(tailBond.cloneBond(prevTail, map.get(head)));
				prevTail = map.get(tail);
			} else {
				for (MolBond b : xbonds) {
					MolAtom a1 = b.getAtom1();
					MolAtom a2 = b.getAtom2();
					p.add(b.cloneBond(map.containsKey(a1) ? map.get(a1) : a1,
							map.containsKey(a2) ? map.get(a2) : a2));
				}
			}
		}
		addToGroups(added.toArray(new MolAtom[added.size()]));
		if (chain) {
			// the outside end of the chain moves from the unit to the last copy
			MolAtom out = tailBond.getOtherAtom(tail);
			tail.removeEdge(tailBond);
			if (tailBond.getNode1() == tail) {
				tailBond.setNode1(prevTail);
			} else {
				tailBond.setNode2(prevTail);
			}
			prevTail.add(tailBond);
			if (coords) {
				shiftBeyond(out, (n - 1) * dx, (n - 1) * dy, (n - 1) * dz);
			}
		}
	}

	/**
	 * Returns the end of the bond that is in the repeating unit.
	 */
	private MolAtom unitEnd(MolBond b) {
		return unitAtoms.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
	}

	/**
	 * Moves the atoms reachable from the given one without passing through
	 * the S-group, unless they reach the S-group's other side (a ring).
	 */
	private void shiftBeyond(MolAtom start, double dx, double dy, double dz) {
		Molecule p = getParentMolecule();
		List<MolAtom> reached = new ArrayList<MolAtom>();
		reached.add(start);
		for (int i = 0; i < reached.size(); i++) {
			MolAtom a = reached.get(i);
			for (int j = 0; j < a.getEdgeCount(); j++) {
				MolAtom o = (MolAtom)a.getEdge(j).getOtherNode(a);
				if (indexOf(o) >= 0) {
					if (i > 0 || a != start) {
						return;
					}
					continue;
				}
				if (!reached.contains(o) && p.indexOf(o) >= 0) {
					reached.add(o);
				}
			}
		}
		for (MolAtom a : reached) {
			a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
		}
	}

	/**
	 * Adds the atoms to this S-group and to its ancestors.
	 */
	private void addToGroups(MolAtom[] atoms) {
		Molecule p = getParentMolecule();
		for (Sgroup sg = this; sg != null; sg = sg.getParentSgroup()) {
			for (int i = 0; i < atoms.length; i++) {
				p.setSgroupParent(atoms[i], sg, true);
			}
		}
	}

	/**
	 * Sorts the objects by their indices, ascending.
	 */
	private static void sortByIndex(Object[] o, int[] idx) {
		for (int i = 1; i < idx.length; i++) {
			for (int j = i; j > 0 && idx[j - 1] > idx[j]; j--) {
				int t = idx[j];
				idx[j] = idx[j - 1];
				idx[j - 1] = t;
				Object x = o[j];
				o[j] = o[j - 1];
				o[j - 1] = x;
			}
		}
	}
}
