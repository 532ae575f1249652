package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * This class can create a model of a structure<BR> Supported
 * mechanisms:<BR> Adjustable bond length<BR> Geometry specific internal angle
 * <BR> Optimized internal angle for rings<BR> Fixed coordinates<BR> Transform
 * coordinates<BR>
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    /**
     * When this is 1, placement errors are printed to standard error.
     */
    private static int Error = 0;
    /**
     * ctab[i] lists the neighbour atom indexes of atom i, and btab[i][j] is the bond index between
     * atoms i and j.
     */
    int[][] ctab;
    int[][] btab;
    int[] fragID;
    /**
     * intang[b1][b2] is the angle in radians between bonds b1 and b2, used as a rotation angle
     * when ligands are placed.
     */
    double[][] intang;
    int[] atomFlags;
    /**
     * Keeps the arrangement with the smallest getDistanceSqSumms value. bestArr[0][0] holds that
     * value and bestArr[1] the coordinates as x, y, z triples per atom. intang is copied to bestIA
     * at the same time, so both describe the same arrangement.
     */
    static void storeCoordinates(MoleculeGraph m, double[][] intang, double[][] bestArr,
                                 double[][] bestIA, int[][] ctab, int[] atomFlags, int[] fragID, int Debug,
                                 FileOutputStream out) {
        //store best coordinates
        double sum = getDistanceSqSumms(m, atomFlags);
        int ac = m.getAtomCount();
        BitSet idSet = new BitSet(ac);
        for (int i = 0; i < ac; i++) {
            MolAtom a;
            if ((a = m.getAtom(i)).getZ() != 2.0) {
                continue;
            }
            int id = fragID[i];
            // Each fragment is marked once, from a fixed ring atom that still has an unfixed ring
            // atom next to it.
            if (!idSet.get(i) && (atomFlags[i] & 1) != 0 &&
                hasNonfixedRingAtom(i, id, ctab[i], atomFlags, fragID, m)) {
                for (int j = 0; j < ac; j++) {
                    if (fragID[j] == id) {
                        idSet.set(j);
                    }
                }
            }
        }
        if (sum < bestArr[0][0]) {
            if (Debug > 4) {
                saveMoleculeToFile(m, fragID, out, "possible_bestc");
            }
            bestArr[0][0] = sum;
            double[] coords = bestArr[1];
            // The previous buffer is reused only when it holds exactly 3 values per atom.
            if (coords == null || coords.length != 3 * ac) {
                coords = new double[3 * ac];
            }
            for (int k = 0; k < ac; k++) {
                MolAtom a = m.getAtom(k);
                int n = k * 3;
                coords[n] = a.getX();
                coords[n + 1] = a.getY();
                // Z works as a marker. 2.0 marks fixed atoms, and 3.0 is stored for the other
                // atoms of a ring fragment whose fixed ring atom still has an unfixed ring
                // neighbour.
                coords[n + 2] = (a.getZ() == 2.0 ||
                                 !idSet.get(k)) ? a.getZ() : 3.0;
            }

            bestArr[1] = coords;
            copy(intang, bestIA);
        }
    }

    /**
     * bt:<BR> 0 level<BR> 1 start level<BR> 2 end level<BR> 3 step limit<BR> 4
     * changelevel<BR> 5 sum possibility<BR> 6 actual step<BR> returns 0 if
     * no further arrangement is needed<BR> returns 1 on fail bt startLevel
     * changed<BR> 3 on error<BR> 4 failed by limit of
     * possibility<BR> 5 failed by level limit
     */
    static int generateCoordinatesBackTrack(IntVector startIndexes, int p,
                                            MoleculeGraph m, int[] atomFlags, int[][] ctab, int[][] btab,
                                            double[][] intang, int[] fragID, boolean partialClean,
                                            int Debug, FileOutputStream out, int[] bt, BitSet usedAtoms,
                                            double coll_dist_sq) {
        // With no start atoms there is nothing to arrange, which counts as success.
        if (startIndexes.size() == 0) {
            return 0;
        }
        int level = bt[0];
        int levelAheadLimit = bt[2];
        int stepLimit = bt[3];
        int sumPoss = bt[5];
        int fixedAtom = startIndexes.get(p);
        int[] an = ctab[fixedAtom];
        // A branch can only start from an atom with an already fixed neighbour to measure angles
        // from. Without one the search stops with code 3.
        int fromIdx = getOneFixedAtom(fixedAtom, an, m);
        if (fromIdx < 0) {
            if (Error == 1) {
                System.err.println(" No from Idx found at level " + level +
                                   " fixed " + (fixedAtom + 1));
            }
            return 3;
        }
        int poss;
        int possibilities = (poss = getNumberOfPossibilities(fixedAtom,
            atomFlags, fragID, an, m, partialClean)) + 1;
        // Each atom is counted once, because usedAtoms keeps revisits on later levels from
        // multiplying the product again.
        sumPoss = addToSumm(poss, fixedAtom, usedAtoms, sumPoss);
        if (usedAtoms != null) {
            usedAtoms.set(fixedAtom);
        }
        if (Debug > 1) {
            System.err.println("   At level " + level + " the number of possible state: " +
                               sumPoss + "  actual Step " + bt[6]);
        }
        // While the product of alternatives is still under the step limit, the level above this
        // one becomes the change level in bt[4]. It only ever moves upward.
        if (sumPoss < bt[3] && (level - 1) > bt[4]) {
            bt[4] = level > 0 ? level - 1 : 0;
        }
        bt[5] = sumPoss;
        int end_p = startIndexes.size();

        if (Debug > 2) {
            System.err.println(" startindexes at level " + level + " : " +
                               toString(startIndexes));
            System.err.println("   Start branch for " + (fixedAtom + 1) +
                               " fixed " + (fromIdx + 1));
        }
        BitSet fixedLigands = new BitSet(ctab.length);
        BitSet fixedBonds = new BitSet(m.getBondCount());
        setCoordinatesForLigands(fixedAtom, fromIdx, fixedLigands,
                                 fixedBonds,
                                 fragID, ctab, btab, intang, atomFlags, m, Debug);
        if (Debug > 4) {
            System.err.println("    Saving the molecule to save.sdf ");
            saveMoleculeToFile(m, fragID, out, (fixedAtom + 1) + " level " +
                               level + " poss " + (possibilities));
        }
        int success = 0;
        boolean coincidence = false;

        // Backtracking loop. Each pass either tries the next internal-angle alternative at
        // fixedAtom or goes one step deeper. possibilities counts down from poss + 1, so an atom
        // with 2 alternatives gets 3 arrangements in all.
        while (true) {
            if (Debug > 2) {
                System.err.println("    Coordinate set, around atom  " +
                                   (fixedAtom + 1) + " level " + level + " poss " +
                                   (possibilities));
            }
            while (true) {
                // A nonzero success from a deeper call is handled exactly like a detected overlap:
                // both force the next alternative at this atom.
                if ((coincidence = (success != 0 ||
                                    checkCoincidence(fixedLigands, fixedBonds,
                                                     fragID, m, coll_dist_sq))) && possibilities > 1) {
                    if (Debug > 3) {
                        System.err.println(
                            "       Coincidence  fixedIdx " + (fixedAtom + 1) +
                            " possibilities " + (possibilities));
                    }
                    changeInternalAngleAtFixed(fixedAtom, atomFlags, fragID, intang,
                                               ctab, btab, fixedLigands, m);
                    possibilities--;
                    setCoordinatesForLigands(fixedAtom, fromIdx, null, null,
                                             fragID, ctab, btab, intang, atomFlags, m, Debug);

                    if (Debug > 4) {
                        System.err.println("    Saving the molecule to save.sdf ");
                        saveMoleculeToFile(m, fragID, out, (fixedAtom + 1) + " level " +
                                           level + " poss " + (possibilities));
                    }
                    success = 0;
                } else {

                    if ((coincidence || success != 0) && possibilities <= 1) {
                        if (Debug > 3) {
                            System.err.println(
                                "  not successfull arrangement starting from atom " +
                                (fixedAtom + 1) + "  fromidx " + (fromIdx + 1));
                        }
                        // All alternatives are used up. The ligands placed here are reset, and
                        // bt[1] records the deepest level that failed before failure is reported.
                        setFragmentTo(1.0, fixedLigands, m);
                        bt[1] = bt[1] < level ? level : bt[1];
                        return 1;
                    }

                    // The next start atom on this level is tried first. When the level is used up,
                    // the newly reachable unfixed ligands become the next level, within the level
                    // limit bt[2].
                    if (p + 1 < startIndexes.size()) {
                        success = generateCoordinatesBackTrack(startIndexes, p + 1,
                            m, atomFlags, ctab, btab, intang, fragID,
                            partialClean, Debug, out, bt, usedAtoms, coll_dist_sq);

                    } else if (bt[0] + 1 < levelAheadLimit) {
                        if (Debug > 4) {
                            System.err.println("  new Startindexes ");
                            saveMoleculeToFile(m, fragID, out, "new startidxes " + (bt[0] + 1));
                        }
                        IntVector newStartIndexes = new IntVector();
                        locateNonfixedLigand(newStartIndexes,stepLimit, m, ctab,
                            atomFlags, fragID, partialClean);

                        if (newStartIndexes.size() > 0) {
                            // bt[0] is shared by the whole recursion, so the level is raised only
                            // for the nested call and restored after it.
                            bt[0]++;
                            success = generateCoordinatesBackTrack(newStartIndexes,
                                0, m, atomFlags, ctab, btab, intang, fragID,
                                partialClean, Debug, out, bt, usedAtoms, coll_dist_sq);
                            bt[0]--;
                        }
                    } else {
                        /* level limit or no upper level left*/
                        return 5;
                    }

                    // The whole search is abandoned when a deeper level ran out of budget, or
                    // failed after the running product of alternatives passed the step limit in
                    // bt[3]. The ligands placed here are reset first.
                    if ((success == 4 || (success == 1 && bt[5] > bt[3]))) {
                        setFragmentTo(1.0, fixedLigands, m);
                        return 4;
                    }
                    if(success==5){
                       return 5;
                    }
                    if(success==3){
                       return 3;
                    }
                    if (success == 0) {
                        return 0;
                    }
                    // The deeper branch returned 1. The inner loop is left with success still
                    // nonzero, so the next pass treats it like a coincidence and tries another
                    // angle at this atom.
                    break;
                }
            }
        }
    }

    /**
     * startIndexes holds pairs of a fixed atom followed by one of its unfixed ligands, so p and
     * end_p must bound whole pairs. For each pair, the ligand's fragment is reset to its internal
     * angles, and the fixed atom loses its Z marker unless flagged 0x200.
     */
    static void setBranchesToIntAngSet(int p, int end_p,
                                       IntVector startIndexes, int[] fragID, int[] atomFlags,
                                       MoleculeGraph m, int Debug, FileOutputStream out) {
        for (int i = p; i < end_p; i += 2) {
            int fixed = startIndexes.get(i);

            int nonfixed = startIndexes.get(i + 1);
            int id = fragID[nonfixed];
            recursiveIntangSet(id, m, fragID, atomFlags);
            if ((atomFlags[fixed] & 0x200) == 0) {
                m.getAtom(fixed).setZ(2.0);
            }
            if (Debug > 4 && out != null) {
                System.err.println(" removed fix around atom " + (fixed + 1) +
                                   " id " + id);
                System.err.println("    Saving the molecule to save.sdf ");
                saveMoleculeToFile(m, fragID, out, null);
            }
        }
    }


    private static int getNumberOfPossibilities(int idx, int[] atomFlags,
                                                int[] fragID, int[] an,
                                                MoleculeGraph m,
                                                boolean partialClean) {


        int poss, f = atomFlags[idx];
        MolAtom a = m.getAtom(idx);
        // The alternatives are the hypothetical edges left after the fixed ligands and the edge
        // placed from. Atoms flagged 0x40 get none. Example: 4 hypothetical edges with 1 fixed
        // ligand give 2.
        poss = ((f & 0x40) != 0) ? 0 :
               (getHypotheticalEdges(a) -
                fixedLigandCount(a) - 1);
        if (poss > 0 &&
            (f & 8) != 0 &&
            fixedLigandID(idx, fragID, an, m)) {
            poss = 0;
        }
        // Never negative, so the backtrack always has at least one arrangement per atom.
        return poss < 0 ? 0 : poss;
    }

    /**
     * Multiplies the running count of arrangements by p + 1 the first time atom idx is seen, and
     * saturates at Integer.MAX_VALUE instead of overflowing. For example, sumPoss 6 with p 2 gives
     * 18, and a second call for the same idx leaves 18. A negative idx is always counted.
     */
    static int addToSumm(int p, int idx, BitSet usedAtoms,
                         int sumPoss) {
        if (idx < 0 || !usedAtoms.get(idx)) {
            // From this bound on, sumPoss * (p + 1) would leave the int range.
            if (sumPoss < (int) (Integer.MAX_VALUE / (p + 1))) {
                sumPoss = sumPoss * (p < 0 ? 1 : p + 1);
            } else {
                sumPoss = Integer.MAX_VALUE;
            }
        }
        return sumPoss;
    }

    /**
     * Scans the pairs from s for the first one whose fixed atom differs from fixed and returns its
     * index, or the size when all remaining pairs share it.
     */
    static int getLastLigand(int s, int fixed, IntVector startIndexes) {
        int l = startIndexes.size();
        for (int i = s; i < l; i++, i++) {
            if (fixed != startIndexes.get(i)) {
                return i;
            }
        }
        return l;
    }

    /**
     * locates a ring CC and/or first atoms positioned
     */
    static void fixStartSystem(MoleculeGraph m, int[] atomFlags, int[] fragID,
                               double[][] intang, int[][] ctab, int[][] btab, int Debug) {
        int organoMetRingID = 0;
        int largestOrganoMetRingAtC = 0;
        int largestRingId = 0;
        int largestRingAtCount = 0;
        int largestId = 0;
        int largestAtCount = 0;

        // Atoms are counted per fragment id. Id 0 is not counted, and its c of -1 keeps it from
        // being chosen.
        int[] IDCount = new int[fragID[fragID.length - 1]];
        for (int i = atomFlags.length - 1; i >= 0; i--) {
            int id = fragID[i];
            int c = id > 0 ? ++IDCount[id] : -1;
            if ((atomFlags[i] & 0x4000) != 0) {
                if (largestOrganoMetRingAtC < c) {
                    largestOrganoMetRingAtC = c;
                    organoMetRingID = id;
                }
            } else if ((atomFlags[i] & 1) != 0) {
                if (largestRingAtCount < c) {
                    largestRingAtCount = c;
                    largestRingId = id;
                }
            } else {
                if (largestAtCount < c) {
                    largestAtCount = c;
                    largestId = id;
                }
            }
        }
        // Priority goes to the largest 0x4000 fragment, then the largest ring fragment, then the
        // largest other fragment. Each needs more than one atom; with fewer than 2 atoms, id
        // becomes -1.
        int id = largestOrganoMetRingAtC > 1 ? organoMetRingID :
                 largestRingAtCount > 1 ? largestRingId : largestId;
        int count = largestOrganoMetRingAtC > 1 ? largestOrganoMetRingAtC :
                    largestRingAtCount > 1 ? largestRingAtCount : largestAtCount;
        id = count < 2 ? -1 : id;

        if (Debug > 3) {
            System.err.println("fixStartSystem id " + id + " atomcount " +
                               count);
        }
        //if id==-1 -> no ring form... only chains
        if (largestOrganoMetRingAtC > 1 || largestRingAtCount > 1) {
            // A ring system keeps its current X and Y and is only marked fixed by setting Z to 2.
            for (int i = ctab.length - 1; i >= 0; i--) {
                if (fragID[i] == id) {
                    MolAtom a = m.getAtom(i);
                    a.setZ(2.0);

                    if (Debug > 7) {
                        System.err.println(" start fixed  " + (i + 1) + " x " +
                                           a.getX() + " " + a.getY());
                    }
                }
            }
        } else {
            // Without a ring, two atoms are placed: the last atom of the chosen fragment (any atom
            // when id is -1) at the origin, and its last qualifying neighbour at the desired bond
            // length along the X axis.
            int c1 = 0, c2 = 0, i = ctab.length - 1;
            boolean fixed = false;
            for (; i >= 0 && !fixed; i--) {
                if (id != -1 && fragID[i] != id) {
                    continue;
                }
                c1 = i;
                MolAtom a = m.getAtom(i);
                a.setXYZ(0, 0, 2);

                if (Debug > 7) {
                    System.err.println(" start fixed  " + (i + 1));
                }
                int[] an = ctab[i];

                for (int j = an.length - 1; j >= 0; j--) {
                    int idx = an[j];
                    if ( (id == -1 || fragID[idx] == id)) {
                        c2 = idx;
                        a = m.getAtom(idx);
                        MolBond b = (MolBond) m.getEdge(btab[i][idx]);
                        double l = m.getDesiredLength(b);
                        a.setXYZ(l, 0, 2);
                        fixed = true;
                        if (Debug > 7) {
                            System.err.println(" start fixed  " + (idx + 1));
                        }
                        break;
                    }
                }
                // Only the first qualifying atom is used, even if it has no qualifying neighbour.
                break;
            }
            // Coordinates are then grown outward from the fixed pair in both directions.
            if (id >= 0) {
                setCoordsFromIntangRecursively(c1, c2, id, ctab, btab, intang,
                                               fragID, atomFlags, m, null, true, Debug);
                setCoordsFromIntangRecursively(c2, c1, id, ctab, btab, intang,
                                               fragID, atomFlags, m, null, true, Debug);
            }
        }
    }

    /**
     * Locates the coordinates of the fixed atoms, in a full cleaned molecule
     */
    static void fixFixedSystems(MoleculeGraph m, int[] atomFlags, int[] fragID,
                                int[][] ctab) {
        for (int i = ctab.length - 1; i >= 0; i--) {
            if ((atomFlags[i] & 0x200) != 0) {
                if ((atomFlags[i] & 1) != 0) {
                    fixFragment(fragID[i], fragID, atomFlags, m);
                }
                m.getAtom(i).setZ(2.0);
            }
        }
        // At least two fixed atoms are needed as a reference. With none, atom 0 goes to the
        // origin. Its first ctab neighbour is then placed along X at the desired length of its
        // first bond, so that atom must have a bond.
        if (getFixedAtomCount(m) < 2) {
            int fixedIdx = getFixedIdx(m);
            if (fixedIdx < 0) {
                MolAtom a = m.getAtom(0);
                a.setXYZ(0, 0, 2);
                fixedIdx = 0;
            }
            MolAtom ac = m.getAtom(fixedIdx);
            MolBond b = ac.getBond(0);
            int[] an = ctab[fixedIdx];
            int idx = an[0];
            MolAtom a = m.getAtom(idx);
            double l = m.getDesiredLength(b);
            a.setXYZ(ac.getX() + l, ac.getY(), 2);
        }
    }

    static boolean postProcess(MoleculeGraph m, int[] atomFlags, int[] fragID,
                               int[][] d, int[][] pred, int[][] ctab, int[][] btab, double[][] intang,
                               int fixedC, PartialOptimization opt, int Debug, FileOutputStream out) {
        if (Debug > 3) {
            System.err.println("POSTPROCESSSING ");
        }
        int ac = m.getAtomCount();

        MolAtom a;

        int n = 0;
        double[] fixedc = null;
        // fixedC must equal the number of atoms with Z 2.0, since their X and Y are saved in pairs
        // into an array of that size.
        if (fixedC > 0) {
            fixedc = new double[fixedC * 2];
            for (int i = 0; i < ac; i++) {
                if ((a = m.getAtom(i)).getZ() == 2.0) {
                    fixedc[n++] = a.getX();
                    fixedc[n++] = a.getY();
                }
            }
        }

        int step_limit = 20;
        n = 0;
        int[] path = null;
        // At most 19 collisions are corrected, one internal angle at a time. If a collision still
        // remains after that, n reaches step_limit.
        while ((path = hasCoincidence(m, atomFlags, d, pred, fragID, 0.2635111111111111)) != null &&
               ++n < step_limit) {
            if (Debug > 2) {
                System.err.println("     Collision at :" + (path[0] + 1) + " " +
                                   (path[path.length - 1] + 1));
            }
            if (Debug > 4) {
                System.err.print("     Shortest path atom indexes :");
                for (int i = path.length - 1; i >= 0; i--) {
                    int idx = path[i];
                    System.err.print(" " + (idx + 1));
                }
                System.err.println();
                saveMoleculeToFile(m, fragID, out, "postProcess");
            }

            postprocessToAvoidCollision(m, atomFlags, d, pred, ctab, btab,
                                        intang,
                                        path, fragID, Debug);
        }

        if (n >= step_limit) {
            if (Debug > 2) {
                System.err.println("     Optimize in postprocess");
            }

            // Angle corrections may have moved fixed atoms, so their saved X and Y are restored
            // before the whole molecule is optimized.
            n = 0;
            /*
             * restore the saved coordinates of the fixed atoms before optimization
             */

            for (int i = 0; i < ac && fixedC > 0; i++) {
                if ((a = m.getAtom(i)).getZ() == 2.0) {
                    a.setX(fixedc[n++]);
                    a.setY(fixedc[n++]);
                }
            }

            optimizeMolecule(m, atomFlags, opt, 9, 1, Debug);


            // A failed optimization makes the whole postprocess return false.
            if (!coordinatesNot0D(m, true)) {
                if (Debug > 2) {
                    System.err.println(
                        "     Optimization was not successfull");
                }
                return false;
            }
        }

        for (int i = 0; i < ac; i++) {

            if (((a = m.getAtom(i)).getZ() == 2.0)) {
                int f = atomFlags[i];
                int fid = fragID[i];
                // Rings attached to fixed atoms are turned back to match their internal angles
                // after the collision handling.
                if ((f & 1) != 0 &&
                    hasNonfixedRingAtom(i, fid, ctab[i], atomFlags, fragID, m)) {
                    tranformRingAccordingToIntang(i, fid, ctab, btab, intang,
                                                  fragID, m);
                }
            }
        }

        return true;
    }

    static boolean postprocessToAvoidCollision(MoleculeGraph m,
                                               int[] atomFlags, int[][] d, int[][] pred, int[][] ctab,
                                               int[][] btab, double[][] intang, int[] shortestPath,
                                               int[] fragID, int Debug) {
        int idx_inPath = 0;
        int l = shortestPath.length;
        // A path of fewer than 3 atoms has no angle to change.
        if (l < 3) {
            return false;
        }

        int first = -1, middle = -1, last = -1;

        // An end atom with flag 4 and without 0x200 is preferred, and the angle at its path
        // neighbour is changed. idx_inPath stays 0 here, which still lets the change go ahead.
        if (((atomFlags[shortestPath[0]] & 0x200) == 0) &&
            (atomFlags[shortestPath[0]] & 4) != 0
            ) {
            first = shortestPath[2];
            middle = shortestPath[1];
            last = shortestPath[0];
        } else if (
                ((atomFlags[shortestPath[l - 1]] & 0x200) == 0)
                && (atomFlags[shortestPath[l - 1]] & 4) != 0
        ) {
            first = shortestPath[l - 3];
            middle = shortestPath[l - 2];
            last = shortestPath[l - 1];
        } else {
            idx_inPath = locateUsableMiddle(shortestPath, atomFlags);
            if (idx_inPath != -1) {
                middle = shortestPath[idx_inPath];
                // The angle is changed toward a side of the path that holds no 0x200 atom. If both
                // sides hold one, nothing is changed.
                if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, 1, atomFlags)) {
                    first = shortestPath[idx_inPath - 1];
                    last = shortestPath[idx_inPath + 1];
                } else if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, -1, atomFlags)) {
                    last = shortestPath[idx_inPath - 1];
                    first = shortestPath[idx_inPath + 1];
                } else {
                    idx_inPath = -1;
                }
            }
        }
        if (idx_inPath != -1) {
            if (Debug > 4) {
                System.err.println("\tInternal angle change: " + (first + 1) +
                                   "-" + (middle + 1) + "-" + (last + 1));
            }

            // Each correction changes the angle by a tenth of pi, 18 degrees.
            intangChange(first, middle, last,
                         m.getAtom(middle), Math.PI * 0.1, ctab, btab, intang, m);
            return true;
        }
        return false;
    }

    /**
     * selects an atom of the path for an internal angle change,
     * searching from the middle of the path outwards
     */
    static int locateUsableMiddle(int[] path, int[] atomFlags) {
        // Positions are checked in the order mid, mid-1, mid+1, mid-2, mid+2 and so on, never the
        // two path ends. For a path of 7 atoms that is 3, 2, 4, 1, 5.
        int mid = path.length / 2;
        int idx, f, n = 0;
        boolean p = true, chain;
        for (int i = mid; i > 0 && i < path.length - 1;) {
            idx = path[i];
            f = atomFlags[idx];
            // True when the atom and both path neighbours share flag 2. An atom outside such a run
            // is usable straight away.
            chain = ((atomFlags[path[i + 1]] & f &
                      atomFlags[path[i - 1]] & 2) !=
                     0);
            if ((f & 0x20) != 0 ||
                (f & 0x10) != 0 ||
                (f & 6) == 6 ||
                (f & 0x80) != 0 ||
                ((f & 8) != 0 &&
                 (f & 0x400) == 0) || !chain) {
                return i;
            }
            if (p) {
                i = mid - ++n;
            } else {
                i = mid + n;
            }
            p = !p;
        }
        return -1;
    }

    static boolean hasPreviouslyFixedAtom(int[] p, int s, int d,
                                          int[] atomFlags) {
        int l = p.length;
        // Walks from s in direction d (1 or -1) to the end of the path.
        for (int i = s + d; i >= 0 && i < l; i += d) {
            int idx = p[i];
            if ( (atomFlags[idx] & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * transform ring (or fused ring system) so it points to the fixed atom's
     * direction
     */
    static void tranformRingAccordingToIntang(int idx,
                                              int id, int[][] ctab, int[][] btab, double[][] intang,
                                              int[] fragID, MoleculeGraph m) {
        int[] an = ctab[idx];
        int fromIdx = -1, trf1 = -1, trf2 = -1;
        // Collects one fixed ligand (Z 2.0) to measure from and two unfixed ligands of ring
        // fragment id. The scan stops once the fixed ligand and the second ring ligand are found.
        for (int i = an.length - 1; i >= 0 && (fromIdx < 0 || trf2 < 0); i--) {
            int lig = an[i];
            if (m.getAtom(lig).getZ() == 2.0) {
                fromIdx = lig;
            } else {
                if (fragID[lig] == id) {
                    if (trf1 == -1) {
                        trf1 = lig;
                    } else {
                        trf2 = lig;
                    }
                }
            }
        }
        if (fromIdx == -1 || trf1 == -1 || trf2 == -1) {
            if (Error == 1) {
                System.err.println("Error in ringtransformation");
            }
            return;
        }
        // Without all three, the ring is left as it is.
        int b1 = btab[idx][fromIdx];
        int b2 = btab[idx][trf1];
        int b3 = btab[idx][trf2];
        double fi = intang[b1][b2];
        CTransform3D T = new CTransform3D();
        MolAtom ao = m.getAtom(fromIdx);
        MolAtom ac = m.getAtom(idx);
        MolAtom a_trf1 = m.getAtom(trf1);
        double l = m.getDesiredLength(m.getBond(b2));

        double dx = ao.getX() - ac.getX();
        double dy = ao.getY() - ac.getY();
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        // The vector from idx to the fixed ligand is rotated by fi. Normalized and scaled to the
        // bond length, it gives the spot for trf1.
        double dxn = c * dx - s * dy;
        double dyn = c * dy + s * dx;
        double dn = Math.sqrt(dxn * dxn + dyn * dyn);
        // The whole fragment is shifted so trf1 lands on that spot.
        T.setTranslation(ac.getX() + (dxn / dn) * l - a_trf1.getX(),
                         ac.getY() + (dyn / dn) * l - a_trf1.getY(), 0);

        transformNonfixedFrag(T, id, fragID, m);

        l = m.getDesiredLength(m.getBond(b3));
        fi = intang[b1][b3];
        c = Math.cos(fi);
        s = Math.sin(fi);
        dxn = c * dx - s * dy;
        dyn = c * dy + s * dx;
        dn = Math.sqrt(dxn * dxn + dyn * dyn);

        DPoint3 loc_2 = new DPoint3(ac.getX() + (dxn / dn) * l,
                                    ac.getY() + (dyn / dn) * l, 0);

        // The fragment is then rotated about the moved trf1, so that the direction from trf1 to
        // trf2 matches the direction to the computed target.
        T.setIdentity();
        DPoint3 o = a_trf1.getLocation();
        DPoint3 p_trf2 = m.getAtom(trf2).getLocation();

        double phi = o.angle2D(loc_2.x, loc_2.y);
        double phi_orig = o.angle2D(p_trf2.x, p_trf2.y);

        T.setRotation(0, 0, 1, phi - phi_orig);
        T.setRotationCenter(o);

        transformNonfixedFrag(T, id, fragID, m);
    }
}
