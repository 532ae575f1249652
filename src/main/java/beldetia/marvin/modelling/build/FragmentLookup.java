/*
 * Finds double bonds in a molecule whose two end atoms can be given ready-made 3D coordinates.
 * Each such bond, with its end atoms and their other neighbors, becomes a FragmentRetriever build
 * command. The FragmentLookup constructor does all the work: for each bond it tries the
 * biphenyl-bridge test and builder first. Only if that yields nothing does it try the sp2–sp2 test
 * with the planar-plus-twisted builder. Results collect in a lazily created Vector that
 * getAvailables hands out, and each FragmentRetriever registers its fixed conformer coordinates
 * once when its build is invoked.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class FragmentLookup {

    /**
     * Collected fragment commands, null until the constructor adds the first one; getAvailables
     * replaces null with an empty Vector.
     */
    Vector availables = null;
    myMolecule mol = null;
    StereoCriteriaList stereo = null;

    public FragmentDistributor fD = null;
    public static boolean storeNewFragments = false;

    debugPrintout debug = null;

    /**
     * Walks mol.SSSR ring by ring but only emits debug output, the ring index and a view of its
     * atoms; with debug null the loop has no visible effect.
     */
    void lookSSSR() {
        if (debug != null) debug.printBC("Look for SSSR rings");
        int[][] SSSR = mol.SSSR;
        for (int rno = 0; rno < SSSR.length; rno++) {
            if (debug != null) {
                debug.println("Checking SSSR ring " + rno);
                mol.placeApplet("Ring atoms", U.sel(SSSR[rno]));
            }
        }

    }

    /**
     * Always throws UnsupportedOperationException; the three-argument constructor is the working
     * one.
     */
    public FragmentLookup(myMolecule mol, boolean store) {
        throw new UnsupportedOperationException("unsupported FragmentLookup constructor");

    }

    /**
     * Scans bond indices 0 to mol.b - 1 and appends at most one command per bond, so a bond whose
     * biphenyl bridge was built never also gets an sp2–sp2 fragment.
     */
    public FragmentLookup(myMolecule mol, StereoCriteriaList stereo, CleanSettings settings) {
        long t0 = System.currentTimeMillis();
        if (CleanArgs.doVerbose()) CleanArgs.verbose("FragmentLookup initialization");
        this.mol = mol;
        this.stereo = stereo;

        // incLevel here is matched by decLevel at the end of this constructor, so the two must
        // stay paired.
        debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("Fragment lookup");
            mol.placeApplet("Structure");
        }

        if (CleanArgs.doVerbose()) CleanArgs.verbose("Check for biphenyl bridge");
        for (int i = 0; i < mol.b; i++) {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("check bond " + i);
            BuildCommand b = null;
            if (FragmentRetriever.checkBiphenylBridge(mol, i)) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Construct biphenyl bridge");
                b = FragmentRetriever.constructBiphenylBridge(mol, stereo, settings, i);
                if (b != null) {
                    if (availables == null) {
                        availables = new Vector();
                    }
                    availables.add(b);
                }
            }
            // Reached when the biphenyl test failed or its builder returned null; ringEnabled
            // false limits this to bonds in no ring, and the fragment gets two twisted conformers
            // plus a planar one.
            if ((b == null) && (FragmentRetriever.checkSP2SP2(mol, false, i))) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Construct nrsp2sp2 bridge");
                b = FragmentRetriever.constructNRSP2SP2(mol, stereo, settings, i, FragmentRetriever.NRSP2SP2TYPE_PLANAR_TWISTED);
                if (b != null) {
                    if (availables == null) {
                        availables = new Vector();
                    }
                    availables.add(b);

                }
            }
        }

        long t1 = System.currentTimeMillis();
        if (CleanArgs.doVerbose()) CleanArgs.verbose("FragmentLookup initialization was done in " + (t1 - t0) + " ms.");
        if (debug != null) debug.decLevel();
    }

    /**
     * Never returns null: it creates and keeps an empty Vector when no fragment was found, and
     * returns the same instance on each call, so a caller's changes are seen by later callers.
     */
    public Vector getAvailables() {
        if (availables == null) {
            availables = new Vector();
        }
        return availables;
    }

    /**
     * Build command that supplies precomputed coordinates instead of building them; coords is
     * indexed [conformer][atom][x,y,z] with atoms in atomlist order.
     */
    public static class FragmentRetriever extends BuildCommand {

        double[][][] coords = null;
        int[] atomlist;
        myMolecule mol;

        /**
         * Created in the constructor from the same atom lists and returned by getCommand.
         */
        BuildSequence.Build cmd = null;

        /**
         * Set on the first invokeBuild so the coordinates are registered only once.
         */
        boolean reported = false;

        public static final int NRSP2SP2TYPE_PLANARONLY = 1;
        public static final int NRSP2SP2TYPE_PLANAR_TWISTED = 2;
        public static final int NRSP2SP2TYPE_TWISTEDONLY = 3;

        @Override
        myMolecule getOrigMol() {
            return mol;
        }

        @Override
        BuildSequence.Build getCommand() {
            return cmd;
        }

        @Override
        int invokeBuild(int expectedConformers, BuildCommandBase.BuildEffort effort) {
            // Every call after the first returns 2 without touching coordinates; the first returns
            // 1 after registerCoordinates, whatever expectedConformers and effort are.
            if (reported) return 2;
            reported = true;

            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.println("Fragment retrieve");
                if (mol != null)
                    Printouts.place3DApplet("Retrieved fragment", mol.getOriginalMolCopy(), atomlist, coords);
            }

            registerCoordinates(coords);
            return 1;
        }

        @Override
        public void initProgressMonitor() {

        }

        @Override
        boolean hasDirectBuildChildFailed() {
            return false;
        }

        /**
         * Passes only a bond of order 2 whose two atoms are both sp2 per isHybSP2 and each have
         * exactly three ctab entries; tests run in that order and the first failure returns false.
         */
        public static boolean checkSP2SP2(myMolecule mol, boolean ringEnabled, int bi) {
            if (mol.getBondOrder(bi) != 2) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("!Single");
                return false;
            }

            int ba1 = mol.bat[0][bi];
            int ba2 = mol.bat[1][bi];

            if (!mol.isHybSP2(ba1) || !mol.isHybSP2(ba2)) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("!SP2SP2");
                return false;
            }

            if ((mol.ctab[ba1].length != 3) || (mol.ctab[ba2].length != 3)) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("!3-3 ligands");
                return false;
            }

            // A true result needs ringEnabled or a bond in no ring. With ringEnabled false, a ring
            // bond that passes the earlier tests falls through to false.
            if (ringEnabled || (mol.bondToRing[bi].length == 0)) {
                return true;
            }

            if (CleanArgs.doVerbose()) CleanArgs.verbose("Ringbond");
            return false;
        }

        // Peptide bond detection is not implemented; always false.
        public static boolean checkPeptideBond() {
            return false;
        }

        /**
         * Needs bond order 2, end atoms of atomic number 6 or 7 with three ctab entries each, and
         * then, per end atom, exactly two bonds of order 3 among the first three entries of its
         * blist. For example, bond orders 2, 3, 3 count 2 and pass, while 2, 3, 1 count 1 and
         * fail.
         */
        public static boolean checkBiphenylBridge(myMolecule mol, int bi) {
            if (mol.getBondOrder(bi) != 2) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("!Single");
                return false;
            }

            int ba1 = mol.bat[0][bi];
            int ba2 = mol.bat[1][bi];

            if (((mol.anum[ba1] != 6) && (mol.anum[ba1] != 7)) || ((mol.anum[ba2] != 6) && (mol.anum[ba2] != 7))) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("!CC/CN/NN");
                return false;
            }

            if ((mol.ctab[ba1].length != 3) || (mol.ctab[ba2].length != 3)) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("!3-3 ligands");
                return false;
            }

            int arct1 = 0;
            int arct2 = 0;
            for (int j = 0; j < 3; j++) {
                if (mol.getBondOrder(mol.blist[ba1][j]) == 3) {
                    arct1++;
                }
                if (mol.getBondOrder(mol.blist[ba2][j]) == 3) {
                    arct2++;
                }
            }

            if ((arct1 == 2) && (arct2 == 2))
                return true;
            else {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("No 2-2 aromatic bonds");
                return false;
            }
        }

        /**
         * Returns null when U.hasCommon flags the pair of bond atoms, the neighbor list, or the
         * two lists together; otherwise it builds two conformers.
         */
        public static FragmentRetriever constructBiphenylBridge(myMolecule mol, StereoCriteriaList stereo, CleanSettings settings, int bi) {
            int[] cml = new int[2];
            cml[0] = mol.bat[0][bi];
            cml[1] = mol.bat[1][bi];

            if (U.hasCommon(cml)) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("ConstructBridge: cml has common: " + U.sel(cml));
                return null;
            }
            // anl joins each end atom's ctab neighbors minus the other end atom, the first atom's
            // neighbors before the second's; atl lists the two bond atoms followed by anl, and the
            // six coordinate rows below follow that order.
            int[] anl = U.append(U.removeByValue(mol.ctab[cml[0]], cml[1]), U.removeByValue(mol.ctab[cml[1]], cml[0]));
            if (U.hasCommon(anl) || U.hasCommon(cml, anl)) {
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose("ConstructBridge: anl/cml has common: " + U.sel(anl) + "/" + U.sel(cml));
                return null;
            }
            int[] atl = U.append(cml, anl);

            int atno1 = mol.anum[mol.bat[0][bi]];
            int atno2 = mol.anum[mol.bat[1][bi]];

            // Central bond length is 1.42 for C–C, 1.36 for C–N in either order and 1.31 for N–N;
            // any other pair keeps 1.42, though the lookup constructor only sends C and N here.
            double cc = 1.42;
            if ((atno1 == 7) && (atno2 == 6)) {
                cc = 1.36;
            }
            if ((atno1 == 6) && (atno2 == 7)) {
                cc = 1.36;
            }
            if ((atno1 == 7) && (atno2 == 7)) {
                cc = 1.31;
            }

            // ch is the distance from each bond atom to its neighbors; fi is pi/6, a 30 degree
            // tilt of each neighbor pair about the bond axis.
            double ch = 1.02;
            double fi = 0.523598775598298873077107230546583814032861566162914378462061048510154 / 1.0;
            // With the 60 degree angle, each neighbor sits at 120 degrees from the bond axis: x
            // offset -cos60*ch = -0.51 (or +0.51 past atom 1) and a perpendicular part sin60*ch ≈
            // 0.883, split by fi into y ≈ 0.765 and z ≈ ±0.442.
            double cos60 = Math.cos(1.0471975511965976);
            double sin60 = Math.sin(1.0471975511965976);
            double cosfi = Math.cos(fi);
            double sinfi = Math.sin(fi);

            double[][][] c = new double[2][6][3];

            // Conformer 0 puts atom 0 at the origin and atom 1 on +x at cc; atom 0's neighbors
            // tilt +30 degrees about the x axis and atom 1's tilt -30 degrees, so the two neighbor
            // planes are twisted 60 degrees apart.
            c[0][0][0] = 0;
            c[0][0][1] = 0;
            c[0][0][2] = 0;
            c[0][1][0] = cc;
            c[0][1][1] = 0;
            c[0][1][2] = 0;
            c[0][2][0] = -cos60 * ch;
            c[0][2][1] = cosfi * sin60 * ch;
            c[0][2][2] = sinfi * sin60 * ch;
            c[0][3][0] = -cos60 * ch;
            c[0][3][1] = -cosfi * sin60 * ch;
            c[0][3][2] = -sinfi * sin60 * ch;
            c[0][4][0] = cc + cos60 * ch;
            c[0][4][1] = cosfi * sin60 * ch;
            c[0][4][2] = -sinfi * sin60 * ch;
            c[0][5][0] = cc + cos60 * ch;
            c[0][5][1] = -cosfi * sin60 * ch;
            c[0][5][2] = sinfi * sin60 * ch;

            // Conformer 1 is conformer 0 with every z negated, the mirror-image twist.
            c[1][0][0] = 0;
            c[1][0][1] = 0;
            c[1][0][2] = 0;
            c[1][1][0] = cc;
            c[1][1][1] = 0;
            c[1][1][2] = 0;
            c[1][2][0] = -cos60 * ch;
            c[1][2][1] = cosfi * sin60 * ch;
            c[1][2][2] = -sinfi * sin60 * ch;
            c[1][3][0] = -cos60 * ch;
            c[1][3][1] = -cosfi * sin60 * ch;
            c[1][3][2] = sinfi * sin60 * ch;
            c[1][4][0] = cc + cos60 * ch;
            c[1][4][1] = cosfi * sin60 * ch;
            c[1][4][2] = sinfi * sin60 * ch;
            c[1][5][0] = cc + cos60 * ch;
            c[1][5][1] = -cosfi * sin60 * ch;
            c[1][5][2] = -sinfi * sin60 * ch;

            return new FragmentRetriever(mol, stereo, settings, atl, anl, cml, c);
        }

        /**
         * Uses the same atom checks and atom order as constructBiphenylBridge, but takes the
         * central length from mol.blen and tilts by 5 degrees, giving conformers twisted 10
         * degrees apart or flat.
         */
        public static FragmentRetriever constructNRSP2SP2(myMolecule mol, StereoCriteriaList stereo, CleanSettings settings, int bi, int nrsp2sp2type) {
            int[] cml = new int[2];
            cml[0] = mol.bat[0][bi];
            cml[1] = mol.bat[1][bi];

            if (U.hasCommon(cml)) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("ConstructBridge: cml has common: " + U.sel(cml));
                return null;
            }
            int[] anl = U.append(U.removeByValue(mol.ctab[cml[0]], cml[1]), U.removeByValue(mol.ctab[cml[1]], cml[0]));
            if (U.hasCommon(anl) || U.hasCommon(cml, anl)) {
                if (CleanArgs.doVerbose())
                    CleanArgs.verbose("ConstructBridge: anl/cml has common: " + U.sel(anl) + "/" + U.sel(cml));
                return null;
            }
            int[] atl = U.append(cml, anl);

            double cc = mol.blen[bi];

            double ch = 1.02;
            double fi = 0.087266462599716478846184538424431 / 1.0;

            double cos60 = Math.cos(1.0471975511965976);
            double sin60 = Math.sin(1.0471975511965976);
            double cosfi = Math.cos(fi);
            double sinfi = Math.sin(fi);

            double[][][] c = new double[3][6][3];
            // Row count follows the type: 1 for PLANARONLY, 3 for PLANAR_TWISTED, 2 for
            // TWISTEDONLY; i fills rows in order, twisted ones first.
            switch (nrsp2sp2type) {
                case NRSP2SP2TYPE_PLANARONLY:
                    c = new double[1][6][3];
                    break;
                case NRSP2SP2TYPE_PLANAR_TWISTED:
                    c = new double[3][6][3];
                    break;
                case NRSP2SP2TYPE_TWISTEDONLY:
                    c = new double[2][6][3];
                    break;
            }

            int i = 0;

            // two slightly twisted conformers
            if ((nrsp2sp2type == NRSP2SP2TYPE_PLANAR_TWISTED) || (nrsp2sp2type == NRSP2SP2TYPE_TWISTEDONLY)) {
                // First twisted conformer: atom 0's neighbors sit at -5 degrees and atom 1's at +5
                // degrees about the x axis; the next block is its mirror image in z.
                c[i][0][0] = 0;
                c[i][0][1] = 0;
                c[i][0][2] = 0;
                c[i][1][0] = cc;
                c[i][1][1] = 0;
                c[i][1][2] = 0;
                c[i][2][0] = -cos60 * ch;
                c[i][2][1] = cosfi * sin60 * ch;
                c[i][2][2] = -sinfi * sin60 * ch;
                c[i][3][0] = -cos60 * ch;
                c[i][3][1] = -cosfi * sin60 * ch;
                c[i][3][2] = sinfi * sin60 * ch;
                c[i][4][0] = cc + cos60 * ch;
                c[i][4][1] = cosfi * sin60 * ch;
                c[i][4][2] = sinfi * sin60 * ch;
                c[i][5][0] = cc + cos60 * ch;
                c[i][5][1] = -cosfi * sin60 * ch;
                c[i][5][2] = -sinfi * sin60 * ch;
                i++;

                c[i][0][0] = 0;
                c[i][0][1] = 0;
                c[i][0][2] = 0;
                c[i][1][0] = cc;
                c[i][1][1] = 0;
                c[i][1][2] = 0;
                c[i][2][0] = -cos60 * ch;
                c[i][2][1] = cosfi * sin60 * ch;
                c[i][2][2] = sinfi * sin60 * ch;
                c[i][3][0] = -cos60 * ch;
                c[i][3][1] = -cosfi * sin60 * ch;
                c[i][3][2] = -sinfi * sin60 * ch;
                c[i][4][0] = cc + cos60 * ch;
                c[i][4][1] = cosfi * sin60 * ch;
                c[i][4][2] = -sinfi * sin60 * ch;
                c[i][5][0] = cc + cos60 * ch;
                c[i][5][1] = -cosfi * sin60 * ch;
                c[i][5][2] = sinfi * sin60 * ch;
                i++;
            }

            // planar conformer
            if ((nrsp2sp2type == NRSP2SP2TYPE_PLANARONLY) || (nrsp2sp2type == NRSP2SP2TYPE_PLANAR_TWISTED)) {
                // Planar conformer: every z is 0 and neighbors lie at y = ±sin60*ch; with
                // PLANAR_TWISTED it lands in row 2 after the two twisted rows.
                c[i][0][0] = 0;
                c[i][0][1] = 0;
                c[i][0][2] = 0;
                c[i][1][0] = cc;
                c[i][1][1] = 0;
                c[i][1][2] = 0;
                c[i][2][0] = -cos60 * ch;
                c[i][2][1] = sin60 * ch;
                c[i][2][2] = 0;
                c[i][3][0] = -cos60 * ch;
                c[i][3][1] = -sin60 * ch;
                c[i][3][2] = 0;
                c[i][4][0] = cc + cos60 * ch;
                c[i][4][1] = sin60 * ch;
                c[i][4][2] = 0;
                c[i][5][0] = cc + cos60 * ch;
                c[i][5][1] = -sin60 * ch;
                c[i][5][2] = 0;
                i++;
            }

            return new FragmentRetriever(mol, stereo, settings, atl, anl, cml, c);
        }

        /**
         * anchorlist and commonlist go only into the SimpleBuild command; the coordinates array is
         * kept by reference, not copied.
         */
        public FragmentRetriever(myMolecule mol, StereoCriteriaList stereo, CleanSettings settings, int[] atomlist, int[] anchorlist, int[] commonlist, double[][][] coordinates) {
            super(settings);
            this.mol = mol;
            this.atomlist = atomlist;
            this.coords = coordinates;
            this.cmd = new BuildSequence.SimpleBuild(atomlist, anchorlist, commonlist, mol, stereo);
        }
    }

}
