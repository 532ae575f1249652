package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Fuses two molecules on pairs of corresponding atoms. The second molecule is superimposed on the
 * first, each paired atom gets the average of the two positions, and unpaired atoms of the second
 * molecule are appended to a clone of the first. The result is built lazily on the first getter or
 * callback call.
 */
public class FuseFragments implements CallbackIface {

    /**
     * Row 0 holds atom indices in the first molecule and row 1 the matching indices in the second.
     * Substitution pairs come first, then the plain fuse pairs. Stays null if the two fuse lists
     * differ in length, and then nothing is fused.
     */
    int[][] fusePairs = null;
    int[][] subst1Pairs = null;
    int[][] subst2Pairs = null;
    /**
     * Maps each appended atom index in the fused molecule to its source index in the second
     * molecule. Filled once, then reused for conformer coordinates.
     */
    int[][] addedPairs = null;


    /**
     * multiCoord1 and multiCoord2 contain different conformers.
     * The first conformer must be the same (has the same indexing) and
     * must be used for superimposing the others.
     */
    double[][][] multiCoord1 = null;
    double[][][] multiCoord2 = null;
    double[][][] fusedMultiCoord = null;
    boolean prepareMultiCoord = false;
    double fitRMS;

    Molecule m1 = null;
    Molecule m2 = null;
    Molecule fusedMolecule = null;

    public FuseFragments(Molecule mol1, int[] f1List,
                         Molecule mol2, int[] f2List) {
        setupFuseFragments(mol1, f1List, null,
                            mol2, f2List, null);
    }

    public FuseFragments(Molecule mol1, int[] f1List, int[][] s1List,
                         Molecule mol2, int[] f2List, int[][] s2List) {

        setupFuseFragments(mol1, f1List, s1List,
                           mol2, f2List, s2List);
    }

    public FuseFragments(Molecule mol1, int[] f1List, int[][] s1List,
                         Molecule mol2, int[] f2List, int[][] s2List,
                         double[][][] mC1, double[][][] mC2) {
        setupFuseFragments(mol1, f1List, s1List, mol2, f2List, s2List);
        // Only the outer array is cloned, so the conformer coordinate arrays are shared with the
        // caller. fuseFragments later overwrites them in place.
        multiCoord1 = mC1.clone();
        multiCoord2 = mC2.clone();
    }

    public FuseFragments(Molecule mol1, int[] f1List, int[][] s1List,
                         Molecule mol2, int[] f2List, int[][] s2List,
                         double[][][] mC1, double[][][] mC2,
                         boolean prepareMulti) {
        setupFuseFragments(mol1, f1List, s1List, mol2, f2List, s2List);
        multiCoord1 = mC1.clone();
        multiCoord2 = mC2.clone();
        prepareMultiCoord = prepareMulti;
    }

    //callback
    public Object callback(String request, Object arg) {
        // Any request, even an unknown one or null, triggers the fusion.
        if (fusedMolecule == null) fuseFragments();
        if (request != null) {
            if ( "fusedMolecule".equals(request) ) {
                return fusedMolecule;
            } else {
                System.err.println("Unknown request in FuseFragments.callback.");
                return null;
            }
        } else {
            return null;
        }
    }


