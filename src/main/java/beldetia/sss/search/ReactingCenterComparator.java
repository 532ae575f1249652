package beldetia.sss.search;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Compares the reacting center marks of the query bonds with those of the target bonds.
 * A query bond without a mark, and a target bond without a mark, is not checked.
 */
public class ReactingCenterComparator extends MolComparator {

    private static int rc(Molecule mol, int bond) {
        if (mol == null || bond < 0) {
            return 0;
        }
        return mol.getBond(bond).getFlags() & MolBond.REACTING_CENTER_MASK;
    }

    private static boolean isCenter(int t) {
        return t == MolBond.RC_REACTING_CENTER || t == MolBond.RC_MAKE_OR_BREAK
            || t == MolBond.RC_CHANGE || t == MolBond.RC_MAKE_AND_CHANGE;
    }

    @Override
    public int isUsefulForQuery() {
        if (query == null) {
            return MAYBE_USEFUL;
        }
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            int q = rc(query, i);
            if (q != 0 && q != MolBond.RC_UNMAPPED) {
                return USEFUL;
            }
        }
        return NOT_USEFUL;
    }

    @Override
    public boolean compareBonds(int b1, int b2) {
        int q = rc(query, getOrigQueryBond(b1));
        if (q == 0 || q == MolBond.RC_UNMAPPED) {
            return true;
        }
        int t = rc(target, getOrigTargetBond(b2));
        if (t == 0) {
            return true;
        }
        switch (q) {
        case MolBond.RC_REACTING_CENTER:
            return isCenter(t);
        case MolBond.RC_MAKE_OR_BREAK:
            return t == MolBond.RC_MAKE_OR_BREAK || t == MolBond.RC_MAKE_AND_CHANGE;
        case MolBond.RC_CHANGE:
            return t == MolBond.RC_CHANGE || t == MolBond.RC_MAKE_AND_CHANGE;
        case MolBond.RC_MAKE_AND_CHANGE:
            return t == MolBond.RC_MAKE_AND_CHANGE;
        case MolBond.RC_NOT_CENTER:
        case MolBond.RC_NOT_MODIFIED:
            return !isCenter(t);
        default:
            return true;
        }
    }
}
