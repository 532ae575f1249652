/*
 * Records one fusion step: a base molecule, the atom indices of a base fragment, and one extra
 * fusing atom. The fragment object and the index list with the fusing atom appended are both built
 * on first request and then cached. Conformer coordinates of the base fragment are supplied
 * through the setter. Each nested FusingAtom picks one of those conformers and appends its own
 * three coordinates, giving full fragment coordinates in the same order as getFullFragAtoms.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.myMolecule;

public class FuseStep {
    myMolecule basemol = null;
    int [] baseFragAtoms = null;
    int [] fullFragAtoms = null;
    Fragment baseFrag = null;
    int fusingAtom = 0;

    double[][][] baseFragmentCoordinates = null;

    public FuseStep(myMolecule basemol, int[] baseFragAtoms, int fusingAtom) {
        this.basemol = basemol;
        this.baseFragAtoms = baseFragAtoms;
        this.fusingAtom = fusingAtom;
    }

    public void setBaseFragmentCoordinates(double[][][] bfc) {
        baseFragmentCoordinates = bfc;
    }

    public double[][][] getBaseFragmentCoordinates() {
        return baseFragmentCoordinates;
    }

    /**
     * Cached after the first call, so the settings passed to later calls are ignored.
     */
    public Fragment getBaseFrag(CleanSettings settings) {
        if (baseFrag == null) {
            baseFrag = new Fragment(basemol, baseFragAtoms,
                                null,
                                null, settings);
        }
        return baseFrag;
    }

    public int[] getFullFragAtoms() {
        if (fullFragAtoms == null) {
            // One slot longer than baseFragAtoms, with the fusing atom last; for example {3,5,7}
            // with fusing atom 9 gives {3,5,7,9}.
            fullFragAtoms = new int[baseFragAtoms.length+1];
            for (int i = 0; i < baseFragAtoms.length; i++) fullFragAtoms[i] = baseFragAtoms[i];
            fullFragAtoms[fullFragAtoms.length - 1] = fusingAtom;
        }
        return fullFragAtoms;
    }

    public static class FusingAtom {
        FuseStep fuseStep = null;
        int baseFragmentConformer = -1;
        double[] coords = null;

        public FusingAtom(FuseStep fuseStep, int baseFragmentConformer) {
            this.fuseStep = fuseStep;
            this.baseFragmentConformer = baseFragmentConformer;
        }

        /**
         * Copies only the first three values of c, so later changes to c do not affect this atom.
         */
        public void setCoordinates(double[] c) {
            coords = new double[3];
            for (int i = 0; i < 3; i++) coords[i] = c[i];
        }

        /**
         * Both setCoordinates and setBaseFragmentCoordinates must be called first. After the loop,
         * i equals the chosen conformer's atom count, so coords fills the row just after the base
         * atoms, and c needs at least that many rows plus one.
         */
        public void getFullFragmentCoordinates(double[][] c) {
            double[][][] bfc = fuseStep.getBaseFragmentCoordinates();
            int i = 0;
            for (i = 0; i < bfc[baseFragmentConformer].length; i++) {
                for (int j = 0; j < 3; j++) {
                    c[i][j] = bfc[baseFragmentConformer][i][j];
                }
            }
            for (int j = 0; j < 3; j++) {
                c[i][j] = coords[j];
            }
        }

        public double[][] getFullFragmentCoordinates() {
            // The row count comes from getFullFragAtoms, so it fits only when the chosen conformer
            // has baseFragAtoms.length rows.
            double[][] ret = new double[fuseStep.getFullFragAtoms().length][3];
            getFullFragmentCoordinates(ret);
            return ret;
        }
    }
}