    void setupFuseFragments(Molecule mol1, int[] f1List,
				  int[][] s1List, Molecule mol2,
                            int[] f2List, int[][] s2List) {
        // Unequal fuse lists leave every field null, so fuseFragments returns at once and
        // getFusedMolecule returns null.
        if (f1List.length != f2List.length) return;
        // Works on clones, so atom moves and additions never touch the callers' molecules.
        m1 = mol1.cloneMolecule();
        m2 = mol2.cloneMolecule();

        int fuseLength = 0;
        if (s1List != null) fuseLength = s1List.length;
        if (s2List != null) fuseLength += s2List.length;
        fuseLength += f1List.length;
        fusePairs = new int[2][fuseLength];

        int iShift = 0;
        if (s1List != null) {
            subst1Pairs = new int[s1List.length][];
            for (int i = 0; i < s1List.length; i++) {
                subst1Pairs[i] = new int[s1List[i].length];
                for (int j = 0; j < s1List[i].length; j++) {
                    subst1Pairs[i][j] = s1List[i][j];
                }
                // A two-element entry pairs the atoms directly. A four-element entry uses its
                // fragment atoms (indices 1 and 3) as the fuse pair. Any other length leaves the
                // slot at 0, so it pairs atom 0 with atom 0.
                switch (s1List[i].length) {
                case 2:
                    fusePairs[0][i] = s1List[i][0];
                    fusePairs[1][i] = s1List[i][1];
                    break;
                case 4:
                    fusePairs[0][i] = s1List[i][1];
                    fusePairs[1][i] = s1List[i][3];
                    break;
                default:
                }
            }
            iShift = subst1Pairs.length;
        }
        if (s2List != null) {
            subst2Pairs = new int[s2List.length][];
            for (int i = 0; i < s2List.length; i++) {
                subst2Pairs[i] = new int[s2List[i].length];
                for (int j = 0; j < s2List[i].length; j++) {
                    subst2Pairs[i][j] = s2List[i][j];
                }
                switch (s2List[i].length) {
                case 2:
                    fusePairs[0][iShift + i] = s2List[i][1];
                    fusePairs[1][iShift + i] = s2List[i][0];
                    break;
                case 4:
                    fusePairs[0][iShift + i] = s2List[i][3];
                    fusePairs[1][iShift + i] = s2List[i][1];
                    break;
                default:
                }
            }
            iShift += subst2Pairs.length;
        }
        for (int i = 0; i < f1List.length; i++) {
            fusePairs[0][iShift + i] = f1List[i];
            fusePairs[1][iShift + i] = f2List[i];
        }
    }

    public Molecule getFusedMolecule() {
        if (fusedMolecule == null) fuseFragments();
        return fusedMolecule;
    }

    /**
     * For each pair, the base atom takes over the element and properties of the substituent atom
     * but keeps its own position. For four-element entries the base bond is first rescaled to the
     * substituent's bond length.
     */
    void doSubstitutions(Molecule base, Molecule subst, int[][] substPairs) {
        for (int i = 0; i < substPairs.length; i++) {
            MolAtom bAtAt;
            MolAtom sAtAt;
            if (substPairs[i].length == 4) {
                // 0 base parent  1 base fragment
                // 2 subst parent 3 subst fragment
                int bAtInd = substPairs[i][1];
                int sAtInd = substPairs[i][3];
                bAtAt = base.getAtom(bAtInd);
                sAtAt = subst.getAtom(sAtInd);
                // Scale the length of the parent-fragment bond
                MolAtom bAtAt1 = base.getAtom(substPairs[i][0]);
                MolAtom sAtAt1 = subst.getAtom(substPairs[i][2]);
                double sBLen = Math.sqrt((sAtAt.getX() - sAtAt1.getX()) * (sAtAt.getX() - sAtAt1.getX()) +
                                         (sAtAt.getY() - sAtAt1.getY()) * (sAtAt.getY() - sAtAt1.getY()) +
                                         (sAtAt.getZ() - sAtAt1.getZ()) * (sAtAt.getZ() - sAtAt1.getZ()));
                double bBLen = Math.sqrt((bAtAt.getX() - bAtAt1.getX()) * (bAtAt.getX() - bAtAt1.getX()) +
                                         (bAtAt.getY() - bAtAt1.getY()) * (bAtAt.getY() - bAtAt1.getY()) +
                                         (bAtAt.getZ() - bAtAt1.getZ()) * (bAtAt.getZ() - bAtAt1.getZ()));
                // A zero-length base bond has no direction to scale along, so the atom is left in
                // place.
                if (bBLen > 0.0) {
                    double sc = sBLen / bBLen;
                    // Moves the fragment atom along the parent-to-fragment line. Example: parent
                    // at 0, atom at 1.0 and substituent length 1.5 give sc = 1.5, so the atom
                    // moves to 1.5.
                    bAtAt.setX((1 - sc) * bAtAt1.getX() + sc * bAtAt.getX());
                    bAtAt.setY((1 - sc) * bAtAt1.getY() + sc * bAtAt.getY());
                    bAtAt.setZ((1 - sc) * bAtAt1.getZ() + sc * bAtAt.getZ());
                }
            } else {
                // 0 base 1 subst
                int bAtInd = substPairs[i][0];
                int sAtInd = substPairs[i][1];
                bAtAt = base.getAtom(bAtInd);
                sAtAt = subst.getAtom(sAtInd);
            }
            double x = bAtAt.getX();
            double y = bAtAt.getY();
            double z = bAtAt.getZ();
            // set copies the whole atom, including its coordinates, so the saved position is
            // restored right after.
            bAtAt.set(sAtAt);
            bAtAt.setXYZ(x, y, z);
        }
    }

