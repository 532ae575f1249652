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
import java.io.IOException;
import java.util.BitSet;

/**
 * This module generates 2D coordinates for a molecular graph.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    int[][] ctab;
    int[][] btab;
    int[] fragID;
    double[][] intang;
    int[] atomFlags;

    /**
     * Checks whether the sign of the internal angles are consistent with the cis or trans
     * stereo-flag.
     */
    static boolean intAngCorrespondToStereo(int b_idx, int[][] ctab, int[][] btab, double[][] intang, MoleculeGraph m) {
        MolBond b = m.getBond(b_idx);
        int atomIdx1 = m.indexOf(b.getCTAtom1());
        int node1Idx = m.indexOf(b.getNode1());
        int node2Idx = m.indexOf(b.getNode2());
        int atomIdx4 = m.indexOf(b.getCTAtom4());
        int bond1 = btab[atomIdx1][node1Idx];
        int bond2 = btab[node1Idx][node2Idx];
        int bond3 = btab[node2Idx][atomIdx4];
        // Only the two bits of 0xc0 are read. 128 alone means cis; 0, 64 and 192 are all treated
        // as not cis.
        int stereo = b.getFlags() & 0xc0;
        boolean flagCis = (stereo == 128);

        double angle1 = intang[bond1][bond2];
        angle1 = convertToPos(angle1);
        double angle2 = intang[bond2][bond3];
        angle2 = convertToPos(angle2);
        boolean angle1Pos = angle1 < Math.PI;
        boolean angle2Pos = angle2 < Math.PI;
        // After convertToPos, an angle below PI counts as one turning direction. Opposite turns at
        // the two ends are taken as trans.
        boolean intAngTrans = angle1Pos ^ angle2Pos;
        // Returns true when flag and geometry agree: cis with both turns the same way, or not cis
        // with opposite turns.
        return flagCis ^ intAngTrans;
    }


    /**
     * Calculates a coordinate by rotating the atomIdx atom around the centerIdx
     * atom by the internal angle between the atomIdx-centerIdx and the
     * centerIdx-nextIdx bonds.
     */
    static DPoint3 calculateCoordFromIntang(int nextIdx, int centerIdx, int atomIdx,
                                            double[][] intang,
                                            int[][] btab, MoleculeGraph m) {
        int bondA = btab[atomIdx][centerIdx];
        int bondB = btab[centerIdx][nextIdx];
        double phi = intang[bondA][bondB];
        DPoint3 atomPos = m.getAtom(atomIdx).getLocation();
        DPoint3 centerPos = m.getAtom(centerIdx).getLocation();
        DPoint3 rotated = (DPoint3) atomPos.clone();
        CTransform3D T = new CTransform3D();
        T.setRotationCenter(centerPos);
        // Rotation is about the z axis through the center, so only x and y change and the z marker
        // is carried into the result. A clone is rotated so that the atom itself does not move.
        T.setRotation(0, 0, 1, phi);
        T.transform(rotated);
        return rotated;
    }


    /**
     * Returns true if at most one of the given neighbors has the stereo ligand flag.
     */
    static boolean hasOneStereoLigand(int[] atomFlags, int[] ct) {
        // Counts neighbors whose low six flag bits equal 8 and stops at two. An empty list gives
        // true.
        int n = 0;
        for (int i = ct.length - 1; i >= 0 && n < 2; i--) {
            int idx = ct[i];
            int f = atomFlags[idx];
            if ((f & 0x3f) == 8) {
                n++;
            }
        }
        return n < 2;
    }


    /**
     * Sets the internal angles around the cIdx center, measured from the bond
     * to prevIdx, and continues along the fragment fID.
     */
    static void setIntAng(int cIdx, int prevIdx, int start_ref, MoleculeGraph m,
                          double[][] intang, int[][] ctab, int[][] btab,
                          int[] fragID, int[] atomFlags, int fID,
                          boolean flip, int Debug) {
        int[] an = ctab[cIdx];
        int bondCount = an.length;
        MolAtom c = m.getAtom(cIdx);
        int hedges = getHypotheticalEdges(c);
        int refNextInFrag = -1;
        int i, nextIdx = -1;
        int oppIdx = start_ref;
        int startRef = -1;

        // start_ref is an atom index, while startRef is a position in an. A start_ref that is not
        // a neighbor of cIdx is reported and replaced by the computed choice below.
        if (start_ref >= 0) {
            for (i = 0; i < bondCount; i++) {
                nextIdx = an[i];
                if (nextIdx == oppIdx) {
                    startRef = i;
                    break;
                }
            }
            if (startRef < 0) { // an internal error
                System.err.println("Next index is badly specified in " +
                                   "internal angle calculation, recalculating ...");
                start_ref = -1;
            }
        }

        if (start_ref < 0) { // it has to be calculated
            int refOther = -1;
            // In each category the last matching neighbor wins. refNextInFrag is set only on this
            // path, so a caller that passes a valid start_ref never triggers the skip above or the
            // walk along the fragment at the end.
            for (i = 0; i < bondCount; i++) {
                nextIdx = an[i];
                int frag = fragID != null ? fragID[nextIdx] : -1;
                boolean notfixed = nextIdx != prevIdx &&
                                   m.getAtom(nextIdx).getZ() == 0;
                if (frag == fID && nextIdx != prevIdx) {
                    refNextInFrag = i; // frag atom
                } else if ((atomFlags[nextIdx] & 4) == 0 &&
                           notfixed) {
                    refOther = i; // non-fixed atom outside the fragment
                }
            }
            // The preference order is: a neighbor in fragment fID, else a neighbor without flag 4
            // and with z == 0, else the first neighbor that is not prevIdx. The modulo keeps the
            // index valid when the only neighbor is prevIdx (startRef 1, length 1).
            startRef = refNextInFrag >= 0 ?
                           refNextInFrag : -1;
            startRef = startRef < 0 ?
                           refOther : refNextInFrag;
            startRef = startRef < 0 ?
                           an[0] == prevIdx ? 1 : 0 : startRef;
            oppIdx = an[startRef % bondCount];
        }

        // A center already marked (z > 0) is not recomputed. The walk passes through it to the
        // in-fragment neighbor, which oppIdx holds in this case. For 3-edge centers the flip
        // alternates at each step, so consecutive turns go opposite ways.
        if (c.getZ() > 0 && refNextInFrag >= 0) {
            boolean newFlip = hedges == 3 ? !flip : flip;
            // the center is already set: continue from the opposite atom
            setIntAng(oppIdx, cIdx,
                      -1, m, intang, ctab, btab, fragID, atomFlags, fID, newFlip, Debug);
            return;
        }

        int bPrevIdx, bNextIdx;
        if (prevIdx < 0) { // no previous atom: the first neighbor is used instead
            prevIdx = an[0];
            bPrevIdx = btab[cIdx][prevIdx];
        } else {
            bPrevIdx = btab[cIdx][prevIdx]; // bond of prevIdx-cIdx
        }
        MolBond prevBond = m.getBond(bPrevIdx);
        // There is one step of the circle per hypothetical edge: 3 edges give 2*PI/3 (120 degrees)
        // and 4 give PI/2 (90 degrees). The sign chosen for fi below sets the turning direction of
        // every ligand at this center.
        double fi = (2 * Math.PI) / hedges;
        int stereo = prevBond.getFlags() & 0xc0;

        // There is no cis/trans constraint to honour here: the bond has neither or both of the
        // 0xc0 bits set, or prevIdx has no other neighbor to define a side.
        if (stereo == 0 || stereo == 192 ||
            ctab[prevIdx].length <= 1) {
            // Outside 4-edge centers, when the center, previous and opposite atoms all carry flag
            // 0x40000, the direction follows an earlier angle and the flip argument is ignored. A
            // result of 0 means none was found, and fi stays positive.
            if (hedges != 4 && (atomFlags[cIdx] & 0x40000) != 0 &&
                (atomFlags[prevIdx] & 0x40000) != 0 &&
                (atomFlags[oppIdx] & 0x40000) != 0) {
                double _prev_prev = getPreviousRelevantIntang(prevIdx, cIdx,
                                        ctab, btab, atomFlags, intang, m);
                if (_prev_prev != 0) {
                    fi = convertToPos(_prev_prev) < Math.PI ? -fi : fi;
                }
            } else {
                fi = flip ? -fi : fi;
            }
        } else {
            // prevIdx has at least two neighbors on this branch, so otherIdx is its first neighbor
            // that is not cIdx. The flag is passed through transformCT for the otherIdx and oppIdx
            // pair before the sign is chosen.
            int otherIdx = ctab[prevIdx][0] == cIdx ?
                              ctab[prevIdx][1] : ctab[prevIdx][0];
            stereo = prevBond.transformCT(m.getNode(otherIdx),
                                          m.getNode(oppIdx),
                                          stereo);
            double prevIntang = intang[btab[prevIdx][otherIdx]][bPrevIdx];
            // fi is kept when exactly one of these holds: the angle at prevIdx exceeds PI, or the
            // bond is cis. So cis below PI keeps fi and cis above PI negates it, while a bond that
            // is not cis does the reverse.
            fi = (convertToPos(prevIntang) > Math.PI ^
                  (stereo == 128)) ? fi : -fi;
        }

        if (Debug > 6) {
            System.err.println("   SetIntAng    prev " + (prevIdx + 1) + " center " +
                               (cIdx + 1) + "  fragId " + fID +
                               " h_edges " + hedges +
                               "\n                CIS " + (stereo == 128) +
                               " flip " + flip +
                               " refNextInFrag " + (refNextInFrag >= 0 ? an[refNextInFrag] + 1 : -1) +
                               " oppIdx " + (oppIdx + 1) +
                               " fi " + fi);
        }

        if (oppIdx >= 0) {
            bNextIdx = btab[cIdx][oppIdx];
            // The opposite ligand takes slot hedges/2 of the circle. Integer division makes this
            // 1*fi for 3 edges (120 degrees) and 2*fi for 4 edges (180 degrees). The mirrored
            // entry is always the negated angle, so intang[a][b] == -intang[b][a].
            intang[bPrevIdx][bNextIdx] = (hedges / 2) * fi;
            intang[bNextIdx][bPrevIdx] = (-hedges / 2) * fi;
            if (Debug > 6) {
                System.err.println("   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) +
                                   "-" + (oppIdx + 1) + " " +
                                   (hedges / 2) * fi);
            }

            // n counts slots from the previous bond, which is slot 0. The walk starts one position
            // after startRef, the opposite ligand, and wraps around the neighbor list.
            int n = 1;
            for (i = 1; i < bondCount; i++) {
                nextIdx = an[(i + startRef) % bondCount];
                if (nextIdx == prevIdx) {
                    continue;
                }
                if (nextIdx == oppIdx) {
                    System.err.println("   ERROR opposit should not be here ");
                }
                // Skips the slot already taken by the opposite ligand. With 3 edges the remaining
                // ligand lands at 2*fi (240 degrees); with 4 edges the other two land at 1*fi and
                // 3*fi.
                if (n == hedges / 2) {
                    n++;
                }

                bNextIdx = btab[cIdx][nextIdx];
                intang[bPrevIdx][bNextIdx] = n * fi;
                intang[bNextIdx][bPrevIdx] = -n * fi;
                if (Debug > 6) {
                    System.err.println("   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) +
                                       "-" + (nextIdx + 1) + " " + n * fi);
                }
                n++;
            }
        } else {
            int n = 1;
            for (i = 0; i < bondCount; i++) {
                nextIdx = an[i];
                if (nextIdx == prevIdx) {
                    continue;
                }
                bNextIdx = btab[cIdx][nextIdx];
                intang[bPrevIdx][bNextIdx] = n * fi;
                intang[bNextIdx][bPrevIdx] = -n * fi;
                if (Debug > 6) {
                    System.err.println("   IntAng " + (prevIdx + 1) + "-" + (cIdx + 1) +
                                       "-" + (nextIdx + 1) + " (" + bPrevIdx +
                                       ":" + bNextIdx + ") " + n * fi);
                }
                n++;
            }
        }

        // Derives the angle between each pair of other neighbors from their angles to the
        // reference bond. With 120 and 240 degrees to the reference, the pair gets 120 one way and
        // -120 the other. btab must be symmetric, because these lookups use btab[neighbor][center]
        // while the values above were stored under btab[center][neighbor].
        resolveIntAngFromReference(prevIdx, cIdx, btab, an, intang);
        // z serves as a state marker here: 1 means the internal angles around this atom are set,
        // and the z == 0 tests elsewhere pick atoms still to do. Atoms flagged 0x200 are left
        // unmarked.
        if ((atomFlags[cIdx] & 0x200) == 0) {
            c.setZ(1);
        }
        if (refNextInFrag >= 0) {
            boolean newFlip = hedges == 3 ? !flip : flip;
            setIntAng(an[refNextInFrag], cIdx,
                      -1, m, intang, ctab, btab, fragID, atomFlags, fID, newFlip, Debug);
        }
    }


    static final double getPreviousRelevantIntang(int idx, int from, int[][] ctab, int[][] btab,
                                                  int[] atomFlags,
                                                  double[][] intang, MoleculeGraph m) {
        // c[0] is the first atom with 3 hypothetical edges reached from idx moving away from from;
        // c[1] is the atom it was reached from.
        int[] c = getCenterWith3Edges(idx, from, ctab, m, atomFlags);
        if (c == null) {
            return 0;
        }

        // now the searched central-prev_atom is c[0]
        // and the from atom is c[1]
        int a1 = c[0];
        int a0 = c[1];
        // now try to find a ring atom aside of a0
        int l, a2 = -1;
        int[] an = ctab[a1];
        // Because later matches overwrite earlier ones in this descending loop, the
        // lowest-position flagged neighbor other than a0 is chosen.
        for (int i = an.length - 1; i >= 0; i--) {
            l = an[i];
            if (l != a0) {
                if ((atomFlags[l] & 0x40000) != 0) {
                    a2 = l;
                }
            }
        }
        if (a2 < 0) {
            return 0;
        }
        // A return of 0 also means "not found", so a stored angle of exactly 0 looks the same to
        // callers.
        return intang[btab[a2][a1]][btab[a1][a0]];
    }


    static final int[] getCenterWith3Edges(int idx, int from, int[][] ctab, MoleculeGraph m,
                                           int[] atomFlags) {
        int hedges = getHypotheticalEdges(m.getAtom(idx));
        if (hedges == 3) {
            return new int[] {idx, from};
        }

        // Each step follows only the highest-position flagged neighbor other than from; the others
        // are not tried.
        int[] an = ctab[idx];
        for (int i = an.length - 1; i >= 0; i--) {
            int l = an[i];
            if (l != from) {
                if ((atomFlags[l] & 0x40000) != 0) {
                    return getCenterWith3Edges(l, idx, ctab, m, atomFlags);
                }
            }
        }
        return null;
    }

    static void resolveIntAngFromReference(int refIdx, int cIdx, int[][] btab, int[] an,
                                           double[][] intang) {
        int i, j;
        int anl = an.length;
        int refEIdx = btab[refIdx][cIdx];
        int nb1, nb2;
        double ia1, ia2, fi;
        for (i = 0; i < anl; i++) {
            if (an[i] != refIdx) {
                nb1 = btab[an[i]][cIdx];
                ia1 = intang[refEIdx][nb1];
                for (j = i + 1; j < anl; j++) {
                    if (an[j] != refIdx) {
                        nb2 = btab[an[j]][cIdx];
                        ia2 = intang[refEIdx][nb2];
                        fi = ia1 - ia2;
                        intang[nb2][nb1] = fi;
                        intang[nb1][nb2] = -fi;
                    }
                }
            }
        }
    }


    static void fixIntAngForRestAtoms(MoleculeGraph m, int[] atomFlags, int[][] ctab,
                                      int[][] btab, double[][] intang, int[] fragID,
                                      int Debug) {

        int ac = m.getAtomCount();
        int i;
        if (Debug > 2) {
            System.err.println("Fix Rest Atoms");
        }

        int l, j, an[];
        // atoms of small fragments
        for (i = ac - 1; i >= 0; i--) {
            if ((atomFlags[i] & 0x20) != 0 && m.getAtom(i).getZ() == 0) {
                int fID = fragID[i];
                int fromIdx = getOneAtomNotType(32, ctab[i], atomFlags);
                if (fromIdx >= 0) {
                    setIntAng(i, fromIdx,
                              -1, m, intang, ctab, btab, fragID, atomFlags, fID, true, Debug);
                    if (Debug > 4) {
                        System.err.println("Fix SMALLFRAG " + (i + 1) + " from atom " + (fromIdx + 1));
                    }
                }
            }
        }

        // lone atoms
        for (i = ac - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if ((atomFlags[i] & 0x10) != 0 && a.getZ() == 0) {
                int fromIdx = -1;
                an = ctab[i];
                // The lowest-position neighbor without flag 4 becomes the reference.
                for (j = an.length - 1; j >= 0; j--) {
                    l = an[j];
                    if ((atomFlags[l] & 4) == 0) {
                        fromIdx = l;
                    }
                }
                boolean flip = true;
                if (fromIdx >= 0) {
                    // Direction follows the angle at fromIdx between the bond to i and the bond to
                    // fromIdx's first other neighbor; above PI means flip.
                    int l0 = ctab[fromIdx][0] == i ? ctab[fromIdx][1] : ctab[fromIdx][0];
                    double fi = intang[btab[fromIdx][i]][btab[fromIdx][l0]];
                    flip = convertToPos(fi) > Math.PI;
                }
                if (Debug > 4) {
                    System.err.println("Fix LONEATOM " + (i + 1) + " from atom " + (fromIdx + 1));
                }
                setIntAng(i, fromIdx,
                          -1, m, intang, ctab, btab, fragID, atomFlags, -1, flip, Debug);
            }
        }
    }

    /**
     * This method generates the internal angles and coordinates for the non-fixed ligands
     * by backtracking over the possible arrangements of the ligands on the edges of the
     * fixed atoms. If no collision-free arrangement is found, the best arrangement is
     * restored and post-processed, and the generation is repeated.
     * @param m the molecule
     * @param atomFlags predefined atom flags
     * @param ctab neighbor index table, ctab[i][j] index of the j-th neighboring atom
     * @param btab bond connecting table
     * @param intang table to the internal angles of the connected bonds
     * @param fragID fragment index table
     * @param levelAheadLimit the number of the tree levels which should be analyzed
     * @param stepLimit the depth of the tree in the backtracking
     * @return false if the generation failed or the time limit has been exceeded,
     * true otherwise
     */
    static boolean generateCoordinates(MoleculeGraph m, int[] atomFlags, int[][] ctab, int[][] btab,
                                       double[][] intang, int[] fragID,
                                       boolean partialClean,
                                       int levelAheadLimit, int stepLimit, PartialOptimization opt,
                                       long timeStart, long timeLimit,
                                       long timeStart_structure, long timeLimit_structure,
                                       double coll_dist_sq,
                                       int[][] d, int[][] pred,
                                       int Debug) {

        // With no step budget there is no backtracking. Ligands are placed straight from the
        // current internal angles, and the call always returns true.
        if (stepLimit == 0) {
            fixInternalAngles(m, intang, atomFlags, fragID, ctab, btab, partialClean);
            return true;
        }

        FileOutputStream out = null;
        if (Debug > 3) {
            try {
                // This is debug output only. If the file cannot be opened, out stays null.
                out = new FileOutputStream("save.sdf");
            } catch (IOException e) {
            }
        }

        int ac = m.getAtomCount();
        // Holds two values (x, y) per atom, unlike the three per atom in bestArrangement.
        double[] savedRingCoord = new double[ac * 2];
        saveCoordinates(m, savedRingCoord);

        if (!partialClean) {
            fixStartSystem(m, atomFlags, fragID, intang, ctab, btab, Debug);
        } else {
            fixFixedSystems(m, atomFlags, fragID, ctab);
        }

        //---------------------------------------------------
        // initialize the intang array copy, needed for back tracking
        int bc = m.getBondCount();
        // The search works on intangc, so intang can restore it before each best-arrangement
        // search.
        double[][] intangc = new double[bc][bc];
        copy(intang, intangc);
        if (Debug > 3) {
            System.err.println("    Saving the molecule to save.sdf ");
            saveMoleculeToFile(m, fragID, out, "Initial system");
        }

        //-----------------------------------------------
        // MAIN LOOP
        int i, success = 1;

        IntVector startIndexes = new IntVector();
        locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
        if (Debug > 4) {
            System.err.println(" startIndexes: ");
            for (i = 0; i < startIndexes.size(); i++) {
                System.err.println("     fixed: " + (startIndexes.get(i) + 1));
            }
        }

        //start generating coordinates using backtracking
        int[] bt = new int[7];
        double[][] bestArrangement = {new double[1], null};
        double[][] bestIA = new double[bc][bc];
        // Result codes are 0 success, 1 collision, 3 failure, 4 step limit and 5 level-ahead
        // limit. Any code other than 0 or 3 runs another pass, and only 1 and 4 post-process
        // first.
        while (success != 0) {
            if (Debug > 1) {
                System.err.println("GenerateCoordinatesBT ");
            }
            // The bt slots are: 0 the depth used by getBestCoordinates, 1 the level reached, 2 the
            // level-ahead limit, 3 the step limit, 4 the best level, and 5 the number of
            // arrangements tried.
            bt[0] = 0;
            bt[1] = 0; // level
            bt[2] = levelAheadLimit; // btlimit
            bt[3] = stepLimit; // stepLimit
            bt[4] = 0; // bestlevel
            bt[5] = 1; // count
            bt[6] = 0;

            BitSet usedAtoms = new BitSet(ac);
            success = generateCoordinatesBackTrack(startIndexes, 0, m, atomFlags,
                                                   ctab, btab, intangc, fragID, partialClean,
                                                   Debug, out, bt, usedAtoms, coll_dist_sq);

            if (Debug > 2) {
                System.err.println(success == 0 ? "success" : success == 4 ? "step limit" :
                                                               success == 5 ? "bt limit" :
                                                               success == 1 ? "collision" :
                                                               success == 3 ? "failure" : " valami mas");
            }
            if (success == 3) {
                return false;
            }

            // Time limits are checked only on this path, before the costly best-arrangement
            // search.
            if (success == 4/* step limit */
                || success == 1/* collision */) {
                // we have to synchronize with the BestArrangement structure
                if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {
                    return false;
                }
                if (Debug > 1) {
                    System.err.println("POSTPROCESS until level " + bt[4]
                                       + " collision found at level " + bt[1]);
                    if (Debug > 3) {
                        saveMoleculeToFile(m, fragID, out, "PostProcess start");
                    }
                }
                restoreUnfixedRingCoordinates(m, atomFlags, savedRingCoord);
                bestArrangement[0][0] = Double.MAX_VALUE;
                bt[0] = 0;
                // Limits the best search to the deepest level the failed pass reached.
                bt[2] = bt[4];
                bt[5] = 1;
                bt[1] = 0;
                bt[4] = 0;
                copy(intang, intangc);
                getBestCoordinates(startIndexes, 0, m, atomFlags, ctab, btab, intangc,
                                   fragID, bt, bestArrangement, bestIA, partialClean, Debug, out);
                double[] c = bestArrangement[1];
                int fixedC = 0;
                int n;
                double z_coord;
                MolAtom a;
                // c holds x, y, z per atom (stride 3) and is null when nothing was stored. z 2
                // marks an atom taken over as fixed and counted for postProcess; z 3 takes the
                // position but leaves the atom unfixed (z 0).
                for (i = 0; i < ac && c != null; i++) {
                    n = i * 3;
                    a = m.getAtom(i);
                    z_coord = c[n + 2];
                    if (z_coord == 2. || z_coord == 3.) {
                        a.setX(c[n]);
                        a.setY(c[n + 1]);
                        a.setZ(z_coord == 3 ? 0 : 2);
                    }
                    if (z_coord == 2) {
                        fixedC++;
                    }
                }

                if (Debug > 3) {
                    saveMoleculeToFile(m, fragID, out, "BestCoord");
                }

                // From here on the local intang is bestIA, so later copies into intangc come from
                // it and not from the caller's array.
                intang = bestIA;
                if (!postProcess(m, atomFlags, fragID,
                                 d, pred, ctab, btab, intang,
                                 fixedC, opt, Debug, out)) {
                    return false;
                }

                //------------------------------------------------------
                generateInternalAngleForFixedLigands(m, ctab, btab, intang);
                // After post-processing, the full level-ahead limit and a fresh coordinate
                // snapshot are restored.
                bt[2] = levelAheadLimit; // BT limit
                copy(intang, intangc);
                saveCoordinates(m, savedRingCoord);
                if (Debug > 3) {
                    saveMoleculeToFile(m, fragID, out, "after PostProcess");
                }
            }

            // Placement changes which ligands are non-fixed, so the start set is rebuilt before
            // every pass.
            startIndexes.removeAllElements();
            locateNonfixedLigand(startIndexes, stepLimit, m, ctab, atomFlags, fragID, partialClean);
        }
        if (Debug > 3 && out != null) {
            try {
                out.close();
            } catch (IOException e) {}
        }
        return true;
    }


    static void fixInternalAngles(MoleculeGraph m, double[][] intang,
                                  int[] atomFlags, int[] fragID, int[][] ctab,
                                  int[][] btab, boolean partialClean) {
        if (!partialClean) {
            fixStartSystem(m, atomFlags, fragID, intang, ctab, btab, 0);
        } else {
            fixFixedSystems(m, atomFlags, fragID, ctab);
        }

        IntVector startIndexes = new IntVector();
        int l = 0;
        // Repeats until no non-fixed ligand is left. Each pass places ligands from a fixed
        // neighbor using the current internal angles.
        do {
            locateNonfixedLigand(startIndexes, 10000, m, ctab,
                                 atomFlags, fragID, partialClean);
            l = startIndexes.size();
            for (int i = 0; i < l; i++) {
                int fixed = startIndexes.get(i);
                int fromIdx = getOneFixedAtom(fixed, ctab[fixed], m);
                setCoordsFromIntangRecursively(fixed, fromIdx,
                                               -1, ctab, btab, intang, fragID,
                                               atomFlags, m, null, false, 0);
            }
            startIndexes.removeAllElements();
        } while (l > 0);
    }


    static void restoreUnfixedRingCoordinates(MoleculeGraph m, int[] atomFlags,
                                              double[] savedRingCoord) {
        int ac = m.getAtomCount();
        MolAtom a;
        for (int i = 0; i < ac; i++) {
            int n = i * 2;
            a = m.getAtom(i);
            int f = atomFlags[i];
            // Only atoms with flag 1, without 0x800 and with z other than 2 get their x and y
            // back; z is left as it is.
            if ((f & 1) != 0 && (f & 0x800) == 0) {
                if (a.getZ() != 2) { // the ring was not generated
                    a.setX(savedRingCoord[n]);
                    a.setY(savedRingCoord[n + 1]);
                }
            }
        }
    }



    /**
     * This method generates and stores the first best arrangement into bestArr
     * The algorithm:
     * stores the best object in the bestArr vector
     * handles the non-fixed ligands
     * calls the method recursively to get the next level tree
     */
    static void getBestCoordinates(IntVector startIndexes, int p, MoleculeGraph m,
                                   int[] atomFlags,
                                   int[][] ctab, int[][] btab, double[][] intang,
                                   int[] fragID, int[] bt,
                                   double[][] bestArr,
                                   double[][] bestIA,
                                   boolean partialClean,
                                   int Debug, FileOutputStream out) {
        int ac = m.getAtomCount();
        int level = bt[0];
        int btLimit = bt[2];
        int stepLimit = bt[3];
        int idx = startIndexes.get(p);
        int[] an = ctab[idx];

        int fromIdx = getOneFixedAtom(idx, an, m);
        if (fromIdx < 0) {
            System.err.println(" no fixed atom found for " + (idx + 1));
        }
        int poss = getNumberOfPossibilities(idx, atomFlags,
                                            fragID, an, m, partialClean);
        int possibilities = poss + 1; // + 1 final flip
        int i, l = startIndexes.size();
        BitSet fixedLigands = null, fixedBonds = null;
        // Each pass tries one orientation at idx. The placed ligands and bonds are collected on
        // the first pass only, and that set is reused to reset them after every pass.
        for (i = 0; i < possibilities; i++) {
            // generate non-fixed ligand coord.
            if (i > 0) {
                bt[5]++;
            }
            if (fixedLigands == null) {
                fixedLigands = new BitSet(ac);
                fixedBonds = new BitSet(m.getBondCount());
                setCoordinatesForLigands(idx, fromIdx, fixedLigands, fixedBonds,
                                         fragID, ctab, btab, intang, atomFlags, m, Debug);
            } else {
                setCoordinatesForLigands(idx, fromIdx, null, null,
                                         fragID, ctab, btab, intang, atomFlags, m, Debug);
            }

            // Only the last start index of a level ends it: at the level-ahead limit the
            // arrangement is stored, otherwise the next level is searched. Earlier indexes recurse
            // to p + 1, so every combination of orientations is visited.
            if (p == l - 1) {
                if (level == btLimit) {
                    // the level limit is reached
                    storeCoordinates(m, intang, bestArr, bestIA,
                                     ctab, atomFlags, fragID, Debug, out);
                } else {
                    IntVector newStartIndexes = new IntVector();
                    // the start indexes of the next level
                    locateNonfixedLigand(newStartIndexes, stepLimit, m,
                                         ctab, atomFlags, fragID, partialClean);
                    if (newStartIndexes.size() > 0) {
                        // bt[0] is the shared depth counter and is restored after the recursive
                        // call.
                        bt[0]++;
                        getBestCoordinates(newStartIndexes, 0, m, atomFlags, ctab, btab, intang,
                                           fragID, bt, bestArr, bestIA, partialClean, Debug, out);
                        bt[0]--;
                    } else {
                        //-------------------------
                        // full arrangement found
                        storeCoordinates(m, intang, bestArr, bestIA,
                                         ctab, atomFlags, fragID, Debug, out);
                    }
                }
            } else {
                // not the last start index: continue with the next one
                getBestCoordinates(startIndexes, p + 1, m, atomFlags, ctab, btab, intang,
                                   fragID, bt, bestArr, bestIA, partialClean, Debug, out);
            }

            // reset the ligands set in this step
            setFragmentTo(1.0, fixedLigands, m);
            // There is no change after the last possibility, so intang is left at the last
            // orientation tried.
            if (i < possibilities - 1) {
                // next orientation
                changeInternalAngleAtFixed(idx, atomFlags, fragID, intang, ctab, btab, m);
            }
        }
    }



}
