package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Brings a molecule to the form the namer works on: a copy with the abbreviated groups expanded,
 * the explicit hydrogens made implicit and, on request, the rings aromatized. Also reads the
 * cis/trans mark of double bonds.
 */
class Canonicalizer {

    /**
     * @param m the molecule to name, which is not changed
     * @param aromatize true to aromatize the copy
     * @return the canonical copy
     */
    static Molecule canonicalize(Molecule m, boolean aromatize) {
        Molecule res = m.cloneMolecule();
        res.ungroupSgroups();
        res.implicitizeHydrogens(0);
        res.valenceCheck();
        if (aromatize) {
            res.aromatize();
        }
        return res;
    }

    /**
     * @return the stereo mark of a double bond: 0 none, 2 cis, 3 trans
     */
    static int getStereo(MolBond b) {
        if (b.getType() != 2 || !(b.getParent() instanceof MoleculeGraph)) {
            return 0;
        }
        int s = ((MoleculeGraph) b.getParent()).getStereo2(b) & StereoConstants.CTUMASK;
        if (s == StereoConstants.CIS) {
            return 2;
        } else if (s == StereoConstants.TRANS) {
            return 3;
        }
        return 0;
    }
}
