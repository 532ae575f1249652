package beldetia.marvin.modelling.mm;

import beldetia.struc.MoleculeGraph;

/**
 * The Dreiding force field (Mayo, Olafson, Goddard, J. Phys. Chem. 1990, 94, 8897) on the core of
 * ForceField. Energies are in kcal/mol, lengths in Angstrom, angles in radians.
 * <ul>
 * <li>bond: 1/2 k (R - R0)^2, k = 700 * bond order, R0 = Ri + Rj - 0.01</li>
 * <li>angle: see setAngleTreatment, K = 100</li>
 * <li>torsion: 1/2 V [1 - cos(n (phi - phi0))], divided among the torsions of the central bond</li>
 * <li>inversion on planar three-connected centres, K = 40, shared among the three inversions</li>
 * <li>van der Waals: D0 [(R0/R)^12 - 2 (R0/R)^6] for pairs farther than 1-3</li>
 * </ul>
 */
public class Dreiding extends ForceField {

    /** Hybridization codes of the atom types. */
    private static final int SP = 1, SP2 = 2, SP3 = 3, RES = 4, NONE = 0;

    private static final double K_BOND = 700.0;
    private static final double K_ANGLE = 100.0;
    private static final double K_INVERSION = 40.0;

    /** Angle treatment bits, see setAngleTreatment. */
    public static final int ANGLE_COS = 1;
    public static final int ANGLE_QUAD = 2;
    public static final int ANGLE_MQUAD = 4;
    public static final int ANGLE_LINEAR_COS = 8;

    // element symbol, hybridization, bond radius, equilibrium angle (deg), vdW R0, vdW D0
    private static final Object[][] TYPES = {
        {"H_", 1, NONE, 0.330, 180.0, 3.195, 0.0152},
        {"C_3", 6, SP3, 0.770, 109.471, 3.8983, 0.0951},
        {"C_R", 6, RES, 0.700, 120.0, 3.8983, 0.0951},
        {"C_2", 6, SP2, 0.670, 120.0, 3.8983, 0.0951},
        {"C_1", 6, SP, 0.602, 180.0, 3.8983, 0.0951},
        {"N_3", 7, SP3, 0.702, 106.7, 3.6621, 0.0774},
        {"N_R", 7, RES, 0.650, 120.0, 3.6621, 0.0774},
        {"N_2", 7, SP2, 0.615, 120.0, 3.6621, 0.0774},
        {"N_1", 7, SP, 0.556, 180.0, 3.6621, 0.0774},
        {"O_3", 8, SP3, 0.660, 104.51, 3.4046, 0.0957},
        {"O_R", 8, RES, 0.660, 120.0, 3.4046, 0.0957},
        {"O_2", 8, SP2, 0.560, 120.0, 3.4046, 0.0957},
        {"O_1", 8, SP, 0.528, 180.0, 3.4046, 0.0957},
        {"F_", 9, NONE, 0.611, 180.0, 3.4720, 0.0725},
        {"B_3", 5, SP3, 0.880, 109.471, 4.02, 0.095},
        {"B_2", 5, SP2, 0.790, 120.0, 4.02, 0.095},
        {"Al3", 13, SP3, 1.047, 109.471, 4.39, 0.31},
        {"Si3", 14, SP3, 0.937, 109.471, 4.27, 0.31},
        {"P_3", 15, SP3, 0.890, 93.3, 4.15, 0.32},
        {"S_3", 16, SP3, 1.040, 92.1, 4.03, 0.344},
        {"Cl", 17, NONE, 0.997, 180.0, 3.9503, 0.2833},
        {"Ga3", 31, SP3, 1.210, 109.471, 4.39, 0.40},
        {"Ge3", 32, SP3, 1.210, 109.471, 4.27, 0.40},
        {"As3", 33, SP3, 1.210, 92.1, 4.15, 0.41},
        {"Se3", 34, SP3, 1.210, 90.6, 4.03, 0.43},
        {"Br", 35, NONE, 1.167, 180.0, 3.95, 0.37},
        {"In3", 49, SP3, 1.390, 109.471, 4.59, 0.55},
        {"Sn3", 50, SP3, 1.373, 109.471, 4.47, 0.55},
        {"Sb3", 51, SP3, 1.432, 91.6, 4.35, 0.55},
        {"Te3", 52, SP3, 1.280, 90.3, 4.23, 0.57},
        {"I_", 53, NONE, 1.360, 180.0, 4.15, 0.51},
        {"Na", 11, NONE, 1.860, 90.0, 3.144, 0.5},
        {"Ca", 20, NONE, 1.940, 90.0, 3.472, 0.05},
        {"Fe", 26, NONE, 1.285, 90.0, 4.54, 0.055},
        {"Zn", 30, NONE, 1.200, 109.471, 4.54, 0.055},
    };

