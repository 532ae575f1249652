/*
 * Builds a molecule's force-field components through the parent class and exposes, for each bond,
 * angle, dihedral and inversion, a row of the gradient values computed for the coordinates of its
 * atoms. The factory overrides make the parent create the inner classes below. The constructor
 * then sorts the parent's ffComp list into four typed arrays, which the getters cast back to those
 * inner classes. Each row method zeroes the shared gradient, runs calcFF and copies three entries
 * per atom into a fixed-size array, starting at the atom's getPos offset.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

public class BMatrix extends ForceField {
    
    /**
     * Typed views of ffComp, filled once by the constructor in ffComp order; each length is the
     * exact count of that kind.
     */
    FFBond[] bonds;
    FFAngle[] angles;
    FFInversion[] inversions;    
    FFDihedral[] dihedrals;
    
    
    public BMatrix(Molecule m) {
        super(m, true);        

        // Set before init(), so it is already in force while the parent builds its components.
        wishDerivates = true;
        
        init();
        // The first pass counts each kind so that the arrays below get exact sizes; entries that
        // are none of the four kinds are left out.
        int bondC = 0;
        int angleC = 0;
        int dihedC = 0;
        int invC = 0;
        for (int i = 0; i < ffComp.size(); ++i) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                ++bondC;
            } else if (o instanceof FFAngle) {
                ++angleC;
            } else if (o instanceof FFDihedral) {
                ++dihedC;
            } else if (o instanceof FFInversion) {
                ++invC;
            }
        }
        
        bonds = new FFBond[bondC];
        angles = new FFAngle[angleC];
        dihedrals = new FFDihedral[dihedC];
        inversions = new FFInversion[invC];
        // The counters are reset and reused as write positions, which keeps ffComp order within
        // each array. Both passes must test the same types in the same order, or a write position
        // would pass its array's end.
        bondC = 0;
        angleC = 0;
        dihedC = 0;
        invC = 0;
        for (int i = 0; i < ffComp.size(); ++i) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                FFBond b = (FFBond) ffComp.get(i);
                bonds[bondC++] = b;
            } else if (o instanceof FFAngle) {
                FFAngle b = (FFAngle) ffComp.get(i);
                angles[angleC++] = b;
            } else if (o instanceof FFDihedral) {
                FFDihedral b = (FFDihedral) ffComp.get(i);
                dihedrals[dihedC++] = b;
            } else if (o instanceof FFInversion) {
                FFInversion b = (FFInversion) ffComp.get(i);
                inversions[invC++] = b;
            }
        }
    }
    
    
    
    @Override
    protected FFAtom createFFAtom(int atomSeqInMol) {
        return new FFAtom(atomSeqInMol);
    }

    /**
     * Like the other factory overrides, this makes the parent build the inner class, which the
     * casts in the getters depend on. The type argument is not passed on.
     */
    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
        return new BMatrixBond(a1, a2, bondSeqInMol);
    }

    @Override
    protected FFLongRange createFFLongRange() {
        return new BMatrixLongRange();
    }

    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException{
        return new BMatrixAngle(b1, b2);
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle an1, FFAngle an2)     throws FFComponentException{
        return new BMatrixDihedral(an1, an2);
    }

    @Override
    protected void calcFactorForDihedral(FFDihedral d) {
        //no nothing
    }

    @Override
    protected FFInversion createFFInversion(FFAngle an1, FFAngle an2, FFAngle an3) throws FFComponentException{
        return new BMatrixInversion(an1, an2, an3);
    }

    
    /**
     * A bond's row has six entries, three for each of its two atoms, first a1 then a2.
     */
    public class BMatrixBond extends FFBond implements InternalCoordinate {
        double[] bMatrixComponent = new double[6];

        /** Constructor. */
        public BMatrixBond(ForceField.FFAtom atom1, ForceField.FFAtom atom2, int bondSeq) {
            super(atom1, atom2, 1, bondSeq, false);
        }

        protected void calc_E_dE() {
        }

        /**
         * Zeroing first means that whatever calcFF adds to gradient starts from zero rather than
         * from an earlier evaluation. The returned array is this object's own field, so a later
         * call overwrites a row the caller still holds. Example: with a1.getPos() 0 and
         * a2.getPos() 6, gradient[0..2] fill slots 0..2 and gradient[6..8] fill slots 3..5.
         */
        public double[] getBMatrixRow() {
            int i;
            for (i = 0; i < gradient.length; ++i) {
                gradient[i] = 0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, a1.getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, a2.getPos(), 3, 3);
            return bMatrixComponent;
        }
    }

    public class BMatrixAngle extends ForceField.FFAngle implements InternalCoordinate {

        /**
         * Nine entries, three per atom, for getA1, getA2 and getA3 in that order; it is filled and
         * reused the same way as the bond row.
         */
        double[] bMatrixComponent = new double[9];

        public BMatrixAngle(FFBond b1, FFBond b2) throws FFComponentException{
            super(b1, b2);
        }

        protected void calc_E_dE() {
        }

        public double[] getBMatrixRow() {
            int i;
            for (i = 0; i < gradient.length; ++i) {
                gradient[i] = 0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            return bMatrixComponent;
        }

        public double getEqulibriumAngle() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    public class BMatrixDihedral extends ForceField.FFDihedral implements InternalCoordinate {

        /**
         * Twelve entries, three for each of the four atoms from getA1 to getA4.
         */
        double[] bMatrixComponent = new double[12];

        public BMatrixDihedral(FFAngle an1, FFAngle an2) throws FFComponentException {
            super(an1, an2);
        }

        protected void calc_E_dE() {
        }

        public double[] getBMatrixRow() {
            int i;
            for (i = 0; i < gradient.length; ++i) {
                gradient[i] = 0;
            }
            calcFF();
            
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            arrayCopy(gradient, bMatrixComponent, getA4().getPos(), 9, 3);
            
            return bMatrixComponent;
        }
    }

    public class BMatrixInversion extends ForceField.FFInversion implements InternalCoordinate {

        /**
         * Twelve entries, laid out like the dihedral row, for the four atoms returned by getA1 to
         * getA4.
         */
        double[] bMatrixComponent = new double[12];

        public BMatrixInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException{
            super(a1, a2, a3);
        }

        protected void calc_E_dE() {
        }

        public double[] getBMatrixRow() {
            int i;
            for (i = 0; i < gradient.length; ++i) {
                gradient[i] = 0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            arrayCopy(gradient, bMatrixComponent, getA4().getPos(), 9, 3);
            return bMatrixComponent;
        }
    }

    public class BMatrixLongRange extends ForceField.FFLongRange implements InternalCoordinate {

        /**
         * Six entries for the pair a1, a2, laid out like a bond row.
         */
        double[] bMatrixComponent = new double[6];

        public BMatrixLongRange() {
        }

        @Override
        protected void calc_E_dE() {
        }

        public double[] getBMatrixRow() {
            int i;
            for (i = 0; i < gradient.length; ++i) {
                gradient[i] = 0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, a1.getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, a2.getPos(), 3, 3);
            return bMatrixComponent;
        }
    }

    /**
     * Gives common access to a row whatever the coordinate kind; each implementation shown returns
     * an array that it reuses on the next call.
     */
    public static interface InternalCoordinate {

        public double[] getBMatrixRow();
    }

    /**
     * Copies count values from from[fromPos] onward into to[toPos] onward, one at a time; a
     * position outside either array throws ArrayIndexOutOfBoundsException.
     */
    private static void arrayCopy(double[] from, double[] to, int fromPos, int toPos, int count) {
        int i;
        for (i = 0; i < count; ++i) {
            to[toPos + i] = from[fromPos + i];
        }
    }

    /**
     * Unlike the other getters, this flushes each angle before handing it out. The new array holds
     * the same objects as angles, so changes made through it reach this instance. An angle not
     * made by createFFAngle would make the cast throw ClassCastException.
     */
    public BMatrixAngle[] getAngles() {
        BMatrixAngle[] ret = new BMatrixAngle[angles.length];
        int i;
        for (i = 0; i < ret.length; ++i) {
            angles[i].flush();
            ret[i] = (BMatrixAngle)angles[i];
        }
        return ret;
    }

    /**
     * The new array holds the same bond objects, unflushed; calcBondGeom is the method here that
     * flushes bonds.
     */
    public BMatrixBond[] getBonds() {
        BMatrixBond[] ret = new BMatrixBond[bonds.length];
        int i;
        for (i = 0; i < ret.length; ++i) {
            ret[i] = (BMatrixBond)bonds[i];
        }
        return ret;
    }

    public BMatrixDihedral[] getDihedrals() {
        BMatrixDihedral[] ret = new BMatrixDihedral[dihedrals.length];
        int i;
        for (i = 0; i < ret.length; ++i) {
            ret[i] = (BMatrixDihedral)dihedrals[i];
        }
        return ret;
    }

    public BMatrixInversion[] getInversions() {
        BMatrixInversion[] ret = new BMatrixInversion[inversions.length];
        int i;
        for (i = 0; i < ret.length; ++i) {
            ret[i] = (BMatrixInversion)inversions[i];
        }
        return ret;
    }

    public BMatrixLongRange[] getLongRange() {
        throw new UnsupportedOperationException("Not yet implemeted");
    }
    
    
    /**
     * For each bond, flush comes before calcGeom, so the geometry is computed after the flush.
     */
    public void calcBondGeom() {
        int i;
        for (i = 0; i < bonds.length; ++i) {
            bonds[i].flush();
            bonds[i].calcGeom();
        }
    }

    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns false for every pair, so no van der Waals pair between atoms is accepted.
     */
    @Override
    protected boolean acceptVDWBetween(int a1, int a2) {
        return false;
    }
}