    /**
     * Scales the bonds based on substPairs and places the
     * substituents atoms in proper distance from the central atoms.
     *
     * @param baseCoords coordinates of the molecule
     * @param substCoords coordinates of the substituent
     * @param substPairs index pairs of the atoms of the base
     *                   molecule and the substituent
     *                   (0 base central atom, 1 base substituent
     *                   atom;
     *                   2 subst. central atom, 3 subst. substituent
     *                   atom
     * @return the new coordinates of the molecule
     */
    public static double[][][] doSubstitutions(double[][][] baseCoords,
                                               double[][] substCoords,
                                               int[][] substPairs) {
        for (int i = 0; i < substPairs.length; i++) {
            if (substPairs[i].length == 4) {
                int bAt0 = substPairs[i][0];
                int bAt1 = substPairs[i][1];
                int sAt0 = substPairs[i][2];
                int sAt1 = substPairs[i][3];
                double sBLen = Math.sqrt(V.dot(V.minus(substCoords[sAt1], substCoords[sAt0])));
                for (int j = 0; j < baseCoords.length; j++) {
                    double[] baseBond = V.minus(baseCoords[j][bAt1], baseCoords[j][bAt0]);
                    double bBLen = Math.sqrt(V.dot(baseBond));
                    if (bBLen > 0.0) {
                        // Scale the bond from bAt0 to bAt1
                        double sc = sBLen / bBLen;
                        // Writes parent + baseBond*sc straight into baseCoords, so the input array
                        // is changed in place and also returned. baseBond is overwritten by the
                        // scaling.
                        V.plus(baseCoords[j][bAt0], V.scale(baseBond, sc, baseBond),
                               baseCoords[j][bAt1]);
                    }
                }
            }
        }
        return baseCoords;
    }

    /**
     * Performs a three dimensional fitting of two molecules.
     * @param reference Array of the three dimensional
     *        coordinates of the reference molecule.
     * @param fit Array of the three dimensional coordinates
     *        of the molecule to be superimposed on to the reference
     *        molecule.
     * @param fitPairs A two-dimensional integer array containing
     *        correspondence pairs of atoms belonging to the
     *        reference molecule and the molecule to be aligned.
     *        The first row of this array should contain the atom
     *        indices belonging to the refrence molecule and the
     *        second one the indices of their corresponding atoms
     *        belonging to the fitted molecule.
     * @param result that will contain the result. If it is null,
     *        a proper array will be allocated.
     * @return Array of the double precision three dimensional
     *         coordinates of the fused molecule. The fused molecule
     *         has the indexing of the reference molecule. The
     *         atoms belonging to the fusing atom list will have
     *         the arithmetic average coordinates of the fused
     *         corresponding atoms.
     */
    static double[][] pairFit(double[][] reference, double[][] fit,
                              int[][] fitPairs, double[][] result) {
        // Example: 10 reference atoms, 8 fit atoms and 3 pairs give 15 atoms. The unpaired fit
        // atoms go after the reference atoms. Duplicate indices in row 1 would leave unfilled rows
        // at the end.
        int len = reference.length + fit.length - fitPairs[0].length;
        if (result == null) result = new double[len][3];
        JQuatFit qFit = new JQuatFit(reference);
        // quatfit is given the fit coordinates to align onto the reference. The returned quality
        // is only logged.
        double fitQuality = qFit.quatfit(fit, fitPairs);
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.println("Pair fit quality:" + fitQuality);
            debug.println("Lengths: " + reference.length + " " + fit.length +
                          " " + fitPairs[0].length);
        }

