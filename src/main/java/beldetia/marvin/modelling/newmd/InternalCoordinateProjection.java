/*
 * Builds a matrix with one row per bond and per selected bond angle of the molecule, where each
 * row spreads that coordinate's BMatrix row values over the molecule's flat array of 3N Cartesian
 * coordinates, and then uses this matrix to project a velocity vector. Call calculateBondLengthB
 * with the current coordinates first, then pass its result to projectVelocities. The constructor
 * sets up the shared BMatrix and the ring-atom set, and these are reused on every call. Each
 * projection through the solver also updates the rank that getProjectionRank returns.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

public class InternalCoordinateProjection {
    private Molecule mol;
    private BMatrix bmat;
    /**
     * Atoms in any ring of the molecule's SSSR, indexed by the numbers getSSSR returns; filled
     * once in the constructor and read only by the angle filter in calculateBondLengthB.
     */
    private BitSet ringAtoms = new BitSet();
    private boolean useSolver = true;
    private EquationSequenceSolver eSS = null;
    /**
     * Rank reported by the solver after the most recent projection through it; stays 0 until the
     * first such call.
     */
    private int projectionRank = 0;

    int[][] connectionTab;

    public int getProjectionRank() {
        return projectionRank;
    }

    private void setProjectionRank(int projectionRank) {
        this.projectionRank = projectionRank;
    }


    /**
     * Ring membership is computed only here, so the angle filter always uses the rings the
     * molecule had at construction.
     */
    InternalCoordinateProjection(Molecule mol) {
        this.mol = mol;
        this.bmat = new BMatrix(mol);
        int[][] sSSR = mol.getSSSR();

        for (int i = 0; i < sSSR.length; i++) {
            for (int j = 0; j < sSSR[i].length; j++) {
                ringAtoms.set(sSSR[i][j]);
            }
        }
        if (useSolver) {
            this.eSS = new EquationSequenceSolver();
        }
    }


    public JLinAlg.Matrix calculateBondLengthB( double[] coords) {
        boolean doAngles = true;
        boolean debug = (Debug.debuglevel & 4) > 0;
        // The coordinates must be set before calcBondGeom so that the bond and angle rows returned
        // below belong to this geometry.
        bmat.setCrd(coords);
        bmat.calcBondGeom(); //BMatrix rutinja

        BMatrix.BMatrixBond[] bb = bmat.getBonds();
        BMatrix.BMatrixAngle[] ba = null;
        if (doAngles) {
            ba = bmat.getAngles();
        }
        ArrayList /*<double[]>*/ bLines = new ArrayList();
        for (int i = 0; i < bb.length; i++) {
            // getPos is used directly as the offset of the atom's x component in the flat 3N
            // array, with y and z in the next two slots; the six row values are the first atom's
            // x, y, z followed by the second atom's.
            double[] bLine = new double[mol.getAtomCount() * 3];
            final int idx1 = bb[i].getA1().getPos();
            final int idx2 = bb[i].getA2().getPos();
            final double[] r = bb[i].getBMatrixRow();
            bLine[idx1] = r[0];
            bLine[idx1 + 1] = r[1];
            bLine[idx1 + 2] = r[2];
            bLine[idx2] = r[3];
            bLine[idx2 + 1] = r[4];
            bLine[idx2 + 2] = r[5];
                bLines.add(bLine);
        }

        if (doAngles) {
            for (int i = 0; i < ba.length; i++) {
                // Array placement uses getPos, while the ring tests below use getID.
                final int idx1 = ba[i].getA1().getPos();
                final int idx2 = ba[i].getA2().getPos();
                final int idx3 = ba[i].getA3().getPos();
                final int iA1 = ba[i].getA1().getID();
                final int iA2 = ba[i].getA2().getID();
                final int iA3 = ba[i].getA3().getID();

                // skip angles at ring atoms whose two neighbours have the same ring membership
                if (!ringAtoms.get(iA2) || ringAtoms.get(iA1) != ringAtoms.get(iA3)) {

                    // For example, an angle whose central atom is not in a ring is kept, and so is
                    // a ring-centred angle between one ring neighbour and one non-ring
                    // substituent; an angle with two ring neighbours is dropped.
                    final double[] a = ba[i].getBMatrixRow();
                    final double[] bLine = new double[mol.getAtomCount() * 3];
                    bLine[idx1] = a[0];
                    bLine[idx1 + 1] = a[1];
                    bLine[idx1 + 2] = a[2];
                    bLine[idx2] = a[3];
                    bLine[idx2 + 1] = a[4];
                    bLine[idx2 + 2] = a[5];
                    bLine[idx3] = a[6];
                    bLine[idx3 + 1] = a[7];
                    bLine[idx3 + 2] = a[8];
                    bLines.add(bLine);
                }
            }
        }
        /* Calculating B matrix from projection */
        final JLinAlg.Matrix matrixB = new JLinAlg.Matrix(bLines.size(), mol.getAtomCount() * 3);
        // Rows follow getBonds order, then the kept angles in getAngles order; for a three-atom
        // chain with two bonds and one non-ring angle this gives a 3 x 9 matrix.
        for (int i = 0; i < bLines.size(); i++) {
            matrixB.setRow(i, (double[]) bLines.get(i), 0);
        }
        // The dump is printed only when bit 4 of Debug.debuglevel is set.
        if (debug) {
            Debug.debugstream.println("B matrix:");
            for (int j = 0; j < matrixB.nRows; j++) {
                Debug.debugstream.print(j + ". row ");
                for (int k = 0; k < matrixB.nCols; k++) {
                    Debug.debugstream.print(matrixB.getElement(j, k) + ", ");
                }
                Debug.debugstream.println();
            }
        }
        return matrixB;
    }

    public double[] projectVelocities(final JLinAlg.Matrix matrixB, final double[] speeds) {
        if (useSolver) {
            if (eSS == null) {
                this.eSS = new EquationSequenceSolver();
            }
            // Solves B·x = B·speeds, so x reproduces the internal-coordinate velocities of speeds;
            // the solver's coefficient rank is stored for getProjectionRank.
            final double[] ret = eSS.solve(matrixB, JLinAlg.mVMultiply(matrixB, speeds));
            setProjectionRank(this.eSS.getCoeffRank());
            return ret;
        }
        // When the solver is not used, 0.001 is passed as the threshold to both reDiagonalize and
        // getInverse, and the result is P·speeds with P = inverse(B)·B.
        matrixB.reDiagonalize(0.001);
        final JLinAlg.Matrix matrixBinv = matrixB.getInverse(0.001);
        /* Cartesian recomposition */
        final JLinAlg.Matrix projectorP = JLinAlg.mMMultiply(matrixBinv, matrixB);

        final double[] pSpeeds = JLinAlg.mVMultiply(projectorP, speeds);
        return pSpeeds;
    }
}
