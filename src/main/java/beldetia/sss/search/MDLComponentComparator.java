package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.ArrayTools;

import java.util.Arrays;

/**
 * Limits atom matching when either molecule has component S-groups (type 13). Each atom gets a
 * component number: positive for the order of an ordered component inside a formulation, 0 for
 * other component atoms or atoms outside any component, and a negative value unique to each
 * component outside a formulation.
 */
public class MDLComponentComparator	extends MolComparator {
	int[] qCom;
	boolean isQInitialized = false;
	int[] tCom;
	boolean isTInitialized = false;
	boolean isUseful(Molecule q, Molecule t, StructureSearch s) {
		if(hasComponentSgroup(q) || hasComponentSgroup(t)) return true;
		else return false;
	}
	
	private boolean hasComponentSgroup(Molecule m) {
		int nSg = m.getSgroupCount();
		for(int i = 0; i < nSg; i++) {
			Sgroup sg = m.getSgroup(i);
			// 13: component S-group type
			if(sg.getType() == 13) return true;
		}
		return false;
	}
	
	@Override
	public void setQuery(Molecule q) {
		// Resetting the flag makes the component table be rebuilt lazily when the next comparison
		// starts, not here.
		super.setQuery(q);
		isQInitialized = false;
	}
	@Override
	public void setTarget(Molecule t) {
		super.setTarget(t);
		isTInitialized = false;
	}

	final void initialize(){
		if(!isQInitialized) {
			qCom = initCom(query, qCom);
			isQInitialized = true;
		}
		if(!isTInitialized) {
			tCom = initCom(target, tCom);
			isTInitialized = true;
		}
	}
	
	private int[] initCom(Molecule m, int[] com) {
		int[] com1 = com;
		int na = m.getAtomCount();
		// The table is reused when it is large enough, and is cleared up to the atom count so that
		// atoms outside any component get 0.
		com1 = ArrayTools.initArray(com1, na);
		Arrays.fill(com1, 0, na, 0);
		int nsg = m.getSgroupCount();
		for(int j = 0; j < nsg; j++) {
			Sgroup sg = m.getSgroup(j);
			if(sg.getType() == 13) {
				int c = getComNumber(m, sg, j);
				int sac = sg.getAtomCount();
				for (int i = 0; i < sac; i++) {
					MolAtom atom = sg.getAtom(i);
					int idx = m.indexOf(atom);
					com1[idx] = c;
				}
			}
		}
		return com1;
	}

	/**
	 * Returns the component number: the order number of an ordered component
	 * inside a formulation S-group, 0 for an unordered one, and a negative
	 * unique value for a component outside of any formulation.
	 */
	private int getComNumber(Molecule m, Sgroup sg, int sgIndex) {
		boolean isInFor = false;
		Sgroup parentSgroup = sg.getParentSgroup();
		while( parentSgroup != null ) {
			int pType = parentSgroup.getType();
			// 9: formulation S-group type
			if( pType == 9) isInFor = true;
			parentSgroup = parentSgroup.getParentSgroup();
		}
		int cno = 0;
		if(isInFor) {
			if(sg.isOrderedComponentSgroup()) {
				String s = sg.getSubscript();
				// The first character of the subscript is dropped and the rest is parsed as the
				// order; for example "n3" gives 3. A missing or non-numeric subscript gives 0.
				String noString = (s == null || s.isEmpty()) ? null : s.substring(1);
				try {
					cno = Integer.parseInt(noString);
				} catch (NumberFormatException e) {
					cno = 0;
				}
			}
		}
		else {
			// Adding 1 keeps the value below 0 even for S-group index 0; for example index 0 gives
			// -1 and index 4 gives -5.
			cno = -(sgIndex + 1);
		}
		return cno;
	}
	
	@Override
	public boolean 	compareAtoms(int a1, int a2) {
		initialize();
		int oaq1 = getOrigQueryAtomOrNeighbour(a1);
		int oat1 = getOrigTargetAtomOrNeighbour(a2);
		// Atoms with no original atom or neighbour are not constrained.
		if(oaq1 == -1 || oat1 == -1) return true;
		int cq1 = qCom[oaq1];
		int ct1 = tCom[oat1];
		// an ordered query component atom needs an ordered target component atom
		if(cq1 > 0 && ct1 <= 0) {
			return false;
		}
		return true;
	}