        for (int i = 0; i < reference.length; i++) {
            result[i][0] = reference[i][0];
            result[i][1] = reference[i][1];
            result[i][2] = reference[i][2];
        }

        for (int i = 0; i < fitPairs[0].length; i++) {
            int iResult = fitPairs[0][i];
            int iBase = iResult;
            int iFit = fitPairs[1][i];
            double sc = 0.5;
            // Averages the paired positions in place. The reference copy made above must come
            // first so the unpaired reference atoms are already present.
            result[iResult] = V.scale(V.plus(reference[iBase], fit[iFit],
                                result[iResult]), sc, result[iResult]);
        }

        BitSet commonFlag = new BitSet(fit.length);
        for (int i = 0; i < fitPairs[1].length; i++) {
            commonFlag.set(fitPairs[1][i]);
        }
        int indx = reference.length;
        for (int i = 0; i < fit.length; i++) {
            if (!commonFlag.get(i)) {
                result[indx][0] = fit[i][0];
                result[indx][1] = fit[i][1];
                result[indx][2] = fit[i][2];
                indx++;
            }
        }
        return result;
    }

    /**
     * Simple fitting routine of molecules.
     *
     * @param baseCoords Three dimensional array containing the
     * coordinates of the frist molecule
     *
     * @param fuseCoords Three dimensional array containing the
     * coordinates of the second molecule
     *
     * @param fusePairs Array with the indices of the corresponding
     * atoms of the baseCoords and the fuseCoords arrays. The first
     * index runs over the two types of molecules, and this leads to
     * two subarrays of equal lengths, which contain the indices of
     * the corresponding atoms.
     *
     * @param multiFit boolean which can be used for controling fit
     * mode. When it is true, a combined fit will be performed,
     * otherwise all possible pairs of coordinate arrays of the
     * conformers will be fitted to each other.
     *
     * @return A three dimensional array of the result coordinates.
     * If multiFit == true, the conformers are fitted onto the first
     * conformer of baseCoords and combined by fillMultiCoord. If
     * multiFit == false, the first diamension of the resulted array
     * will be equal to baseCoords.length * fuseCoords.length and
     * each conformer of the first array is pairwise fitted with each
     * conformer of the second one. The result of a pairwise fitting
     * operation contains the coordinates of the atoms of the first
     * molecule, followed by the coordinates of the atoms of the
     * second molecule which have no corresponding atoms in the
     * first molecule.
     */
    public static double[][][] simpleFit(double[][][] baseCoords,
                                         double[][][] fuseCoords,
                                         int[][] fusePairs,
                                         boolean multiFit) {
        int nAtoms = baseCoords[0].length + fuseCoords[0].length - fusePairs[0].length;
        double[][][] result = null;
        if (multiFit) {
            // The first base conformer is the common frame. Pairing the fuse atoms with themselves
            // aligns the other base conformers on those atoms only.
            JQuatFit qFit = new JQuatFit(baseCoords[0]);
            int[][] fusePairs0 = new int[2][];
            fusePairs0[0] = fusePairs[0];
            fusePairs0[1] = fusePairs[0];
            for (int i = 1; i < baseCoords.length; i++) {
                qFit.quatfit(baseCoords[i], fusePairs0);
            }
            for (int i = 0; i < fuseCoords.length; i++) {
                qFit.quatfit(fuseCoords[i], fusePairs);
            }
            // The unpaired fuse atoms are mapped to indices after the base atoms.
            BitSet commonFlag = new BitSet(fuseCoords[0].length);
            for (int i = 0; i < fusePairs[1].length; i++) commonFlag.set(fusePairs[1][i]);
            int[][] addPairs = new int[fuseCoords[0].length - commonFlag.cardinality()][2];
            int indx = 0;
            for (int i = 0; i < fuseCoords[0].length; i++) {
                if (!commonFlag.get(i)) {
                    addPairs[indx][0] = baseCoords[0].length + indx;
                    addPairs[indx][1] = i;
                    indx++;
                }
            }
            return fillMultiCoord(baseCoords, fuseCoords, addPairs);
        }
        // Row i*fuseCoords.length+j holds base conformer i fused with fuse conformer j.
        result = new double[baseCoords.length * fuseCoords.length][nAtoms][3];
        for (int i = 0; i < baseCoords.length; i++) {
            int ij0 = i * fuseCoords.length;
            for (int j = 0; j < fuseCoords.length; j++) {
                int ij = ij0 + j;
                result[ij] = pairFit(baseCoords[i], fuseCoords[j], fusePairs, result[ij]);
            }
        }
        return result;
    }

    void fuseFragments() {
        if (fusePairs == null) return;
        int nAt1 = m1.getAtomCount();
        int nAt2 = m2.getAtomCount();
        double[][] coords1 = new double[nAt1][3];
        double[][] coords2 = new double[nAt2][3];

        // The conformers are aligned onto the molecule's current geometry using only the fusing
        // atoms, so all conformers share one frame before substitution.
        if (multiCoord1 != null) { // Add the main geometry of the molecule
            for (int i = 0; i < nAt1; i++) {
                coords1[i][0] = m1.getAtom(i).getX();
                coords1[i][1] = m1.getAtom(i).getY();
                coords1[i][2] = m1.getAtom(i).getZ();
            }
            JQuatFit qFit1 = new JQuatFit(coords1);
            // Only the fusing atoms of the molecules should recieve
            // the center of gravity coordinates
            int[][] tmpPairs = new int[2][];
            tmpPairs[0] = fusePairs[0];
            tmpPairs[1] = fusePairs[0];
            for (int i = 0; i < multiCoord1.length; i++) {
                qFit1.quatfit(multiCoord1[i], tmpPairs);
            }
        }

        if (multiCoord2 != null) { // Add the main geometry of the molecule
            for (int i = 0; i < nAt2; i++) {
                coords2[i][0] = m2.getAtom(i).getX();
                coords2[i][1] = m2.getAtom(i).getY();
                coords2[i][2] = m2.getAtom(i).getZ();
            }
            JQuatFit qFit2 = new JQuatFit(coords2);
            // Only the fusing atoms of the molecules should recieve
            // the center of gravity coordinates
            int[][] tmpPairs = new int[2][];
            tmpPairs[0] = fusePairs[1];
            tmpPairs[1] = fusePairs[1];
            for (int i = 0; i < multiCoord2.length; i++) {
                qFit2.quatfit(multiCoord2[i], tmpPairs);
            }
        }

        // The second molecule is substituted before the first, and both read each other's current
        // atoms. Swapping the two calls changes which element and geometry each side ends up with.
        if (subst2Pairs != null) doSubstitutions(m2, m1, subst2Pairs);

        if (subst1Pairs != null) doSubstitutions(m1, m2, subst1Pairs);

        for (int i = 0; i < nAt1; i++) {
            coords1[i][0] = m1.getAtom(i).getX();
            coords1[i][1] = m1.getAtom(i).getY();
            coords1[i][2] = m1.getAtom(i).getZ();
        }
        for (int i = 0; i < nAt2; i++) {
            coords2[i][0] = m2.getAtom(i).getX();
            coords2[i][1] = m2.getAtom(i).getY();
            coords2[i][2] = m2.getAtom(i).getZ();
        }
        // After substitution the fusing atoms of every conformer are reset to the molecule's
        // geometry, so they match what the pair fit below uses.
        if (multiCoord1 != null) {
            for (int i = 0; i < multiCoord1.length; i++) {
                for (int j = 0; j < fusePairs[0].length; j++) {
                    multiCoord1[i][fusePairs[0][j]][0] = coords1[fusePairs[0][j]][0];
                    multiCoord1[i][fusePairs[0][j]][1] = coords1[fusePairs[0][j]][1];
                    multiCoord1[i][fusePairs[0][j]][2] = coords1[fusePairs[0][j]][2];
                }
            }
        }
        if (multiCoord2 != null) {
            for (int i = 0; i < multiCoord2.length; i++) {
                for (int j = 0; j < fusePairs[1].length; j++) {
                    multiCoord2[i][fusePairs[1][j]][0] = coords2[fusePairs[1][j]][0];
                    multiCoord2[i][fusePairs[1][j]][1] = coords2[fusePairs[1][j]][1];
                    multiCoord2[i][fusePairs[1][j]][2] = coords2[fusePairs[1][j]][2];
                }
            }
        }

        // The second molecule is rotated and translated onto the first using all fuse pairs. q[0]
        // is stored as the fit RMS.
        JQuatFit qFit = new JQuatFit(coords1);
        qFit.quatfit(coords2, fusePairs);
        fitRMS = qFit.q[0];
        for (int i = 0; i < nAt2; i++) {
            m2.getAtom(i).setXYZ(coords2[i][0],
                                 coords2[i][1],
                                 coords2[i][2]);
        }
        fusedMolecule = m1;

        // Re-fitting on the moved coords1 or coords2 brings the conformers into the fused frame.
        // multiCoord2 is matched against coords1 through the fuse pairs.
        if (multiCoord1 != null) {
            int[][] tmpPairs = new int[2][];
            tmpPairs[0] = fusePairs[0];
            tmpPairs[1] = fusePairs[0];
            for (int i = 0; i < multiCoord1.length; i++) {
                qFit.quatfit(multiCoord1[i], tmpPairs);
            }
        }

        if (multiCoord2 != null) {
            int[][] tmpPairs = new int[2][];
            tmpPairs[0] = fusePairs[0];
            tmpPairs[1] = fusePairs[1];
            for (int i = 0; i < multiCoord2.length; i++) {
                qFit.quatfit(multiCoord2[i], tmpPairs);
            }
        }

        // Only atoms of the first molecule are written. The second molecule's paired atoms are
        // never appended.
        for (int ii = 0; ii < fusePairs[0].length; ii++) {
            int i1 = fusePairs[0][ii];
            int i2 = fusePairs[1][ii];
            double x = (coords1[i1][0] + coords2[i2][0]) / 2;
            double y = (coords1[i1][1] + coords2[i2][1]) / 2;
            double z = (coords1[i1][2] + coords2[i2][2]) / 2;
            coords1[i1][0] = x;
            coords1[i1][1] = y;
            coords1[i1][2] = z;
            fusedMolecule.getAtom(i1).setXYZ(x, y, z);
        }

        // The averaged positions are copied into every conformer of the first molecule so the
        // shared atoms match the fused molecule.
        if (multiCoord1 != null && multiCoord2 != null) {
            for (int i = 0; i < multiCoord1.length; i++) {
                for (int j = 0; j < fusePairs[0].length; j++) {
                    multiCoord1[i][fusePairs[0][j]][0] = coords1[fusePairs[0][j]][0];
                    multiCoord1[i][fusePairs[0][j]][1] = coords1[fusePairs[0][j]][1];
                    multiCoord1[i][fusePairs[0][j]][2] = coords1[fusePairs[0][j]][2];
                }
            }
        }

        BitSet fusedAtomFlag = new BitSet(nAt2);
        for (int i = 0; i < fusePairs[1].length; i++) fusedAtomFlag.set(fusePairs[1][i]);
        int[][] m2CTab = m2.getCtab();
        int[][] m2BTab = m2.getBtab();
        if (addedPairs == null) {
            // Sized for every unpaired atom of the second molecule. Atoms not reachable through
            // bonds from a fused atom leave zero rows.
            addedPairs = new int[nAt2 - fusePairs[0].length][2];
            int addCounter = 0;
            for (int i = 0; i < fusePairs[1].length; i++) {
                int baseAt = fusePairs[0][i];
                int fusedAt = fusePairs[1][i];
                // Each fused atom acts as a root. Its unfused neighbours are added depth-first and
                // bonded to their copied parent.
                addCounter = addConnectedAtoms(fusedMolecule,
                                               m2,
                                               baseAt, fusedAt,
                                               m2CTab, m2BTab,
                                               fusedAtomFlag,
                                               addedPairs, addCounter);
            }
        }
        for (int i = 0; i < addedPairs.length; i++) {
            System.err.println("Pair " + i + " " + addedPairs[i][0] +
                                " " + addedPairs[i][1]);
        }
        // Without conformers for the second molecule, its single fitted geometry stands in as one
        // conformer.
        if (multiCoord1 != null && multiCoord2 == null) {
            multiCoord2 = new double[][][] {coords2};
        }
        if (prepareMultiCoord && multiCoord1 != null) {
            fusedMultiCoord = fillMultiCoord(multiCoord1, multiCoord2, addedPairs);
        }
    }

    static double[][][] fillMultiCoord(double[][][] mC1, double[][][] mC2,
                                       int[][] aP) {
        return fillMultiCoord(mC1, mC2, aP, null);
    }

    /**
     * Output row i*mC2.length+j takes all atoms of conformer i from mC1, then writes the added
     * atoms from conformer j of mC2 at their fused indices. If fC is given it must already have
     * that shape.
     */
    static double[][][] fillMultiCoord(double[][][] mC1, double[][][] mC2,
                                       int[][] aP, double[][][] fC) {
        if (fC == null) fC = new double[mC1.length * mC2.length][mC1[0].length + aP.length][3];
        for (int i = 0; i < mC1.length; i++) {
            for (int j = 0; j < mC2.length; j++) {
                int ij = i * mC2.length + j;
                for (int k = 0; k < mC1[0].length; k++) {
                    fC[ij][k][0] = mC1[i][k][0];
                    fC[ij][k][1] = mC1[i][k][1];
                    fC[ij][k][2] = mC1[i][k][2];
                }
                for (int k = 0; k < aP.length; k++) {
                    fC[ij][aP[k][0]][0] = mC2[j][aP[k][1]][0];
                    fC[ij][aP[k][0]][1] = mC2[j][aP[k][1]][1];
                    fC[ij][aP[k][0]][2] = mC2[j][aP[k][1]][2];
                }
            }
        }
        return fC;
    }

    int addConnectedAtoms(Molecule baseMolecule,
                          Molecule fuseMolecule,
                          int bAt, int sAt,
                          int[][] fCTab, int[][] fBTab,
                          BitSet fusedFlags,
                          int[][] addedPairs,
                          int addCounter) {
        for (int i = 0; i < fCTab[sAt].length; i++) {
            int addAt = fCTab[sAt][i];
            if (!fusedFlags.get(addAt)) {
                // A new atom is appended, so the current atom count is its index. This assumes
                // baseMolecule is fusedMolecule.
                int indLastAtom = fusedMolecule.getAtomCount();
                // Flags the atom before recursing so that ring closures do not add it twice. Bonds
                // that close a ring back to an already flagged atom are not copied.
                fusedFlags.set(addAt);
                baseMolecule.add(fuseMolecule.getAtom(addAt));
                baseMolecule.getAtom(indLastAtom).set(fuseMolecule.getAtom(addAt));
                addedPairs[addCounter][0] = indLastAtom;
                addedPairs[addCounter][1] = addAt;
                addCounter++;
                int nBonds = baseMolecule.getBondCount();
                int nFound = -1;
                int addBond = fBTab[sAt][addAt];
                // fBTab[sAt][addAt] is the index of the bond between the two source atoms. It is
                // cloned between the copied parent and the new atom.
                baseMolecule.add(fuseMolecule.getBond(addBond).cloneBond(baseMolecule.getAtom(bAt), baseMolecule.getAtom(indLastAtom)));
                addCounter = addConnectedAtoms(baseMolecule, fuseMolecule,
                                               indLastAtom, addAt,
                                               fCTab, fBTab,
                                               fusedFlags,
                                               addedPairs,
                                               addCounter);
            }
        }
        return addCounter;
    }

    public double getFitRMS() {
        if (fusedMolecule == null) fuseFragments();
        return fitRMS;
    }

    /**
     * Without prepared coordinates the result is built on each call. The fusion runs first if it
     * has not yet, so addedPairs is set.
     */
    public double[][][] getMultiCoord() {
        if (fusedMolecule == null) fuseFragments();
        if (fusedMultiCoord != null) return fusedMultiCoord;
        return fillMultiCoord(multiCoord1, multiCoord2, addedPairs, null);
    }

    public double[][][] getMultiCoord(double[][][] multiCoord) {
        if (fusedMolecule == null) fuseFragments();
        return fillMultiCoord(multiCoord1, multiCoord2, addedPairs, multiCoord);
    }
}