    /** Row of TYPES for each atom. */
    private int[] type;

    private int angleTreatment = ANGLE_COS | ANGLE_LINEAR_COS;
    private double angleLimitForZeroDerivate = Math.PI;
    private double angleLowerInterval = 0;
    private boolean useCorrectedInversionForm = true;

    public Dreiding(MoleculeGraph mol) {
        this(mol, true);
    }

    public Dreiding(MoleculeGraph mol, boolean aromatize) {
        this(mol, aromatize, null);
    }

    public Dreiding(MoleculeGraph mol, boolean aromatize, MMDiagnosticObserver obs) {
        super(mol, aromatize, obs);
        type = new int[this.mol.getAtomCount()];
        for (int i = 0; i < type.length; i++) {
            type[i] = findType(i);
        }
        init();
    }

    /** Index of the Dreiding atom type of the atom (the row in the type table). */
    public int getDreidingAtomTypeID(int atom) {
        return type[atom];
    }

    /**
     * Selects the angle term by bits: ANGLE_COS 1/2 C (cos t - cos t0)^2, ANGLE_QUAD 1/2 K
     * (t - t0)^2, ANGLE_MQUAD the quadratic whose slope goes to zero toward 180 degrees above the
     * zero-derivate limit and toward 0 below the lower interval. ANGLE_LINEAR_COS uses K (1 + cos t)
     * for linear centres; else they get the non-linear term.
     */
    public void setAngleTreatment(int bits) {
        angleTreatment = bits;
    }

    /** Above this angle (rad) the modified quadratic flattens to a zero slope at 180 degrees. */
    public void setAngleLimitForZeroDerivate(double angle) {
        angleLimitForZeroDerivate = angle;
    }

    /** Below this angle (rad) the modified quadratic flattens to a zero slope at 0 degrees. */
    public void setAngleLowerInterval(double angle) {
        angleLowerInterval = angle;
    }

    /** true: inversion energy K (1 - cos w); false: 1/2 K w^2. */
    public void setUseCorrectedInversionForm(boolean b) {
        useCorrectedInversionForm = b;
    }

    private int findType(int i) {
        int atno = mol.getAtom(i).getAtno();
        int hybr = getHybr(i);
        int best = -1;
        for (int t = 0; t < TYPES.length; t++) {
            if (((Integer) TYPES[t][1]).intValue() != atno) {
                continue;
            }
            int h = ((Integer) TYPES[t][2]).intValue();
            if (best < 0) {
                best = t;
            }
            if (h == NONE || h == hybr) {
                best = t;
                break;
            }
        }
        if (best < 0) {
            best = 1; // unknown element: handled as C_3
        }
        // an sp3 N or O next to an sp2 or resonant atom is resonant (amides, esters, phenols)
        if ((atno == 7 || atno == 8) && hybr == SP3) {
            for (int j = 0; j < ctab[i].length; j++) {
                int hj = getHybr(ctab[i][j]);
                int aj = mol.getAtom(ctab[i][j]).getAtno();
                if ((hj == SP2 || hj == RES) && aj != 1) {
                    return atno == 7 ? 6 : 10;
                }
            }
        }
        return best;
    }

    private int hyb(int atom) {
        return ((Integer) TYPES[type[atom]][2]).intValue();
    }

    private double radius(int atom) {
        return ((Double) TYPES[type[atom]][3]).doubleValue();
    }

