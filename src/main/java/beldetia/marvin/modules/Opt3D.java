package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * The Dreiding force field over a connection table with coordinates (MolCT), and its function
 * for the gradient minimizer (Optimization). The force field gives kcal/mol (and kcal/mol per
 * angstrom), the minimizer function hartree; the terms are those of the modelling Dreiding
 * force field.
 */
public class Opt3D {

    /** Hartree in kcal/mol. */
    private static final double HARTREE = 627.51;

    /** Set by the callers while a debug printout is active. */
    public static boolean dodebug = false;

    /**
     * A molecule as the force field reads it: atoms, bonds, neighbour tables and coordinates
     * passed through scratch buffers. The scratch buffers must be fetched before the coordinates
     * are asked or set.
     */
    public interface MolCT {
        int[] getAtomNumbers();

        int[] getBAtom1();

        int[] getBAtom2();

        /** Bond orders: 2 single, 3 aromatic, 4 double, 6 triple. */
        int[] getBondOrders();

        int[][] getCtab();

        int[][] getBList();

        int[][] getBOlist();

        double[] getAtomCoordinateScratch();

        double[][] getAtomLocalCoordinateScratch();

        int[] getAtomNumberScratch();

        /** Copies the coordinates of the atom into the coordinate scratch. */
        void askCoordinates(int atom);

        /** Copies the coordinates of the first n atoms of the atom number scratch into the local coordinate scratch. */
        void askLocalCoordinates(int n);

        /** Sets the coordinates of the atom from the coordinate scratch. */
        void setCoordinates(int atom);
    }

    /**
     * The Dreiding energy (kcal/mol) of the MolCT at its current coordinates, by the modelling
     * force field built from the MolCT's atoms and bonds.
     */
    public static class Dreiding {
        private final MolCT mol;
        private final debugPrintout debug;
        private final beldetia.marvin.modelling.mm.Dreiding ff;
        private final double[] crd;
        private final double[][] deriv;

        public Dreiding(MolCT mol, debugPrintout debug) {
            this.mol = mol;
            this.debug = debug;
            mol.getAtomNumberScratch();
            mol.getAtomLocalCoordinateScratch();
            mol.getAtomCoordinateScratch();
            ff = new beldetia.marvin.modelling.mm.Dreiding(myMolecule.constructMolecule(mol), false);
            int n = mol.getAtomNumbers().length;
            crd = new double[3 * n];
            deriv = new double[n][3];
        }

        public MolCT getMol() {
            return mol;
        }

        public void clearCorrupted() {
            ff.clearForceFieldCorrupted();
        }

        /** Whether an evaluation met coordinates the force field cannot handle. */
        public boolean getCorrupted() {
            return ff.isForceFieldCorrupted();
        }

        /** The modelling force field has no hydrogen bond term, so there is nothing to switch. */
        public void setDisableHBond(boolean disable) {
        }

        public double getEnergy() {
            return getEnergy(false);
        }

        /**
         * @param derivatives also calculate the gradient, see getDeriv()
         */
        public double getEnergy(boolean derivatives) {
            double[] sc = mol.getAtomCoordinateScratch();
            for (int i = 0; i < deriv.length; i++) {
                mol.askCoordinates(i);
                for (int j = 0; j < 3; j++) {
                    crd[3 * i + j] = j < sc.length ? sc[j] : 0;
                }
            }
            ff.setCrd(crd);
            double e = ff.getFunctionValue();
            if (derivatives) {
                double[] g = ff.getFunctionGradient();
                for (int i = 0; i < deriv.length; i++) {
                    for (int j = 0; j < 3; j++) {
                        deriv[i][j] = g[3 * i + j];
                    }
                }
            }
            if (dodebug && debug != null) {
                debug.println("Dreiding energy: " + e);
            }
            return e;
        }

        /** The gradient of the last getEnergy(true), per atom. */
        public double[][] getDeriv() {
            return deriv;
        }

        public double getEquilibriumBondLength(int a1, int a2) {
            return ff.getEqulibriumBondLength(a1, a2);
        }

        /**
         * @param current the coordinates of the last energy evaluation; else those of the MolCT
         */
        public Molecule getTopologyMol(boolean current) {
            Molecule m = myMolecule.constructMolecule(mol);
            if (current) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    m.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
                }
            }
            return m;
        }

        public int[] getAnum() {
            return mol.getAtomNumbers();
        }

        public int[] getBAtom1() {
            return mol.getBAtom1();
        }

        public int[] getBAtom2() {
            return mol.getBAtom2();
        }

        public int[][] getBList() {
            return mol.getBList();
        }

        public int[][] getBOList() {
            return mol.getBOlist();
        }

        public int[] getBondOrders() {
            return mol.getBondOrders();
        }

        public int[][] getCTab() {
            return mol.getCtab();
        }
    }

    /**
     * The Dreiding energy in hartree as a function of the coordinates x1, y1, z1, x2, ... for
     * Optimization.
     */
    public static class MMOptimization implements Optimization.FunctionOptimization {
        public Dreiding MM;
        public debugPrintout debug;
        private final double[] var;
        private final double[] grad;
        private Pinger molUpdatePing;
        private Pinger functEvalPing;

        public MMOptimization(MolCT mol, debugPrintout debug) {
            this(new Dreiding(mol, debug), debug);
        }

        public MMOptimization(Dreiding d, debugPrintout debug) {
            MM = d;
            this.debug = debug;
            int n = d.getAnum().length;
            var = new double[3 * n];
            grad = new double[3 * n];
            initVar();
        }

        /** Takes the variables from the coordinates of the molecule. */
        public void initVar() {
            MolCT mol = MM.getMol();
            double[] sc = mol.getAtomCoordinateScratch();
            for (int i = 0; i < var.length / 3; i++) {
                mol.askCoordinates(i);
                for (int j = 0; j < 3; j++) {
                    var[3 * i + j] = j < sc.length ? sc[j] : 0;
                }
            }
        }

        public double[] getVariablesScratch() {
            return var;
        }

        public double[] getGradientsScratch() {
            return grad;
        }

        public void setMolUpdatePing(Pinger p) {
            molUpdatePing = p;
        }

        public void setFunctEvalPing(Pinger p) {
            functEvalPing = p;
        }

        public double GetFunction(BitSet flags) {
            if (flags.get(3)) {
                MolCT mol = MM.getMol();
                double[] sc = mol.getAtomCoordinateScratch();
                for (int i = 0; i < var.length / 3; i++) {
                    for (int j = 0; j < 3 && j < sc.length; j++) {
                        sc[j] = var[3 * i + j];
                    }
                    mol.setCoordinates(i);
                }
                if (molUpdatePing != null) {
                    molUpdatePing.ping();
                }
            }
            boolean g = flags.get(1);
            double e = MM.getEnergy(g) / HARTREE;
            if (g) {
                double[][] d = MM.getDeriv();
                for (int i = 0; i < d.length; i++) {
                    for (int j = 0; j < 3; j++) {
                        grad[3 * i + j] = d[i][j] / HARTREE;
                    }
                }
            }
            if (functEvalPing != null) {
                functEvalPing.ping();
            }
            return e;
        }
    }
}
