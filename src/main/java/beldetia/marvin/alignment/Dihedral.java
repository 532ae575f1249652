/*
 * Represents one rotatable torsion a-b-c-d of a molecule. Its coordinates live in the array crd,
 * which rotations change in place. Atoms on each side of the b-c bond are held separately, and
 * setAtomsToRotateB must give the B side before setAtomsToRotate decides which side turns and
 * which stays fixed. Each constraint carries a sign bit at the same index, which sets the
 * direction of the b-c axis when calcDerivate sums how each constraint's energy changes with the
 * angle. The tmp rows are scratch space, so their contents do not survive these calls.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

class Dihedral implements Serializable {

    private boolean keepRigid = false;
    private boolean disable = false;
    private boolean delete = false;

    int[] atomsOnCside;
    int[] atomsOnBside;
    int[] atomsOfDihedral;
    int[] atomsToRotate;
    int[] atomsToKeepFixed;

    Vector<Constraint> constraints;
    /**
     * Bit i belongs to element i of constraints. A set bit swaps the two axis atoms for that
     * constraint in calcDerivate.
     */
    private BitSet sign;//true means reverse
    /**
     * calcAngle uses rows 0 to 4, so at least five rows are needed.
     */
    private double[][] tmp;
    private double[][] crd;
    /**
     * Distances below this count as zero: external constraints are then skipped, and other
     * constraints switch to the length-based derivative.
     */
    public static final double ZERODISTANCELIMIT = 1e-10;

    double angle;
    boolean isAngleReady = false;
    boolean testLinearBondAngle = false;
    private boolean oneSideRotation = false;
    private int molID;


    /**
     * <Pre>  a - b - c - d
     * 0   1   2   3
     * d should be on c-side ...
     * </pre>
     */
    public Dihedral(int molID, int[] atomsOfDihedral, int[] atomsToRotate, double[][] crd, double[][] tmp) {
        // The given atoms become the C side and the first set to rotate. atomsOnBside and
        // atomsToKeepFixed stay null until setAtomsToRotateB runs.
        atomsOnCside = atomsToRotate;
        this.atomsToRotate = atomsOnCside;
        this.atomsOfDihedral = atomsOfDihedral;
        constraints = new Vector();
        sign = new BitSet();
        this.tmp = tmp;
        this.crd = crd;

        // molID picks out this molecule's end of an external constraint in calcDerivate.
        this.molID = molID;
    }

    /**
     * An own constraint on the same two atoms, in either order, is a duplicate and throws. The
     * very same external constraint object is silently ignored instead. The sign bit is set at the
     * index the new constraint is about to take, so bits and elements stay aligned.
     */
    public void addConstraint(Constraint c, boolean bcInv) {
        if (c instanceof OwnConstraint) {
            OwnConstraint ic = (OwnConstraint)c;
            for (int i = 0; i < constraints.size(); i++) {
                if (constraints.get(i) instanceof OwnConstraint) {
                    OwnConstraint c2 = (OwnConstraint)constraints.elementAt(i);

                    if (
                         (c2.getAtomD() == ic.getAtomD()) &&
                         (c2.getAtomE() == ic.getAtomE())) {
                        System.err.println("error  at adding");
                        System.err.println("CONSTRAINT:");
                        System.err.println(c.toString());
                        System.err.println("FOUND SAME AT POSITION: " + i);
                        System.err.println("DIHEDRAL");
                        System.err.println(this.toString());
                        throw new UnsupportedOperationException(
                             "[BUG] This internal constraint has already been added.");
                    }
                    if (
                         (c2.getAtomE() == ic.getAtomD()) &&
                         (c2.getAtomD() == ic.getAtomE())) {
                        System.err.println("error  at adding");
                        System.err.println("CONSTRAINT:");
                        System.err.println(c.toString());
                        System.err.println("FOUND SAME AT POSITION: " + i);
                        System.err.println("DIHEDRAL");
                        System.err.println(this.toString());
                        throw new UnsupportedOperationException(
                             "[BUG] This internal constraint has already been added.");
                    }
                }
            }

        }
        if (c instanceof ExternalLikeConstraint) {
            ExternalLikeConstraint e1 = (ExternalLikeConstraint)c;
            for (int i = 0; i < constraints.size(); i++) {
                if (constraints.get(i) instanceof ExternalLikeConstraint) {
                    ExternalLikeConstraint e2 = (ExternalLikeConstraint)constraints.elementAt(i);
                    if (e1 == e2) return;
                }
            }
        }

        if (bcInv) sign.set(constraints.size(), true);
        constraints.add(c);
    }

    /**
     * Clears the sign bits as well; otherwise old bits would apply to new constraints at the same
     * indices.
     */
    public void removeAllConstraints() {
        constraints.removeAllElements();
        sign.clear();
    }

    public double[][] getCrd() {
        return crd;
    }

    private boolean containts(int key, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == key) return true;
        }
        return false;
    }

    /**
     * A fixed atom on b or c leaves the choice unchanged. Otherwise the side holding the atom
     * stays fixed and the other side rotates; an atom on both sides or on neither throws. This
     * reads atomsToKeepFixed[0], so setAtomsToRotateB must have run and both sides must be
     * non-empty.
     */
    void setAtomsToRotate(int atomToKeepFixed) {
        // atomsOnBside=fragment1;atomsOnCside=fragment2 is needed!

        if (atomsOfDihedral[1] == atomToKeepFixed) return;
        if (atomsOfDihedral[2] == atomToKeepFixed) return;
        boolean b = containts(atomToKeepFixed, atomsOnBside);
        boolean c = containts(atomToKeepFixed, atomsOnCside);

        if (b && c || !b && !c) {
            throw new UnsupportedOperationException();
        }

        boolean wasSwitch = false;

        // Comparing first atoms shows whether the side now being fixed differs from the one fixed
        // before.
        if (b) {
            if (atomsOnCside[0] == atomsToKeepFixed[0]) wasSwitch = true;
            atomsToRotate = atomsOnCside;
            atomsToKeepFixed = atomsOnBside;
        }
        if (c) {
            if (atomsOnBside[0] == atomsToKeepFixed[0]) wasSwitch = true;
            atomsToRotate = atomsOnBside;
            atomsToKeepFixed = atomsOnCside;
        }
        // When the roles swap, the torsion is read from the other end, in place in the array given
        // to the constructor: 4 7 9 12 becomes 12 9 7 4. Every sign bit is flipped, so each
        // constraint still uses the same two atoms, in the same order, as its axis.
        if (wasSwitch) {
            //swap dihedrals a0 a1 a2 a3 -> a3 a2 a1 a0
            //and reverse the "signs" of the constraints as well
            int a0 = -1, a1 = -1, a2 = -1, a3 = -1;

            a0 = atomsOfDihedral[0];
            a1 = atomsOfDihedral[1];
            a2 = atomsOfDihedral[2];
            a3 = atomsOfDihedral[3];

            //and swap them now

            atomsOfDihedral[0] = a3;
            atomsOfDihedral[1] = a2;
            atomsOfDihedral[2] = a1;
            atomsOfDihedral[3] = a0;
            for (int i = 0; i < constraints.size(); i++) {
                boolean s = sign.get(i);
                sign.set(i, !s);
            }
        }
    }

    /**
     * Also makes the B side the fixed one until setAtomsToRotate chooses otherwise.
     */
    public void setAtomsToRotateB(int[] atomsToRotateB) {
        atomsOnBside = atomsToRotateB;
        atomsToKeepFixed = atomsOnBside;
    }

    /**
     * Accesor for the field atomsToRotate
     */
    public int[] getAtomsToRotate() {
        return atomsToRotate;
    }

    public int[] getAtomsToKeepFixed() {
        return atomsToKeepFixed;
    }

    public void setOneSideRotation(boolean oneSideRotation) {
        this.oneSideRotation = oneSideRotation;
    }

    /**
     * The derivate tells only how the rotation of dihedral
     * will change the distance of the constraints.
     * It does not include the effect of the rigid
     * body translation or rotation.
     *
     */
    public double calcDerivate() {
        // A torsion with no constraints has no derivative to give and throws.
        if (constraints.size() == 0) {
            throw new UnsupportedOperationException(
                 "[BUG] ");
        }

        int b = atomsOfDihedral[1];
        int c = atomsOfDihedral[2];

        double derivate = 0;

        double[] ed = tmp[0];
        double[] eb = tmp[1];
        double[] ubc = tmp[2];

        for (int i = 0; i < constraints.size(); i++) {
            Constraint constr = constraints.get(i);
            double[] d = constr.getD();
            double[] e = constr.getE();
            // For an external constraint, d and e are replaced by the points assigned to this
            // molecule and to the other molecule.
            if (constr instanceof ExternalLikeConstraint) {
                // Coincident external points are skipped, so the zero-distance branch below is
                // reached only by other constraints.
                if (constr.getDist() < ZERODISTANCELIMIT) continue;
                ExternalLikeConstraint ext = (ExternalLikeConstraint)constr;
                d = ext.assignedCrd(molID);
                e = ext.assignedCrdToOther(molID);
            }
            // Without a sign bit, the axis atoms are passed as c then b; a set bit passes them as
            // b then c.
            int bCurr = c;
            int cCurr = b;
            if (sign.get(i)) {
                bCurr = b;
                cCurr = c;
            }
            // ubc, ed and eb reuse tmp rows 0 to 2, so each constraint overwrites the previous
            // one's vectors.
            V.normalize(MolGeom.minusVec(crd[bCurr], crd[cCurr], ubc));
            MolGeom.minusVec(e, d, ed);
            eb = MolGeom.minusVec(e, crd[bCurr], eb);
            double[] ubcVeb = V.vectProd(ubc, eb);

            double der;
            double ced = constr.getEnergyDerivate();
            if (constr.getDist() < ZERODISTANCELIMIT) {
                //E=c*(L-r)^2
                //dE/dphi=d/dphi*(c*(L-r)^2)
                //        =c*d/dphi(L-r)^2
                //        =c*2*(L-r)*(-d/dphi(r))
                //d/dphi((L-r)^2)=2*(L-r)*(-d/dphi(r))
                //d/dr(c*(L-r)^2)=2*c*(L-r)*(-1)
                //if r-L is near to 0 then we take the length of the
                //rotation vector instead of the direction
                der = ced * //d/dphi(r)
                      Math.sqrt(
                           V.dot(ubcVeb));
            } else {
                // Chain rule: the energy slope is multiplied by how fast the distance changes as
                // the side turns. That rate is the dot product of (unit axis × lever from the axis
                // atom to e) with the d-e difference, divided by the distance.
                der = ced * V.dot(ubcVeb, ed) / constr.getDist();
            }
            // External constraints contribute half their derivative; other constraints contribute
            // all of it.
            if (constr instanceof ExternalLikeConstraint) der /= 2;
            derivate += der;
        }
        return derivate;
    }

    private double calcAngle() throws MolGeom.LinearBondAngleException {

        // Builds the three bond vectors in tmp rows 0 to 2, uses rows 3 and 4 as scratch, and
        // stores the result in angle as well as returning it.
        int a = atomsOfDihedral[0];
        int b = atomsOfDihedral[1];
        int c = atomsOfDihedral[2];
        int d = atomsOfDihedral[3];
        double[] u = this.tmp[0];
        double[] w = this.tmp[1];
        double[] v = this.tmp[2];
        double[] uw = this.tmp[3];
        double[] vw = this.tmp[4];
        MolGeom.cpVec(crd[b], u);
        MolGeom.cpVec(crd[c], w);
        MolGeom.cpVec(crd[d], v);
        MolGeom.substr(u, crd[a]); //u=b-a
        MolGeom.substr(w, crd[b]); //w=c-b
        MolGeom.substr(v, crd[c]); //v=d-c

        // With the test on, bond vectors are first scaled to unit length, and the flag is passed
        // on to getDihedByVec.
        if (testLinearBondAngle) {
            MolGeom.mul(u, 1.0 / MolGeom.getLength(u));
            MolGeom.mul(w, 1.0 / MolGeom.getLength(w));
            MolGeom.mul(v, 1.0 / MolGeom.getLength(v));
        }

        angle = MolGeom.getDihedByVec(u, w, v, uw, vw, testLinearBondAngle);
        return angle;
    }

    /**
     * Always re-measures from the current coordinates, so the result reflects any rotation made
     * since the last call.
     */
    public double getAngle() throws MolGeom.LinearBondAngleException {
        calcAngle();
        return angle;
    }

    /**
     * The needed turn is the difference between the target and the measured angle, taken with
     * dihedralDifference and then applied by rotateBy.
     */
    public void rotateTo(double angleNew) throws MolGeom.LinearBondAngleException {
        angle = angleNew;
        double diff = MolGeom.dihedralDifference(angleNew, getAngle());
        rotateBy(diff);
        isAngleReady = true;
    }

    /**
     * One-side mode turns only atomsToRotate by the whole amount. Otherwise the turn is split: the
     * C side turns about b to c and the B side about c to b, so the opposite twists add up to the
     * full change. For diff 0.6, each side turns 0.3.
     */
    public void rotateBy(double diff) {
        if (this.oneSideRotation) {
            MolGeom.rigidRotateQ(crd, atomsToRotate, diff,
                 atomsOfDihedral[1],
                 atomsOfDihedral[2],
                 this.tmp[0]);
        } else {
            double d = diff / 2;
            MolGeom.rigidRotate(crd, atomsOnCside, d,
                 atomsOfDihedral[1],
                 atomsOfDihedral[2],
                 this.tmp[0]);
            MolGeom.rigidRotate(crd, atomsOnBside, d,
                 atomsOfDihedral[2],
                 atomsOfDihedral[1],
                 this.tmp[0]);
        }
    }

    /**
     * Rotates only the B-side atoms by the given angle.
     */
    public void rotateBBy(double diff) throws MolGeom.LinearBondAngleException {
        // Does nothing until setAtomsToRotateB has given a B side.
        if (atomsOnBside == null) return;
        MolGeom.rigidRotate(crd, atomsOnBside, diff,
             atomsOfDihedral[2],
             atomsOfDihedral[1],
             this.tmp[0]);
    }

    public boolean isKeepRigid() {
        return keepRigid;
    }

    public void setKeepRigid(boolean keepRigid) {
        this.keepRigid = keepRigid;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDisableForRandomize() {
        return disable;
    }

    public void setDisableForRandomize(boolean disable) {
        this.disable = disable;
    }


    /**
     * Atom numbers are printed 1-based.
     */
    public String toString() {
        int a = 1;
        String s = "DIHEDRAL " + (atomsOfDihedral[0] + a) + " ";
        s += (atomsOfDihedral[1] + a) + " ";
        s += (atomsOfDihedral[2] + a) + " ";
        s += (atomsOfDihedral[3] + a);
        s += " \n";

        // A failed angle measurement is printed as a stack trace, and the rest of the text is
        // still built.
        try {
            s += "Angle=" + MolGeom.forHumans(calcAngle()) + " \n";
        } catch (MolGeom.LinearBondAngleException ex) {
            ex.printStackTrace();
        }
        s += " oneSideRotation? " + this.oneSideRotation + "\n";
        s += " MOLID? " + this.molID + "\n";
        s += " DISBLED? " + disable + "\n";
        s += " KEPT RIGID? " + keepRigid + "\n";
        s += " ROTATE :  ";
        for (int i = 0; i < atomsToRotate.length; i++) {
            s += (atomsToRotate[i] + a) + " ";
        }
        // The fixed list is shown only for two-sided rotation.
        if (!oneSideRotation) {
            s += "\n Fix:  ";
            for (int i = 0; i < atomsToKeepFixed.length; i++) {
                s += (atomsToKeepFixed[i] + a) + " ";
            }
        }
        s += "\n";
        s += "\nConstraints:\n";
        for (int i = 0; i < constraints.size(); i++) {
            Constraint con = constraints.elementAt(i);
            String st = con.toString();
            // A constraint whose text is empty is left out, though its index i still counts.
            if (st.equals("")) continue;
            s += i + " " + st;
            // Minus marks a set sign bit; plus marks a clear one.
            if (sign.get(i)) {
                s += " -\n";
            } else {
                s += " +\n";
            }
        }
        return s;
    }
}