    private double theta0(int atom) {
        return ((Double) TYPES[type[atom]][4]).doubleValue() * Math.PI / 180.0;
    }

    private boolean isDisabled(int component) {
        return whatToCalc != null && whatToCalc.get(component);
    }

    public double getEqulibriumBondLength(int atom1, int atom2) {
        return radius(atom1) + radius(atom2) - 0.01;
    }

    /** Pairs with a common neighbour (1-3) are left out, bonded pairs are never asked. */
    protected boolean acceptVDWBetween(int atom1, int atom2) {
        for (int i = 0; i < ctab[atom1].length; i++) {
            for (int j = 0; j < ctab[atom2].length; j++) {
                if (ctab[atom1][i] == ctab[atom2][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    protected FFAtom createFFAtom(int atomSeqInMol) {
        return new FFAtom(atomSeqInMol);
    }

    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
        return new DBond(a1, a2, type, bondSeqInMol);
    }

    protected FFLongRange createFFLongRange() {
        return new DVdW();
    }

    protected FFAngle createFFAngle(FFBond bond1, FFBond bond2) throws FFComponentException {
        return new DAngle(bond1, bond2);
    }

    protected FFDihedral createFFDihedral(FFAngle angle1, FFAngle angle2) throws FFComponentException {
        int c1 = angle1.getA2().getID();
        int c2 = angle2.getA2().getID();
        double[] p = torsionParameters(c1, c2);
        if (p == null) {
            return null;
        }
        return new DDihedral(angle1, angle2, p);
    }

    protected void calcFactorForDihedral(FFDihedral d) {
        ((DDihedral) d).factor = 1.0 / Math.max(1, d.b2.getDihedralCount());
    }

    protected FFInversion createFFInversion(FFAngle angle1, FFAngle angle2, FFAngle angle3)
            throws FFComponentException {
        int h = hyb(angle1.getA2().getID());
        if (h != SP2 && h != RES) {
            return null;
        }
        return new DInversion(angle1, angle2, angle3);
    }

    private static boolean group16(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52;
    }

    /**
     * Torsion barrier V, periodicity n and phase phi0 about the bond of the two centres, or null
     * if there is no torsion term (sp or terminal centres).
     */
    private double[] torsionParameters(int j, int k) {
        int hj = hyb(j), hk = hyb(k);
        if (hj == SP || hk == SP || hj == NONE || hk == NONE) {
            return null;
        }
        boolean sp2j = hj == SP2 || hj == RES, sp2k = hk == SP2 || hk == RES;
        if (!sp2j && !sp2k) {
            if (group16(mol.getAtom(j).getAtno()) && group16(mol.getAtom(k).getAtno())) {
                return new double[] {2.0, 2, Math.PI / 2};
            }
            return new double[] {2.0, 3, Math.PI};
        }
        if (sp2j && sp2k) {
            int b = btab[j][k];
            int bt = b < 0 ? 1 : mol.getBond(b).getType();
            if (bt == 2) {
                return new double[] {45.0, 2, Math.PI};
            }
            if (hj == RES && hk == RES && bt == 4) {
                return new double[] {25.0, 2, Math.PI};
            }
            return new double[] {5.0, 2, Math.PI};
        }
        // sp2 - sp3
        int s3 = sp2j ? k : j;
        if (group16(mol.getAtom(s3).getAtno())) {
            return new double[] {2.0, 2, Math.PI};
        }
        return new double[] {1.0, 6, 0};
    }

    class DBond extends FFBond {
        private final double r0;
        private final double k;

        DBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
            super(a1, a2, type, bondSeqInMol, false);
            r0 = getEqulibriumBondLength(a1.getID(), a2.getID());
            double order = (type == 2) ? 2 : (type == 3) ? 3 : (type == 4) ? 1.5 : 1;
            k = K_BOND * order;
        }

        protected void calc_E_dE() {
            if (isDisabled(DISABLE_BOND)) {
                e = 0;
                dE = 0;
                return;
            }
            double d = length - r0;
            e = 0.5 * k * d * d;
            dE = k * d;
        }
    }

    class DVdW extends FFLongRange {
        /** One instance serves every pair, so the geometry of the previous pair is not kept. */
        public void calcFF() {
            flush();
            super.calcFF();
        }

        protected void calc_E_dE() {
            int i = a1.getID(), j = a2.getID();
            double r0 = Math.sqrt(((Double) TYPES[type[i]][5]).doubleValue()
                    * ((Double) TYPES[type[j]][5]).doubleValue());
            double d0 = Math.sqrt(((Double) TYPES[type[i]][6]).doubleValue()
                    * ((Double) TYPES[type[j]][6]).doubleValue());
            double r6 = intPow(r0 / length, 6);
            e = d0 * (r6 * r6 - 2 * r6);
            dE = d0 * 12 * (r6 - r6 * r6) / length;
        }
    }

    class DAngle extends FFAngle {
        private final double t0;

        DAngle(FFBond b1, FFBond b2) throws FFComponentException {
            super(b1, b2);
            t0 = theta0(getA2().getID());
        }

        public double getEqulibriumAngle() {
            return t0;
        }

        protected void calc_E_dE() {
            if (isDisabled(DISABLE_ANGLE)) {
                e = 0;
                dE = 0;
                return;
            }
            double t = getAngle();
            boolean linear = t0 > Math.PI - 1e-6;
            if (linear && (angleTreatment & ANGLE_LINEAR_COS) != 0) {
                e = K_ANGLE * (1 + getAngleCos());
                dE = -K_ANGLE * getAngleSin();
            } else if ((angleTreatment & ANGLE_QUAD) != 0) {
                e = 0.5 * K_ANGLE * (t - t0) * (t - t0);
                dE = K_ANGLE * (t - t0);
            } else if ((angleTreatment & ANGLE_MQUAD) != 0) {
                modifiedQuadratic(t);
            } else {
                double s0 = Math.sin(t0);
                double c = K_ANGLE / (linear ? 1 : s0 * s0);
                double dc = getAngleCos() - Math.cos(t0);
                e = 0.5 * c * dc * dc;
                dE = -c * dc * getAngleSin();
            }
        }

        /**
         * Quadratic in the angle; above the upper limit (and below the lower interval) it goes on
         * with a parabola of the same value and slope at the limit whose slope is zero at 180
         * (and 0) degrees.
         */
        private void modifiedQuadratic(double t) {
            double hi = Math.max(angleLimitForZeroDerivate, t0);
            double lo = Math.min(angleLowerInterval, t0);
            double ref = t > hi && hi < Math.PI ? hi : (t < lo && lo > 0 ? lo : t);
            double e0 = 0.5 * K_ANGLE * (ref - t0) * (ref - t0);
            double s0 = K_ANGLE * (ref - t0);
            if (ref == t) {
                e = e0;
                dE = s0;
            } else {
                double end = t > hi ? Math.PI : 0;
                double x = t - ref;
                double w = end - ref;
                e = e0 + s0 * (x - x * x / (2 * w));
                dE = s0 * (1 - x / w);
            }
        }
    }

    class DDihedral extends FFDihedral {
        private final double v;
        private final double n;
        private final double phi0;
        double factor = 1;

        DDihedral(FFAngle angle1, FFAngle angle2, double[] p) throws FFComponentException {
            super(angle1, angle2);
            v = p[0];
            n = p[1];
            phi0 = p[2];
        }

        protected void calc_E_dE() {
            if (isDisabled(DISABLE_DIHEDRAL)) {
                e = 0;
                dE = 0;
                return;
            }
            double x = n * (psi - phi0);
            e = 0.5 * v * factor * (1 - Math.cos(x));
            dE = 0.5 * v * factor * n * Math.sin(x);
        }
    }

    class DInversion extends FFInversion {
        DInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        protected void calc_E_dE() {
            if (isDisabled(DISABLE_INVERSION)) {
                e = 0;
                dE = 0;
                return;
            }
            double k = K_INVERSION / 3;
            if (useCorrectedInversionForm) {
                e = k * (1 - invCos);
                dE = k * invSin;
            } else {
                double w = Math.asin(invSin);
                e = 0.5 * k * w * w;
                dE = k * w;
            }
        }
    }
}
