package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The superatom of a {@link SuperatomSgroup}: the single node (atomic number
 * 116) that stands for the contracted S-group in the parent molecule. Its
 * i-th bond corresponds to the i-th attachment atom of the S-group.
 */
public class SgroupAtom extends MolAtom {

	private static final long serialVersionUID = -6213484569357434120L;

	/** Atomic number of S-group atoms. */
	private static final int SGROUP_ATNO = 116;

	/**
	 * The S-group whose contracted form this atom is.
	 */
	SuperatomSgroup sgroup;

	/** Name shown when the group is drawn to the left of its attachment, or null. */
	private String leftName = null;
	/** Name shown when the group is drawn to the right of its attachment, or null. */
	private String rightName = null;
	/** Index of the label character to center on the atom, 0 by default, -1 for automatic. */
	private int labelCenter = 0;

	/**
	 * Creates the superatom of the specified S-group.
	 * @param sg the S-group, may be null and set later
	 */
	public SgroupAtom(SuperatomSgroup sg) {
		super(SGROUP_ATNO);
		sgroup = sg;
	}

	/**
	 * Copy constructor; the bonds are not copied, the S-group is shared.
	 */
	protected SgroupAtom(SgroupAtom a) {
		super(a);
		sgroup = a.sgroup;
		leftName = a.leftName;
		rightName = a.rightName;
		labelCenter = a.labelCenter;
	}

	public Object clone() {
		return new SgroupAtom(this);
	}

	/**
	 * Makes the superatom of an S-group copy: a copy of this atom without
	 * bonds. The caller sets its S-group.
	 */
	SgroupAtom cloneFromSgroupCopy() {
		return new SgroupAtom(this);
	}

	/**
	 * Returns the S-group represented by this atom.
	 */
	public final SuperatomSgroup getSgroup() {
		return sgroup;
	}

	/**
	 * Returns the name of the S-group (its subscript) as the atom symbol.
	 */
	public String getSymbol() {
		String s = (sgroup != null) ? sgroup.getSubscript() : null;
		return (s != null) ? s : super.getSymbol();
	}

	public String getLeftName() {
		return leftName;
	}

	public void setLeftName(String s) {
		leftName = s;
	}

	public String getRightName() {
		return rightName;
	}

	public void setRightName(String s) {
		rightName = s;
	}

	/**
	 * Tells whether a left or right name is set.
	 */
	public boolean hasAlternativeName() {
		return leftName != null || rightName != null;
	}

	public int getLabelCenter() {
		return labelCenter;
	}

	public void setLabelCenter(int k) {
		labelCenter = k;
	}

	/**
	 * Moves the crossing bonds from the attachment atoms to this atom: the
	 * end of <code>xbonds[i]</code> at <code>atoms[i]</code> is replaced by
	 * this atom, and the bond is added to this atom's bonds.
	 * @param atoms the attachment atoms
	 * @param xbonds the crossing bonds, parallel to atoms
	 */
	void bind(MolAtom[] atoms, MolBond[] xbonds) {
		for (int i = 0; i < xbonds.length; i++) {
			MolBond b = xbonds[i];
			MolAtom a = atoms[i];
			if (b.getNode1() == a) {
				b.setNode1(this);
			} else if (b.getNode2() == a) {
				b.setNode2(this);
			}
			add(b);
		}
	}

	/**
	 * Gives the bonds of this atom back to the attachment atoms: the end of
	 * the i-th bond at this atom is replaced by <code>atoms[i]</code>. The
	 * bonds stay in this atom's list until the atom is taken out of the
	 * molecule, which removes them from there too.
	 * @param atoms the attachment atoms, one for each bond
	 * @return the bonds, now crossing bonds of the S-group
	 */
	MolBond[] unbind(MolAtom[] atoms) {
		int n = Math.min(getEdgeCount(), atoms.length);
		MolBond[] xbonds = new MolBond[n];
		for (int i = 0; i < n; i++) {
			MolBond b = (MolBond)getEdge(i);
			if (b.getNode1() == this) {
				b.setNode1(atoms[i]);
			} else if (b.getNode2() == this) {
				b.setNode2(atoms[i]);
			}
			xbonds[i] = b;
		}
		return xbonds;
	}

	/**
	 * Removes the i-th bond from this atom's bonds (the molecule is not
	 * changed).
	 */
	void removeConnection(int i) {
		removeEdge(i);
	}

	/**
	 * Transforms the coordinates of this atom only, not those of the
	 * contracted S-group's atoms.
	 */
	void transformAtomOnly(CTransform3D t, boolean incg) {
		super.transform(t, incg);
	}
}