	private int getOrigTargetAtomOrNeighbour(int a2) {
		int oat1 = getOrigTargetAtom(a2);
		if(oat1 == -1) oat1 = getOrigTargetNeighbour(a2);
		return oat1;
	}

	private int getOrigQueryAtomOrNeighbour(int a1) {
		int oaq1 = getOrigQueryAtom(a1);
		if(oaq1 == -1) oaq1 = getOrigQueryNeighbour(a1);
		return oaq1;
	}
	
	@Override
	public boolean compareHit(int[] internalHit, int internalHitLength){
		initialize();

		int lqii = internalHitLength - 1;//last query index
		// Hit entries are stored 1-based, hence the -1; the last entry is the atom pair just
		// added, which is checked against the earlier pairs.
		int ltii = internalHit[internalHitLength - 1] - 1;//last target index
		int lqmi = getOrigQueryAtomOrNeighbour(lqii);
		int ltmi = getOrigTargetAtomOrNeighbour(ltii);

		if(lqmi == -1 || ltmi == -1) return true;

		int lqc = qCom[lqmi];
		int ltc = tCom[ltmi];
		if(lqc > 0) {//ordered component of a formulation
			return checkFORQueryMatching(lqc, ltc, internalHit,
					internalHitLength);
		}
		else {//mixture or unordered component
			return checkMIXQueryMatching(lqc, ltc, internalHit,
					internalHitLength);
		}
	}

	/**
	 * Checks that the last matched atom pair is consistent with the earlier
	 * pairs: atoms of the same query component map to the same target component,
	 * atoms of other query components map to other target components.
	 */
	private boolean checkMIXQueryMatching(int lqc, int ltc, int[] internalHit,
			int internalHitLength) {
		for (int i = 0; i < internalHitLength-1; i++) {
			int ctii = internalHit[i] - 1;

            int cqmi = getOrigQueryAtomOrNeighbour(i);
			int ctmi = getOrigTargetAtomOrNeighbour(ctii);
			if (cqmi == -1 || ctmi == -1) {
				continue;
			}
			int cqc = qCom[cqmi];
			int ctc = tCom[ctmi];

			if (cqc == lqc) {
				// The first earlier atom in the same query component decides the result, because
				// all earlier pairs were checked the same way when they were added.
				return ctc == ltc;
			} else {
				if (ctc == ltc) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Like {@link #checkMIXQueryMatching}, but also keeps the order of the
	 * ordered components between query and target.
	 */
	private boolean checkFORQueryMatching(int lqc, int ltc, int[] internalHit,
			int internalHitLength) {
		for (int i = 0; i < internalHitLength - 1; i++) {
			int ctii = internalHit[i] - 1;

			int cqmi = getOrigQueryAtomOrNeighbour(i);
			int ctmi = getOrigTargetAtomOrNeighbour(ctii);
			if (cqmi == -1 || ctmi == -1) {
				continue;
			}
			int cqc = qCom[cqmi];
			int ctc = tCom[ctmi];

			if (cqc == lqc) {
				return ctc == ltc;
			} else {
				// Ordered components must keep their order: a higher query order number needs a
				// higher target number, and a lower one needs a lower number.
				if (cqc <= 0) {
					if (ctc == ltc) {
						return false;
					}
				} else {
					if (cqc > lqc) {
						if (ctc <= ltc) {
							return false;
						}
					}
					else if (cqc < lqc) {
						if (ctc >= ltc) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public int isUsefulForQuery() {
		if(hasComponentSgroup(query)) {
			// 0 here and the nonzero values below are returned only as the shown code shows; their
			// meaning is defined by MolComparator.
			return 0;
		}
		return 1;
	}

	@Override
	public int isUsefulForTarget() {
		if(hasComponentSgroup(target)) {
			return 0;
		}
		return 2;
	}
}
