package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Puts the stereocenters of a molecule into enhanced stereo groups.
 */
public class EnhStereoConverter implements StereoConstants {

    private EnhStereoConverter() {
    }

    /**
     * Marks every stereocenter absolute if <code>abs</code> is true, else
     * puts them into AND group 1.
     */
    public static void convert(Molecule mol, boolean abs) {
        convert(mol, abs, STGRP_AND);
    }

    /**
     * Marks every stereocenter (an atom with R or S chirality) absolute if
     * <code>abs</code> is true, else puts them into group 1 of the given
     * type (STGRP_OR or STGRP_AND).
     */
    public static void convert(Molecule mol, boolean abs, int type) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if ((mol.getChirality(i) & CHIRALITY_MASK) == 0) {
                continue;
            }
            MolAtom a = mol.getAtom(i);
            if (abs) {
                a.setStereoGroupType(STGRP_ABS);
                a.setStereoGroupNumber(0);
            } else {
                a.setStereoGroupType(type);
                a.setStereoGroupNumber(1);
            }
        }
    }
}
