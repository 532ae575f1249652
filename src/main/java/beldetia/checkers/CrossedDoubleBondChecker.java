/*
 * Flags bonds whose cis/trans flag bits are both set and records each result in the inherited
 * bondStatus array (1 flagged, -1 passing, 0 not yet checked). description counts the flagged
 * entries, and repair hands a flagged bond to CleanUtil.setCTWigglyBond.
 */
package beldetia.checkers;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;

public class CrossedDoubleBondChecker extends BondChecker {

    @Override
    public boolean checkBond(int bond) {
        MolBond b = mol.getBond(bond);
        // cis/trans stereo bits of the bond flags
        int stereo = b.getFlags() & MolBond.CTUMASK;
        // Both cis/trans bits set is treated here as a crossed double bond.
        if (stereo == (MolBond.CIS | MolBond.TRANS)) {
            bondStatus[bond] = 1;
            return false;
        } else {
            bondStatus[bond] = -1;
            return true;
        }
    }

    @Override
    public String description() {
        int c = 0;
        for(int i = 0; i < bondStatus.length; i++) {
            if (bondStatus[i] > 0) c++;
        }
        if (c == 0) return "No crossed double bonds detected.";
        else if (c == 1) return "A crossed double bond detected.";
        else return c + " crossed double bonds detected.";
    }

    @Override
    public boolean repairBond(int bond) {
        // A status of 0 means the bond was never checked, so it is checked first to learn whether
        // repair is needed at all.
        if (bondStatus[bond] == 0) this.checkBond(bond);
        if (bondStatus[bond] < 0) return true;
        else {
            if (CleanUtil.setCTWigglyBond(mol,bond))
            {
                bondStatus[bond] = -1;
                return true;
            }
            else return false;
        }
    }

}
