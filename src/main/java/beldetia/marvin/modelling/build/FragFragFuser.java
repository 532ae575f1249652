/*
 * Combines conformers of two overlapping molecular fragments into coordinates for the atoms of
 * their union. In the incremental path, invokeBuild calls nextFuse. nextFuse asks the two fragment
 * build commands for more conformers when needed, turns each conformer into fuse positions, drops
 * those whose parities disagree with a reference, pairs every new conformer of one fragment with
 * all known conformers of the other, and keeps fused results whose fit is close to the best seen.
 * Finished batches go to the host command. The command-based constructor prepares the index maps,
 * the single-atom fuse case and the parity definitions that nextFuse depends on. The
 * coordinate-based constructor feeds doFuse, a separate path that fits all substitution variants
 * at once and leaves its results in coords.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.math.discrete.PermutationIterator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Conformer windows, the best fit and failure flags live in fields, so each invokeBuild call
 * continues where the previous one stopped instead of starting over.
 */
public class FragFragFuser {

  /**
   * When true, invokeBuild empties fusedCoordsVec after each report and resets both fused counters
   * to -1. Stored fragment conformers and bestFit still carry over.
   */
  boolean dontStore = true;

  /**
   * Output of the last invokeBuild batch or of doFuse: one [atom][xyz] array per conformer, in
   * resatoms order. getCoords returns it.
   */
  double[][][] coords = null;
  myMolecule m;
  int[] frag1atoms, frag2atoms, resatoms, fuseatoms, anchors1, anchors2, anchors;
  int[] involved1, involved2;
  /**
   * Row 0 and row 1 map a molecule atom index to its position in frag1atoms or frag2atoms, or to
   * -1 when the atom is not in that fragment. Both rows are sized by m.a.
   */
  int[][] involvedLists = null;
  /**
   * Column i pairs the frag1-local and frag2-local index of the i-th atom present in both
   * fragments, in ascending molecule atom order. involved1 and involved2 alias its two rows.
   */
  int[][] matchList = null;
  double[][][] coords1, coords2;
  boolean multiFit = false;

  /**
   * Stored FuseCoord entries per fragment, in build order. Entry 0 of each vector is the parity
   * reference for later conformers of that fragment.
   */
  java.util.Vector frg1CoordsVec = new java.util.Vector(), frg2CoordsVec = new java.util.Vector();
  /**
   * Fused results. The entries from lastReportedFusedCoord+1 up to actualFusedCoord have not yet
   * been handed to the host.
   */
  java.util.Vector fusedCoordsVec = new java.util.Vector();

  /**
   * Smallest accepted fit so far, floored at fitLimit. A value of -1 means no fuse has been scored
   * yet. It persists across invokeBuild calls.
   */
  double bestFit = -1;

  /**
   * frg1actualCoord is the frag1 conformer currently being paired. frg1CoordSize is how many
   * stored frag1 conformers are inside the pairing window, which can be fewer than
   * frg1CoordsVec.size().
   */
  int frg1actualCoord = -1, frg1CoordSize = 0;
  /**
   * frg1Failed stops further builds of fragment 1. frg1FailedFlag and frg1FailedEffort remember
   * the effort at which the build failed, so that a wider effort later can lift the stop.
   */
  boolean frg1Failed = false;
  boolean frg1FailedFlag = false;
  BuildCommandBase.BuildEffort frg1FailedEffort = null;

  int frg2actualCoord = -1, frg2CoordSize = 0;
  boolean frg2Failed = false;
  boolean frg2FailedFlag = false;
  BuildCommandBase.BuildEffort frg2FailedEffort = null;
  /**
   * actualFusedCoord is the last filled index in fusedCoordsVec. lastReportedFusedCoord is the
   * last index already passed to the host.
   */
  int actualFusedCoord = 0, lastReportedFusedCoord = -1;
  /**
   * Chooses which index advances next. When true, frg2actualCoord steps against the fixed frg1
   * conformer; when false, frg1actualCoord steps against the fixed frg2 conformer.
   */
  boolean frg1Requested = false;

  BitSet parityCenters = null;  // this parity centers must generate
                                // the same couplings in the
                                // individual fragments
  int nParities = 0;
  int[][] matchParityDef = null;  // center index in matchList, followed by indices of three of its neighbors


  /**
   * One conformer of a fragment or of the fused result. coord is indexed by the local atom
   * positions of m, and fitQuality is set only for fused results. actualParities holds +1, -1 or 0
   * (undetermined) for each parity center, in matchParityDef order.
   */
  class FuseCoord {
    public Molecule m = null;
    public double[][] coord = null;
    public double fitQuality = 0;
    public double energy = 0;
    public int[] actualParities = null;
  }

  Molecule frg1Mol = null, frg2Mol = null, resMol = null;


  boolean singleAtomFuse = false;
  /**
   * Set by checkSingleAtomFuse. Row j holds the local index of the matched atom in fragment j and
   * the local index of that atom's only neighbour.
   */
  int[][] singleAtomFusePositions = null;


  /**
   * True when the latest nextFuse call stopped early, because 81 fused results were pending or
   * memory grew too fast, rather than because all pairs had been tried.
   */
  boolean isPartialSuccess() {
    return partialSuccess;
  }


  boolean partialSuccess = false;
  /**
   * A fuse is rejected when its fit exceeds fitLimitSc times bestFit. fitLimit is the floor for
   * bestFit, so once bestFit reaches it the cutoff stays at 0.07.
   */
  double fitLimitSc = 7;
  double fitLimit = 0.01;

  BuildCommand frag1cmd = null, frag2cmd = null;
  FragFragFuseBuildCommand hostcmd = null;



  /**
   * Returns 1 after registering a new batch with the host, 2 when no new fused conformer could be
   * made, and 3 when the host command was cancelled.
   */
  int invokeBuild(int expectedConformers, BuildCommandBase.BuildEffort effort) {
    int state;
    int estConfs, nReport;
    boolean newConformersFound = false;

    FuseCoord frg;

    debugPrintout debug = CleanArgs.getDebug();

    if (debug != null) {
      debug.printB("FragFragFuser.invokeBuild()");
      debug.printBC("nextFuses()");
    }

    // fuse until new conformers are found or fusing stops
    actualFusedCoord = lastReportedFusedCoord;
    state = 1;
    // nextFuse is called only while nothing new is pending. A state of 2 or 3 ends the loop, and
    // any new result breaks out at the next check.
    while (state == 1) {
      if (actualFusedCoord - lastReportedFusedCoord == 0) {
        estConfs = (int)Math.ceil(Math.sqrt(expectedConformers));

        if (estConfs < 1) {
          estConfs = 1;
        }

        estConfs = 1;

        // estConfs is reset to 1 just before this call, so each fragment build is asked for 1
        // conformer whatever expectedConformers is.
        state = nextFuse(estConfs, effort);
      } else {
        break;
      }
    }

    // Counts the results produced since the last report. With dontStore, both counters start at
    // -1, so 3 new fuses give actualFusedCoord 2 and nReport 3.
    nReport = actualFusedCoord - lastReportedFusedCoord;

    // cancelled
    if (state == 3) {
      return state;
    }

    if (nReport > 0) {
      // new fusions were generated, pack them in the output array

      coords = new double[nReport][][];
      double[] energies = new double[nReport];

      frg = (FuseCoord)fusedCoordsVec.elementAt(lastReportedFusedCoord+1);

      int indStore;
      indStore = 0;
      // Copies the pending range, in order, into coords. Only array references are assigned, so
      // coords shares its rows with the FuseCoord objects.
      for(int i=1; i <= nReport; i++) {
        int indx;
        indx = lastReportedFusedCoord+i;
        frg = (FuseCoord)fusedCoordsVec.elementAt(indx);
        coords[indStore] = frg.coord;
        indStore++;
      }

      // The reset has to come before lastReportedFusedCoord is updated. That way both counters
      // become -1 and the next batch fills the vector from index 0.
      if (dontStore) {
        fusedCoordsVec = new java.util.Vector();
        actualFusedCoord = -1;
      }

      lastReportedFusedCoord = actualFusedCoord;

      // The host receives the same array that getCoords returns until the next batch.
      hostcmd.registerCoordinates(coords);
      return 1;
    }

    // Reached only when nextFuse returned 2 with nothing pending. A bare 1 makes the loop above
    // call nextFuse again.
    return 2;
  }


  /**
   * Reads the atom lists, fuse atoms and anchors from the commands, then precomputes the index
   * maps, the single-atom fuse case and the parity centers that nextFuse uses.
   * hostcmd.getCommand() must be a BuildSequence.BuildFuse, or the cast throws.
   */
  public FragFragFuser(BuildCommand frag1cmd, BuildCommand frag2cmd, FragFragFuseBuildCommand hostcmd, BitSet parityCenters) {
    this.frag1cmd = frag1cmd;
    this.frag2cmd = frag2cmd;
    this.hostcmd = hostcmd;
    this.m = hostcmd.getOrigMol();
    frag1atoms = frag1cmd.getAtomList();
    frag2atoms = frag2cmd.getAtomList();
    resatoms = hostcmd.getAtomList();

    BuildSequence.BuildFuse cmd = (BuildSequence.BuildFuse)hostcmd.getCommand();
    fuseatoms = cmd.getFuseAtoms();
    anchors1 = cmd.getAnc1();
    anchors2 = cmd.getAnc2();
    anchors = cmd.getAnchAtoms();
    this.parityCenters = parityCenters;


    // Collect involved atoms
    involvedLists = new int[2][m.a];

    // -1 marks an atom outside a fragment. The scans below test >= 0 on both rows.
    for(int i=0; i < involvedLists[0].length; i++) {
      involvedLists[0][i] = -1;
      involvedLists[1][i] = -1;
    }

    for(int i=0; i < frag1atoms.length; i++) {
      involvedLists[0][frag1atoms[i]] = i;
    }

    for(int i=0; i < frag2atoms.length; i++) {
      involvedLists[1][frag2atoms[i]] = i;
    }

    // Uses two passes, one to count and one to fill, because matchList is a fixed-size array.
    int nInvolved = 0;
    for(int i=0; i < involvedLists[0].length; i++) {
      if ((involvedLists[0][i] >= 0) && (involvedLists[1][i] >= 0)) {
        nInvolved++;
      }
    }

    matchList = new int[2][nInvolved];

    nInvolved = 0;
    for(int i=0; i < involvedLists[0].length; i++) {
      if ((involvedLists[0][i] >= 0) && (involvedLists[1][i] >= 0)) {
        matchList[0][nInvolved] = involvedLists[0][i];
        matchList[1][nInvolved] = involvedLists[1][i];
        nInvolved++;
      }
    }

    involved1 = matchList[0];
    involved2 = matchList[1];


    frg1Mol = frag1cmd.getFragment().getFragMol().getOriginalMolCopy();
    frg2Mol = frag2cmd.getFragment().getFragMol().getOriginalMolCopy();


    resMol = hostcmd.getFragment().getFragMol().getOriginalMolCopy();

    // checkSingleAtomFuse is tried only when one fragment has the same atom count as the result
    // fragment. Otherwise singleAtomFuse stays false.
    if ((frg1Mol.getAtomCount() == resMol.getAtomCount())
     || (frg2Mol.getAtomCount() == resMol.getAtomCount())) {
      singleAtomFusePositions = checkSingleAtomFuse();
      singleAtomFuse = (singleAtomFusePositions != null);
    }

    nParities = 0;

    // A parity center is a matched atom bonded, in frg1Mol, to 3 or 4 other matched atoms. For
    // example, an atom at matchList position i whose bonded matched atoms are at positions 2, 5
    // and 7 gives the row {i, 2, 5, 7}.
    if (!singleAtomFuse) {
      int[] centers = new int[involved1.length];

      MolAtom[] frg1Atoms = frg1Mol.getAtomArray();

      for(int i=0; i < involved1.length; i++) {
        int nConnected = 0;

        for(int j=0; j < involved1.length;  j++) {
          if (i != j) {
            if (frg1Atoms[involved1[i]].isBoundTo(frg1Atoms[involved1[j]])) {
              nConnected++;
            }
          }
        }

        if ((nConnected == 3) || (nConnected == 4)) {
          centers[nParities] = i;
          nParities++;
        }
      }

      if (nParities > 0) {
        matchParityDef = new int[nParities][4];

        for(int k=0; k < nParities; k++) {
          int i = centers[k];
          matchParityDef[k][0] = i;

          int nConnected = 0;

          // Only the first three bonded matched atoms, in matchList order, are recorded. When
          // there are four, the last one is left out.
          for(int j=0; j < involved1.length;  j++) {
            if (i != j) {
              if (frg1Atoms[involved1[i]].isBoundTo(frg1Atoms[involved1[j]])) {
                nConnected++;
                matchParityDef[k][nConnected] = j;
              }

              if (nConnected == 3) {
                break;
              }
            }
          }
        }
      }
    }




    // The rest of the constructor is debug output, shown only when CleanArgs.getDebug() is
    // non-null.
    debugPrintout debug = CleanArgs.getDebug();
    if (debug != null) {
      debug.incLevel("FragFragFuser constructor invoked");


      m.placeApplet("The original structure");

      m.placeApplets("The descriptor tables", new String[] {
        U.sel(frag1atoms),
        U.sel(frag1cmd.getCommand().getNonAnchAtoms()),
        U.sel(anchors1),
        U.sel(frag2atoms),
        U.sel(frag2cmd.getCommand().getNonAnchAtoms()),
        U.sel(anchors2),
        U.sel(resatoms),
        U.sel(fuseatoms),
        U.sel(anchors),
        U.sel(U.collectSets(parityCenters))
      },
      new String[] {
        "Frag1 atoms",
        "Frag1 non anchors",
        "Anchors in frag1",
        "Frag2 atoms",
        "Frag2 non anchors",
        "Anchors in frag2",
        "Fused fragment atoms",
        "Common (fuse) atoms",
        "Anchors in fused",
        "Parity centers"
      });

      debug.incLevel("Frag1 mol");
      frag1cmd.getFragment().getFragMol().printout(debug);
      debug.decLevel();

      debug.incLevel("Frag2 mol");
      frag2cmd.getFragment().getFragMol().printout(debug);
      debug.decLevel();

      debug.decLevel();

    }

  }


  /**
   * Looks for matched pairs in which one side is a hydrogen with a single neighbour and the other
   * side is a non-hydrogen with a single neighbour. count0 counts pairs with the hydrogen in
   * fragment 1, and count1 those with it in fragment 2. A side's positions are returned only when
   * it has exactly one such pair and its fragment has the result's atom count. Fragment 1 wins
   * when both qualify, and null is returned otherwise.
   */
  private int[][] checkSingleAtomFuse() {
    Molecule[] m= new Molecule[2];
    m[0] = frg1Mol;
    m[1] = frg2Mol;

    MolAtom[] atoms;

    int[][][] cTabs = new int[2][][];
    cTabs[0] = m[0].getCtab();
    cTabs[1] = m[1].getCtab();

    int[][] position0 = null;
    int[][] position1 = null;
    int count0 = 0;
    int count1 = 0;

    for (int i = 0; i < matchList[0].length; i++) {
      atoms = new MolAtom[2];
      atoms[0] = m[0].getAtom(matchList[0][i]);
      atoms[1] = m[1].getAtom(matchList[1][i]);

      // The length of a getCtab() row is used as the neighbour count, so a length of 1 means a
      // terminal atom.
      if ((atoms[0].getAtno() == 1) && (cTabs[0][matchList[0][i]].length == 1) &&
         (atoms[1].getAtno() != 1) && (cTabs[1][matchList[1][i]].length == 1)) {
        // Each hit replaces position0. It is returned only when count0 is 1, so in that case it
        // holds the only hit.
        position0 = new int[2][2];
        for (int j = 0; j < 2; j++) {
          position0[j][0] = matchList[j][i];
          position0[j][1] = cTabs[j][matchList[j][i]][0];
        }
        count0++;
      }

      if ((atoms[1].getAtno() == 1) && (cTabs[1][matchList[1][i]].length == 1) &&
         (atoms[0].getAtno() != 1) && (cTabs[0][matchList[0][i]].length == 1)) {
        position1 = new int[2][2];
        for (int j = 0; j < 2; j++) {
          position1[j][0] = matchList[j][i];
          position1[j][1] = cTabs[j][matchList[j][i]][0];
        }
        count1++;
      }
    }

    if ((count0 == 1) && (frg1Mol.getAtomCount() == resMol.getAtomCount())) {
      return position0;
    } else if ((count1 == 1) && (frg2Mol.getAtomCount() == resMol.getAtomCount())) {
      return position1;
    }

    return null;
  }

  /**
   * Fills only the atom lists and coordinate sets that doFuse reads. The command fields stay null.
   */
  public FragFragFuser(myMolecule m,
                       int[] frag1atoms, int[] frag2atoms, int[] resatoms, int[] fuseatoms,
                       int[] anchors1, int[] anchors2, int[] anchors,
                       double[][][] coords1, double[][][] coords2
                        ) {

    this.anchors = anchors;
    this.anchors1 = anchors1;
    this.anchors2 = anchors2;

    // clone() copies only the outer array, so the per-conformer arrays are still shared with the
    // caller's coords1 and coords2.
    this.coords1 = coords1.clone();
    this.coords2 = coords2.clone();

    this.frag1atoms = frag1atoms;
    this.frag2atoms = frag2atoms;
    this.fuseatoms = fuseatoms;
    this.m = m;
    this.resatoms = resatoms;


    debugPrintout debug = CleanArgs.getDebug();
    if (debug != null) {
      debug.incLevel("FragFragFuser constructor invoked");


      m.placeApplet("The original structure");
      m.placeApplets("The descriptor tables", new String[] {
                     U.sel(frag1atoms),
                     U.sel(frag2atoms),
                     U.sel(resatoms),
                     U.sel(fuseatoms),
                     U.sel(anchors1),
                     U.sel(anchors2),
                     U.sel(anchors)
      },
                     new String[] {
                     "Frag1 atoms",
                     "Frag2 atoms",
                     "Fused fragment atoms",
                     "Common (fuse) atoms",
                     "Anchors in frag1",
                     "Anchors in frag2",
                     "Anchors in fused"
      });

      Printouts.place3DApplet("Frag1 (anchors/commons)", m.getOriginalMolCopy(), frag1atoms, anchors1, fuseatoms, coords1, anchors1);
      Printouts.place3DApplet("Frag2 (anchors/commons)", m.getOriginalMolCopy(), frag2atoms, anchors2, fuseatoms, coords2, anchors2);

      // The table has one column per conformer and one row per atom, and each cell holds three
      // coordinates separated by line breaks. The row count is taken from coords1[0], so with
      // debugging on at least one conformer must be present.
      debug.incLevel("Frag1 coordinates");

      debug.Tstart();
      debug.Trow();
      debug.TprintBC("Atom");

      for(int i = 0; i < coords1.length; i++) {
        debug.TprintB("Conf "+i);
      }

      for(int i = 0; i < coords1[0].length; i++) {
        debug.Trow();
        debug.TprintBC("" + i);

        for(int j = 0; j < coords1.length; j++) {
          String s =
              TextUtils.formatNumber(coords1[j][i][0]) + "<BR>" +
              TextUtils.formatNumber(coords1[j][i][1]) + "<BR>" +
              TextUtils.formatNumber(coords1[j][i][2]);
          debug.Tprint(s);
        }
      }

      debug.Tstop();
      debug.decLevel();

      debug.incLevel("Frag2 coordinates");

      debug.Tstart();
      debug.Trow();
      debug.TprintBC("Atom");

      for(int i = 0; i < coords2.length; i++) {
        debug.TprintB("Conf "+i);
      }

      for(int i = 0; i < coords2[0].length; i++) {
        debug.Trow();
        debug.TprintBC("" + i);

        for(int j = 0; j < coords2.length; j++) {
          String s =
              TextUtils.formatNumber(coords2[j][i][0]) + "<BR>" +
              TextUtils.formatNumber(coords2[j][i][1]) + "<BR>" +
              TextUtils.formatNumber(coords2[j][i][2]);
          debug.Tprint(s);
        }
      }

      debug.Tstop();
      debug.decLevel();

      debug.decLevel();

    }
  }

  /**
   * Returns 1 when at least one fused result was added in this call, either because every known
   * pair was tried or because a size or memory limit was hit. Returns 2 when both fragments can
   * deliver no more, or early when a fragment has no usable fuse positions at all, and 3 on
   * cancellation. inv1 and inv2 choose the atoms handed to getFuseCoordinatePositions: all matched
   * atoms, or the hydrogen-and-neighbour pair of a single-atom fuse.
   */
  private int nextFuse(int estConfs, BuildCommandBase.BuildEffort effort) {
    boolean doNextFuse = false;

    boolean success = false;
    partialSuccess = false;

    int[] inv1 = involved1, inv2 = involved2;
    if(singleAtomFuse) {
      inv1 = singleAtomFusePositions[0];
      inv2 = singleAtomFusePositions[1];
    }

    int state;

    // used_memory is the baseline for the memory checks below. It is taken once per call and can
    // only decrease.
    Runtime rt = Runtime.getRuntime();
    long total_memory = rt.totalMemory();
    long current_free_memory = rt.freeMemory();
    long used_memory = total_memory - current_free_memory;


        if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Check overrides " + frg1FailedFlag + " " + frg2FailedFlag);
                if (frg1FailedFlag && frg1FailedEffort != null) {
                        CleanArgs.verbose(frg1FailedEffort.toString());
                        CleanArgs.verbose(effort.toString());
                }
        }


    // A fragment that failed at a narrower effort than the current one gets another chance.
    // frg1Requested is set so that the next step grows that fragment's window. When both stops are
    // lifted, fragment 2's block runs last and decides.
    if (frg1FailedFlag && (frg1FailedEffort != null) && frg1FailedEffort.isNarrowerThan(effort)) {
      // enable previously missed opportunity for fuse
      frg1FailedFlag = false;
      frg1FailedEffort = null;
      frg1Failed = false;
      frg1Requested = false;

            if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Override failed 1");
            }
    }

    if (frg2FailedFlag && (frg2FailedEffort != null) && frg2FailedEffort.isNarrowerThan(effort)) {
      // enable previously missed opportunity for fuse
      frg2FailedFlag = false;
      frg2FailedEffort = null;
      frg2Failed = false;
      frg1Requested = true;

            if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Override failed 2");
            }
    }

    // Runs until both fragments have failed. Each pass grows a window, fetches more conformers,
    // skips a pair or fuses one pair.
    while ((!frg1Failed || !frg2Failed)) {

      if (CleanArgs.doVerbose(2)) {
              CleanArgs.verbose(
                      "Loop in nextFuse." +
                      frg1actualCoord + " " +
                      frg1CoordSize + " " +
                      frg1CoordsVec.size() + " " +
                      frg2actualCoord + " " +
                      frg2CoordSize + " " +
                      frg2CoordsVec.size() + " " +
                      frg1Requested + " " +
                      frg1Failed + " " +
                      frg2Failed
                      );
      }

      // When both indices sit on their last stored conformer, every pair has been tried. The call
      // returns only if something was added.
      if (frg1actualCoord == frg1CoordsVec.size()-1 && frg2actualCoord == frg2CoordsVec.size()-1) {
        if (success) {
          return 1;
        }
      }
      // Coordinates of both fragments are built up step by step and
      // every new coordinate set is fused with the known ones of the other fragment.
      // When no more coordinates are known, more are requested from the fragments.

      if (hostcmd.isCancelled()) {
        if (CleanArgs.verboseLevel > 0) {
          CleanArgs.verbose("Fragment was cancelled...");
        }
        return 3;
      }


      if (success) {
        // With baseline B and total T, gc runs once usage exceeds B + (T - B)/2. For example, B =
        // 400 MB and T = 1000 MB trigger it above 700 MB. After gc, the baseline can only drop.
        if (2L * (rt.totalMemory() - rt.freeMemory() - used_memory) > rt.totalMemory() - used_memory) {
          if (CleanArgs.verboseLevel > 0) {
            CleanArgs.verbose("Calling garbage collector...");
          }
          rt.gc();
          used_memory = Math.min(rt.totalMemory() - rt.freeMemory(), used_memory);
        }
      }

      // After a success, returns early with partialSuccess set once 81 results are pending or
      // memory is still above that threshold, which bounds the size of one batch.
      if (success && (fusedCoordsVec.size() >= 81 ||
                      2L * (rt.totalMemory() - rt.freeMemory() - used_memory) > rt.totalMemory() - used_memory
      )) {
        if (fusedCoordsVec.size() < 81) {
          if (CleanArgs.verboseLevel > 0) {
            CleanArgs.verbose("Used memory is: " + (rt.totalMemory() - rt.freeMemory()) +
                               " of " + rt.totalMemory());
            CleanArgs.verbose("Reporing " + fusedCoordsVec.size() + " conformer(s).");
          }
        }
        partialSuccess = true;
        return 1;
      }

      // When the stepping index passes the end of its window, that fragment's window grows by one
      // and the other index restarts at -1. The new conformer is then paired with every conformer
      // in the other window. For example, with a frag1 window of 2, growing frag2 to 2 fuses frag2
      // conformer 1 with frag1 conformers 0 and 1.
      if (frg1Requested) {
        frg2actualCoord++;
        if (frg2actualCoord >= frg2CoordSize) {
          frg2actualCoord = frg2CoordSize; // == frg2CoordSize
          frg1actualCoord = -1;
          frg1Requested = false;

          frg2CoordSize++;
          // do more computing
          if (frg2CoordSize > frg2CoordsVec.size()) {
            // store coordsize has been increased here
            // and it's size is now bigger than ever

            if (frg2CoordsVec.size() != 0 && frg1CoordSize < frg1CoordsVec.size()) {
              // there is space for another fusion
              frg2actualCoord = -1;
              // frag2 has nothing more stored, but frag1 has stored conformers outside its window,
              // so frag1's window grows instead of a new build being started. frag2's window
              // returns to its stored size, and the new frag1 conformer is paired with all of
              // frag2.
              frg2CoordSize = frg2CoordsVec.size();
              frg1actualCoord = frg1CoordSize;
              frg1CoordSize++;
              frg1Requested = true;
              continue;
            }

            state = 0;



            // A fragment already marked failed is not built again and counts as state 2. Any
            // result other than 1 records the effort for the override at the top.
            if (!frg2Failed) {
              state = frag2cmd.build(estConfs, effort);
              if (state != 1) {
                frg2FailedFlag = true;
                frg2FailedEffort = effort;
              }
            } else {
              state = 2;
            }

            if (state == 3) {
              return 3;
            } else if (state == 1) {

              // getFuseCoordinatePositions can give several position sets for one conformer, and
              // each set becomes its own FuseCoord.
              coords2 = frag2cmd.getMoreCoordinates();
              for(int i=0; i < coords2.length; i++) {

                double[][][] fuseCoords = ConformerEquivalenceUtils.getFuseCoordinatePositions(frag2cmd.getFragment().getFragMol().getOriginalMolCopy(), coords2[i], inv2);
                // A conformer without fuse positions is skipped. If nothing has been stored yet,
                // the fuse cannot go on and 2 is returned.
                if (fuseCoords == null) {
                  if (frg2CoordsVec.size() == 0) {
                    return 2;
                  }
                } else {
                  int[] refParities = null;
                  int nStore = 0;
                  for (int j=0; j < fuseCoords.length; j++) {
                    FuseCoord frg = new FuseCoord();
                    frg.m = frag2cmd.getFragment().getFragMol().getOriginalMolCopy();
                    frg.coord = fuseCoords[j];

                    if (nParities > 0) {
                      // The reference is the first stored conformer. Because this null check
                      // repeats for every variant, a vector that starts empty takes the first
                      // variant stored in this batch as the reference for the rest.
                      if ((refParities == null) && (parityCenters != null)) {
                        if ((frg2CoordsVec.size() > 0)) {
                          FuseCoord refFrg = (FuseCoord) frg2CoordsVec.elementAt(0);
                          refParities = refFrg.actualParities;
                        }
                      }

                      frg.actualParities = new int[nParities];
                      for (int k = 0; k < nParities; k++) {
                        // Uses frag2-local atoms: the center and its three recorded neighbours,
                        // mapped through matchList[1].
                        frg.actualParities[k] = generalizedParity(
                            frg.coord[matchList[1][matchParityDef[k][0]]],
                            frg.coord[matchList[1][matchParityDef[k][1]]],
                            frg.coord[matchList[1][matchParityDef[k][2]]],
                            frg.coord[matchList[1][matchParityDef[k][3]]]
                            );


                        // A nonzero parity is kept only when usefulParity accepts the center.
                        // Otherwise it becomes 0, and a 0 never causes a rejection.
                        if (!((frg.actualParities[k] == 0) || usefulParity(frg, matchList[1][matchParityDef[k][0]]))) {
                          frg.actualParities[k] = 0;
                        }
                      }


                      // parities of the first stored conformer serve as reference;
                      // conformers with an opposite parity at a parity center are dropped

                      if (refParities != null) {
                        boolean parityOK = true;
                        for(int p=0; p < nParities; p++) {
                          // Only centers flagged in parityCenters, looked up by molecule atom
                          // index through frag2atoms, can reject a variant. An opposite sign
                          // rejects it, and a 0 on either side passes.
                          if ((frg.actualParities[p]*refParities[p] < 0) && (parityCenters.get(frag2atoms[matchList[1][matchParityDef[p][0]]]))) {
                            parityOK = false;
                            break;
                          }
                        }

                        if (!parityOK) {
                          continue;
                        }

                      }

                    }

                    nStore++;
                    frg2CoordsVec.addElement(frg);
                  } // end of new conformers
                }
              }

              continue;
            } else {
              if (frg2CoordsVec.size() == 0) {
                return 2;
              }

              // No new conformer arrived, so the window growth is undone and fragment 2 is marked
              // failed.
              frg2CoordSize--;


              frg2Failed = true;
              frg2FailedEffort = effort;

              // If fragment 1 can still build, these indices make the next pass step
              // frg1actualCoord past its window, which grows fragment 1.
              if (!frg1Failed) {
                frg2actualCoord = -1;
                frg1actualCoord = frg1CoordSize-1;
              }
            }
          }
          continue;
        }
      } else {
        // Mirror of the branch above with the two fragments swapped. frg1Requested becomes true,
        // so the following steps walk frg2actualCoord over the frag2 window against the new frag1
        // conformer.
        frg1actualCoord++;
        if (frg1actualCoord >= frg1CoordSize) {
          frg1actualCoord = frg1CoordSize; // == frg1CoordSize
          frg2actualCoord = -1;
          frg1Requested = true;

          frg1CoordSize++;

          // do more computing
          if (frg1CoordSize > frg1CoordsVec.size()) {
            // store coordsize has been increased here
            // and it's size is now bigger than ever

            if (frg1CoordsVec.size() != 0 && frg2CoordSize < frg2CoordsVec.size()) {
              // there is space for another fusion
              frg1actualCoord = -1;
              // Same shortcut as for fragment 2: frag2's stored but unpaired conformers are used
              // before fragment 1 is built again.
              frg1CoordSize = frg1CoordsVec.size();
              frg2actualCoord = frg2CoordSize;
              frg2CoordSize++;
              frg1Requested = false;
              continue;
            }

            state = 0;

            if (!frg1Failed) {
              state = frag1cmd.build(estConfs, effort);
              if (state != 1) {
                frg1FailedFlag = true;
                frg1FailedEffort = effort;
              }
            } else {
              state = 2;
            }

            if (state == 3) {
              return 3;
            } else if (state == 1) {


              // Same filtering as for fragment 2, using matchList[0] for the coordinates and
              // frag1atoms for the parityCenters lookup.
              coords1 = frag1cmd.getMoreCoordinates();
              for(int i=0; i < coords1.length; i++) {

                double[][][] fuseCoords = ConformerEquivalenceUtils.getFuseCoordinatePositions(frag1cmd.getFragment().getFragMol().getOriginalMolCopy(), coords1[i], inv1);
                if (fuseCoords == null) {
                  if (frg1CoordsVec.size() == 0) {
                    return 2;
                  }
                } else {
                  int nStore = 0;
                  int[] refParities = null;
                  for (int j=0; j < fuseCoords.length; j++) {
                    FuseCoord frg = new FuseCoord();
                    frg.m = frag1cmd.getFragment().getFragMol().getOriginalMolCopy();
                    frg.coord = fuseCoords[j];


                    if (nParities > 0) {
                      if ((refParities == null) && (parityCenters != null)) {
                        if ((frg1CoordsVec.size() > 0)) {
                          FuseCoord refFrg = (FuseCoord) frg1CoordsVec.elementAt(0);
                          refParities = refFrg.actualParities;
                        }
                      }

                      frg.actualParities = new int[nParities];
                      for (int k=0; k < nParities; k++) {
                        frg.actualParities[k] = generalizedParity(
                            frg.coord[matchList[0][matchParityDef[k][0]]],
                            frg.coord[matchList[0][matchParityDef[k][1]]],
                            frg.coord[matchList[0][matchParityDef[k][2]]],
                            frg.coord[matchList[0][matchParityDef[k][3]]]
                            );


                        if (!((frg.actualParities[k] == 0) ||
                              usefulParity(frg, matchList[0][matchParityDef[k][0]]))) {
                          frg.actualParities[k] = 0;
                        }
                      }



                      if ((refParities != null)) {
                        boolean parityOK = true;
                        for(int p=0; p < nParities; p++) {
                          if ((frg.actualParities[p]*refParities[p] < 0) && (parityCenters.get(frag1atoms[matchList[0][matchParityDef[p][0]]]))) {
                            parityOK = false;
                            break;
                          }
                        }

                        if (!parityOK) {
                          continue;
                        }

                      }

                    }

                    nStore++;
                    frg1CoordsVec.addElement(frg);
                  }
                }
              }

              continue;
            } else {
              if (frg1CoordsVec.size() == 0) {
                return 2;
              }

              // As for fragment 2: the growth is undone, the fragment is marked failed, and if
              // fragment 2 can still build, its window is set to grow next.
              frg1CoordSize--;
              frg1Failed = true;
              frg1FailedEffort = effort;

              if (!frg2Failed) {
                frg1actualCoord = -1;
                frg2actualCoord = frg2CoordSize-1;
              }
            }

          }
          continue;
        }
      }

      // Both indices now point inside their windows. The pair is skipped if any parity center has
      // opposite signs in the two conformers; zeros are neutral.
      FuseCoord frg1 = (FuseCoord)frg1CoordsVec.elementAt(frg1actualCoord);
      FuseCoord frg2 = (FuseCoord)frg2CoordsVec.elementAt(frg2actualCoord);


      if (nParities > 0) {
        for (int i=0; i < nParities; i++) {
          if (frg1.actualParities[i]*frg2.actualParities[i] < 0) {
            doNextFuse = true;
            break;
          }
        }

        if (doNextFuse) {
          doNextFuse = false;
          continue;
        }
      }

      // now fusing

      FuseCoord resFrg = new FuseCoord();
      resFrg.coord =new double[resatoms.length][3];
      resFrg.m = hostcmd.getFragment().getFragMol().getOriginalMolCopy();


      // first tells makeSingleAtomFuse whether fragment 1 holds the hydrogen side.
      if (singleAtomFuse) 
        resFrg.fitQuality = makeSingleAtomFuse((FuseCoord) frg1CoordsVec.elementAt(frg1actualCoord),
            (FuseCoord) frg2CoordsVec.elementAt(frg2actualCoord), resFrg, inv1, inv2, frg1Mol.getAtom(inv1[0]).getAtno() == 1);
      else {
          resFrg.fitQuality = makeFuse((FuseCoord) frg1CoordsVec.elementAt(frg1actualCoord),
                      (FuseCoord) frg2CoordsVec.elementAt(frg2actualCoord), resFrg);
      }


      // A better fit lowers bestFit, never below fitLimit, and evicts pending results above 7 ×
      // bestFit. For example, after bestFit 0.5, a fit of 0.1 sets bestFit to 0.1 and drops
      // pending fits above 0.7. A later fit of 0.6 is kept, and one of 0.8 is rejected.
      if ((bestFit == -1) || ((resFrg.fitQuality < bestFit) && (bestFit > fitLimit))) {
        bestFit = Math.max(resFrg.fitQuality, fitLimit);

        // remove previous (too big) fits from vector

        FuseCoord chkFrg;
        // Only pending results are checked. Each removal shifts the later entries down, so i and
        // actualFusedCoord both step back.
        for(int i=lastReportedFusedCoord+1; i <= actualFusedCoord; i++) {
          chkFrg = (FuseCoord)fusedCoordsVec.elementAt(i);
          if (chkFrg.fitQuality > fitLimitSc*bestFit) {
            fusedCoordsVec.removeElementAt(i);
            if (CleanArgs.verboseLevel > 1) {
              System.err.println("Remove fit!!! " + chkFrg.fitQuality + " > " + fitLimitSc*bestFit);
            }

            i--;
            actualFusedCoord--;
          }
        }

        actualFusedCoord++;
        fusedCoordsVec.addElement(resFrg);
        success = true;

      } else if (resFrg.fitQuality > fitLimitSc*bestFit) {
        if (CleanArgs.verboseLevel > 1) {
          System.err.println("Wrong fit: " + resFrg.fitQuality + " > " + fitLimitSc*bestFit);
        }

        // A rejected pair with no success yet restarts the loop. After a success, it falls through
        // to the completion test below.
        if (!success) {
          continue;
        }
      } else {
        actualFusedCoord++;
        fusedCoordsVec.addElement(resFrg);
        success = true;
      }



      // Same completion test as at the top of the loop, checked right after a fuse.
      if (frg1actualCoord == frg1CoordsVec.size()-1 && frg2actualCoord == frg2CoordsVec.size()-1) {
        if (success) {
          return 1;
        }
      }

    }

    // Reached only when both fragments have failed. Results added in this call stay pending, and
    // invokeBuild still reports them.
    return 2;
  }


  /**
   * Returns the sign of the vv·v3 projection, or 0 when it is not reliable: v1Len*v2Len below
   * 1e-15, |s| above 0.9, or a projection smaller than 0.1 in size. For example, with c1 at the
   * origin and c2, c3 and c4 on the x, y and z axes, the projection is 1 and the result is +1.
   * Moving c4 to -z gives -1.
   */
  static int generalizedParity(double[] c1, double[] c2, double[] c3, double[] c4) {
    int res = 0;
    double small = 1e-15;
    double[] v1 = V.minus(c2, c1);
    double[] v2 = V.minus(c3, c1);
    double[] v3 = V.minus(c4, c1);
    double v1Len = Math.sqrt(V.dot(v1));
    double v2Len = Math.sqrt(V.dot(v2));
    double sc = v1Len*v2Len;

    if (sc < small) {
      return res;
    }

    double s = V.dot(v1, v2)/sc;
    if (Math.abs(s) > 0.9) {
      return res;
    }

    // cross product of the unit v1 and v2, projected on the unit v3

    double[] vv = V.vectProd(V.scale(v1, 1.0/v1Len, v1), V.scale(v2, 1.0/v2Len, v2));
    double v3Len = Math.sqrt(V.dot(v3));
    double dRes = V.dot(vv, v3)/v3Len;

    if (Math.abs(dRes) < 0.1) {
      return res;
    }
    if (dRes > 0) {
      res = 1;
    } else {
      res = -1;
    }

    return res;
  }


  /**
   * Accepts a center only if it has exactly four neighbours in frg.m. For every ligand order the
   * PermutationIterator yields, the parities with ligands 0, 1, 2 and with 0, 1, 3 must be
   * opposite and nonzero. A single zero or a matching pair returns false. iAt is a local index in
   * frg.
   */
  static boolean usefulParity(FuseCoord frg, int iAt) {
    Molecule m = frg.m;
    int[][] cTab = m.getCtab();

    if (cTab[iAt].length != 4) {
      return false;
    }

    int[] ligands;
    int ap1, ap2;

    PermutationIterator p = new PermutationIterator(4);
    while (p.hasNext()) {
      ligands = p.next();

      // Permutation entries are positions 0 to 3 in the center's neighbour list, replaced here by
      // atom indices.
      for(int j=0; j < 4; j++) {
        ligands[j] = cTab[iAt][ligands[j]];
      }

      ap1 = generalizedParity(frg.coord[iAt], frg.coord[ligands[0]], frg.coord[ligands[1]], frg.coord[ligands[2]]);

      ap2 = generalizedParity(frg.coord[iAt], frg.coord[ligands[0]], frg.coord[ligands[1]], frg.coord[ligands[3]]);

      if (ap1*ap2 != -1) {
        return false;
      }
    }

    return true;
  }

    /**
     * Builds the result from one fragment only. In the copy of the hydrogen-side fragment, chosen
     * by first, the hydrogen is moved along its bond to the length of the matched atom's bond in
     * the other fragment, and resatoms are read through involvedLists[ind]. Returns 0, which the
     * fit filter in nextFuse accepts in every case.
     */
    private double makeSingleAtomFuse(FuseCoord frg1, FuseCoord frg2, FuseCoord resFrg, int[] inv1, int[] inv2, boolean first) {
        double coord[][] = null;
        double coord2[][] = null;

        int at1 = -1, at1C = -1, at2 = -1, at2C = -1;
        int ind = 1;
        if (first) {
                ind = 0;
                coord = U.clone(frg1.coord);
                coord2 = frg2.coord;
                at1 = inv1[0];
                at1C = inv1[1];
                at2 = inv2[0];
                at2C = inv2[1];
        }
        else {
                coord = U.clone(frg2.coord);
                coord2 = frg1.coord;

                at1 = inv2[0];
                at1C = inv2[1];
                at2 = inv1[0];
                at2C = inv1[1];
        }
        // Only the hydrogen's position changes. Every other atom keeps the hydrogen-side
        // fragment's coordinates.
        setBondLength(coord[at1], coord[at1C], coord2[at2], coord2[at2C]);

        for(int i=0; i < resatoms.length; i++) {
          int iAt = involvedLists[ind][resatoms[i]];
          resFrg.coord[i][0] = coord[iAt][0];
          resFrg.coord[i][1] = coord[iAt][1];
          resFrg.coord[i][2] = coord[iAt][2];
        }

        return 0;
    }





  /**
   * Merges two fragment conformers. Matched atoms are weighted 0.5 and 0.5, so a matched atom at x
   * 1.0 and 1.2 ends at 1.1. A terminal hydrogen matched to a non-hydrogen gets weight 0 and its
   * partner weight 1, after the hydrogen's bond is stretched to the partner's length. The return
   * value of JQuatFit.quatfit over matchList becomes the fit quality. Unmatched atoms come from
   * their own fragment.
   */
  private double makeFuse(FuseCoord frg1, FuseCoord frg2, FuseCoord resFrg) {
        double[][] coord1 = U.clone(frg1.coord);
        double[][] coord2 = U.clone(frg2.coord);
        double weight[][] = new double[2][];

        weight[0] = new double[coord1.length];
        weight[1] = new double[coord2.length];

        for (int i = 0; i < weight[0].length; i++)
            weight[0][i] = 0.5;

        for (int i = 0; i < weight[1].length; i++)
            weight[1][i] = 0.5;
        int[][] cTab1, cTab2;

        cTab1 = frg1.m.getCtab();
        cTab2 = frg2.m.getCtab();
        for (int i = 0; i < matchList[0].length; i++) {
            int at1, at2;
            int at1Type, at2Type;
            int at1C, at2C;
            at1 = matchList[0][i];
            at2 = matchList[1][i];
            at1Type = frg1.m.getAtom(at1).getAtno();
            at2Type = frg2.m.getAtom(at2).getAtno();
            // a terminal hydrogen matched to a heavy atom takes the position
            // and bond length of the heavy atom
            if (at1Type == 1 && at1Type != at2Type && cTab1[matchList[0][i]].length == 1) {
                at1C = cTab1[at1][0];
                // The neighbour's frag2 position is found through its molecule atom index, since
                // matchList pairs only the hydrogen itself.
                at2C = involvedLists[1][frag1atoms[at1C]];
                weight[0][at1] = 0.0;
                weight[1][at2] = 1.0;
                setBondLength(coord1[at1], coord1[at1C], coord2[at2], coord2[at2C]);
            }
            if (at2Type == 1 && at2Type != at1Type && cTab2[matchList[1][i]].length == 1) {
                at2C = cTab2[at2][0];
                at1C = involvedLists[0][frag2atoms[at2C]];
                weight[1][at2] = 0.0;
                weight[0][at1] = 1.0;
                setBondLength(coord2[at2], coord2[at2C], coord1[at1], coord1[at1C]);
            }
        }

        // The merge below uses coord1 and coord2 as they are after quatfit.
        JQuatFit qf = new JQuatFit(coord1);
        double fit = qf.quatfit(coord2, matchList);

    for(int i=0; i < resatoms.length; i++) {
      int iAt1, iAt2;
      iAt1 = involvedLists[0][resatoms[i]];
      iAt2 = involvedLists[1][resatoms[i]];

      // Only atoms present in both fragments are blended, using the weights set above. All others
      // are copied from the fragment that has them.
      if (iAt1 >= 0 && iAt2 >= 0) {
          resFrg.coord[i][0] = coord1[iAt1][0] * weight[0][iAt1] + coord2[iAt2][0] * weight[1][iAt2];
          resFrg.coord[i][1] = coord1[iAt1][1] * weight[0][iAt1] + coord2[iAt2][1] * weight[1][iAt2];
          resFrg.coord[i][2] = coord1[iAt1][2] * weight[0][iAt1] + coord2[iAt2][2] * weight[1][iAt2];
      } else if (iAt1 >= 0) {
          resFrg.coord[i][0] = coord1[iAt1][0];
          resFrg.coord[i][1] = coord1[iAt1][1];
          resFrg.coord[i][2] = coord1[iAt1][2];
      } else {
          resFrg.coord[i][0] = coord2[iAt2][0];
          resFrg.coord[i][1] = coord2[iAt2][1];
          resFrg.coord[i][2] = coord2[iAt2][2];
      }
    }

    if (CleanArgs.doVerbose(2)) {
      ErrPrint.errPrint("Fragment #0:", frg1.m, coord1);
      ErrPrint.errPrint("Fragment #1:", frg2.m, coord2);
      ErrPrint.errPrint("Fragment #0:", resFrg.m, resFrg.coord);
   }

   return fit;

  }



  /**
   * Moves c1 along the cC1-c1 direction so that its distance from cC1
   * equals the distance between c2 and cC2.
   *
   * @param c1 the position to be moved
   * @param cC1 the atom c1 is bound to
   * @param c2 end of the reference bond
   * @param cC2 other end of the reference bond
   */
  void setBondLength(double[] c1, double[] cC1, double[] c2, double[] cC2) {
      double[] b = new double[c1.length];
      double l1 = 0, l2 = 0;
      for (int i = 0; i < c1.length; i++) {
          b[i] = c1[i] - cC1[i];
          l1 += b[i] * b[i];
          l2 += (c2[i] - cC2[i]) * (c2[i] - cC2[i]);
      }
      // sc scales the current bond vector. For example, a current length of 1.1 and a reference of
      // 1.54 give sc = 1.4. c1 is overwritten in place.
      double sc = Math.sqrt(l2 / l1);
      for (int i = 0; i < c1.length; i++) {
          c1[i] = cC1[i] + sc * b[i];
      }
  }


  /**
   * Entry ind[i] receives i, and all other entries stay -1. For example, len 6 and ind {5, 2} give
   * {-1, -1, 1, -1, -1, 0}. A repeated value keeps its last position.
   */
  int[] inverseIndeces(int len, int[] ind) {
    int i;
    int[] inverseInd = new int[len];
    for (i=0; i<len; i++) inverseInd[i] = -1;
    for (i=0; i<ind.length; i++) inverseInd[ind[i]] = i;
    return inverseInd;
  }

  /**
   * For each anchor with exactly one neighbour inside fragAtoms, records that neighbour's local
   * index in column 0 and the anchor's in column 1. Anchors with zero or several such neighbours
   * give no row. Columns 2 and 3 stay 0 until fillRestSubst fills them. cTab and anchors use
   * molecule atom indices.
   */
  int[][] substIndeces(int[][] cTab, int[] fragAtoms, int[] inverseInd, int[] anchors) {
    int a0, a1, iA, jA, i, j;
    int[][] sIndeces = null;
    int nNeighbors;
    int[] indPair;
    Vector substVec = new Vector();

    BitSet selected = new BitSet(cTab.length);
    for (i = 0; i < fragAtoms.length; i++)
      selected.set(fragAtoms[i]);

    // collect atoms that should be substituted:
    for (i = 0; i < anchors.length; i++) {
      iA = anchors[i];
      a0 = inverseInd[iA];
      nNeighbors = 0;
      a1 = -1;
      for (j = 0; j < cTab[iA].length; j++) {
        jA = cTab[iA][j];
        if (selected.get(jA)) {
          nNeighbors++;
          a1 = inverseInd[jA];
        }
      }
      if (nNeighbors == 1) {
        indPair = new int[2];
        indPair[0] = a1;
        indPair[1] = a0;
        substVec.add(indPair);
      }
    }

    sIndeces = new int[substVec.size()][4];
    for (i = 0; i < substVec.size(); i++) {
      indPair = (int[])substVec.get(i);
      sIndeces[i][0] = indPair[0];
      sIndeces[i][1] = indPair[1];
    }

    return sIndeces;
  }

  /**
   * Fills columns 2 and 3 with the other fragment's local index for the same molecule atoms as
   * columns 0 and 1. An atom the other fragment lacks gets -1.
   */
  void fillRestSubst(int[][] substInd, int[] fragAtoms, int[] inverseOther) {
    int i, j;
    int a, mA, s;
    for (i = 0; i < substInd.length; i++) {
      for (j = 0; j < 2; j++) {
        a = substInd[i][j];
        mA = fragAtoms[a];
        s = inverseOther[mA];
        substInd[i][j+2] = s;
      }
    }
  }

  /**
   * Passes each atom's local index in fragment 1 and in fragment 2 to U.appendUnique for the two
   * rows of commonPairs. Returns shift plus the new length of row 0.
   */
  int fillCommon(int shift, int[] common, int[] inverseInd1, int[] inverseInd2, int[][] commonPairs) {
    int i;
    int a0, a1;
    for (i = 0; i < common.length; i++) {
      a0 = inverseInd1[common[i]];
      a1 = inverseInd2[common[i]];
      commonPairs[0] = U.appendUnique(commonPairs[0], a0);
      commonPairs[1] = U.appendUnique(commonPairs[1], a1);
    }
    return shift + commonPairs[0].length;
  }


  /**
   * For every substitution variant of fragment 1 and every variant of fragment 2 checked against
   * it, applies substitutions, gathers common atoms, fits with FuseFragments.simpleFit and
   * reorders each fitted conformer into resatoms order. All results collect in coords, the atom
   * lists are restored, and true is returned in every case.
   */
  public boolean doFuse() {
    FindSubstitutions findTopologyOKFrags, findGeomOKFrags;
    FindSubstitutions.SubstFrag s1Frag, s2Frag;
    int[] inverseInd1, inverseInd2;
    int[] frag1atomsSave;
    int[] frag2atomsSave;
    int[] tmpInd;
    int[] resInd;
    int[][] subst1 = null;
    int[][] subst2 = null;
    int[][] common;
    int commonLen;
    double[][][] coordsTmp;
    Vector coordStore = new Vector();
    BitSet commonFlag;
    int indx;
    int ind1;
    int[][] cTab;
    int shift, i, j;

    debugPrintout debug = CleanArgs.getDebug();
    if (debug != null) {
      debug.incLevel("doFuse() method");
    }

    if (debug != null) {
      debug.println("do magic here...");
    }


    cTab = m.getCtab();

    frag1atomsSave = frag1atoms;  // can be modified it after applying
    frag2atomsSave = frag2atoms;  // FindTopologyOK etc., we need the original version

    Printouts.place3DApplet("Frag1 before FindSubstitutions (anchors/commons)", m.getOriginalMolCopy(),
                            frag1atoms, anchors1, fuseatoms, coords1, anchors1);
    findTopologyOKFrags = new FindSubstitutions(m.getOriginalMolCopy(), frag1atoms, fuseatoms, anchors1, coords1);
    if (debug != null) {
      debug.println("findTopologyOKFrags.dummyMode: " + findTopologyOKFrags.dummyMode);
      if (!findTopologyOKFrags.dummyMode) {
        debug.println("findTopologyOKFrags.centers.length: " + findTopologyOKFrags.centers.length);
      }
    }
    while(findTopologyOKFrags.hasNext()) {
      s1Frag = (FindSubstitutions.SubstFrag)findTopologyOKFrags.next();
      frag1atoms = s1Frag.frag1Atoms;
      coords1 = s1Frag.frag1Coords;
      inverseInd1 = inverseIndeces(cTab.length, frag1atoms);
      Printouts.place3DApplet("Frag2 before FindSubstitutions (anchors/commons)", m.getOriginalMolCopy(),
                              frag2atoms, anchors2, fuseatoms, coords2, anchors2);
      // This scan receives fragment 2's lists first. Below, each result's frag2Atoms and
      // frag2Coords are taken as fragment 1, and its frag1Atoms and frag1Coords as fragment 2.
      findGeomOKFrags = new FindSubstitutions(m.getOriginalMolCopy(), frag2atoms, frag1atoms, fuseatoms, anchors2, coords2, coords1);
      while(findGeomOKFrags.hasNext()) {
        commonLen = 0;
        s2Frag = (FindSubstitutions.SubstFrag)findGeomOKFrags.next();
        frag1atoms = s2Frag.frag2Atoms;
        coords1 = s2Frag.frag2Coords;
        frag2atoms = s2Frag.frag1Atoms;
        coords2 = s2Frag.frag1Coords;
        Printouts.place3DApplet("Frag1 FindSubstitutions (anchors/commons)", m.getOriginalMolCopy(),
                            frag1atoms, anchors1, fuseatoms, coords1, anchors1);
        Printouts.place3DApplet("Frag2 FindSubstitutions (anchors/commons)", m.getOriginalMolCopy(),
                            frag2atoms, anchors2, fuseatoms, coords2, anchors2);
        inverseInd2 = inverseIndeces(cTab.length, frag2atoms);




        if (anchors1 != null) {

          // build substitutions depending on result of invidual fragment

          subst1 = substIndeces(cTab, frag1atoms, inverseInd1, anchors1);
          fillRestSubst(subst1, frag1atoms, inverseInd2);

          if (debug != null) {

            debug.Tstart();

            debug.Trow();
            debug.TprintBC("Subst#");

            for (i = 0; i < 4; i++) {
              debug.TprintBC("" + i);
            }

            for (i = 0; i < subst1.length; i++) {
              debug.Trow();
              debug.TprintBC("" + i);

              for (j = 0; j < 4; j++) {
                debug.Tprint("" + subst1[i][j]);
              }
            }

            debug.Tstop();

            Printouts.place3DApplet("frag1 before subst", m.getOriginalMolCopy(), frag1atoms, coords1);
          }

          // Fragment 2's conformer 0 is the reference passed for fragment 1's substitutions.
          FuseFragments.doSubstitutions(coords1, coords2[0], subst1);

          if (debug != null) {
            Printouts.place3DApplet("frag1 after subst", m.getOriginalMolCopy(), frag1atoms, coords1);
          }
        }

        if (anchors2 != null) {
          // build substitutions depending on result of invidual fragment

          subst2 = substIndeces(cTab, frag2atoms, inverseInd2, anchors2);
          fillRestSubst(subst2, frag2atoms, inverseInd1);

          if (debug != null) {

            debug.Tstart();

            debug.Trow();
            debug.TprintBC("Subst2#");

            for (i = 0; i < 4; i++) {
              debug.TprintBC("" + i);
            }

            for (i = 0; i < subst2.length; i++) {
              debug.Trow();
              debug.TprintBC("" + i);

              for (j = 0; j < 4; j++) {
                debug.Tprint("" + subst2[i][j]);
              }
            }

            debug.Tstop();

            Printouts.place3DApplet("frag2 before subst", m.getOriginalMolCopy(), frag2atoms, coords2);
          }

          // Fragment 1's conformer 0, already substituted above when anchors1 is present, is the
          // reference here.
          FuseFragments.doSubstitutions(coords2, coords1[0], subst2);

          if (debug != null) {
            Printouts.place3DApplet("frag2 after subst", m.getOriginalMolCopy(), frag2atoms, coords2);
          }
        }

        // now collect common atoms

        common = new int[2][0];
        for (i = 0; i < common[0].length; i++) {
          common[0][i] = -1;
          common[1][i] = -1;
        }

        shift = 0;

        // Common atoms are the fuse atoms, followed by anchors1 and then anchors2 when present,
        // each stored as a pair of local indices.
        shift = fillCommon(shift, fuseatoms, inverseInd1, inverseInd2, common);

        if (debug != null) {
          debug.println("common #1:");
          debug.printVector(common[0]);
          debug.printVector(common[1]);
        }

        if (anchors1 != null) {
          shift = fillCommon(shift, anchors1, inverseInd1, inverseInd2, common);

          if (debug != null) {
            debug.println("common #2:");
            debug.printVector(common[0]);
            debug.printVector(common[1]);
          }
        }

        if (anchors2 != null) {
          shift = fillCommon(shift, anchors2, inverseInd1, inverseInd2, common);

          if (debug != null) {
            debug.println("common #3:");
            debug.printVector(common[0]);
            debug.printVector(common[1]);
          }
        }


        commonLen = shift;
        // coordsTmp holds one fitted conformer per entry, and its rows are read through resInd
        // below.
        coordsTmp = FuseFragments.simpleFit(coords1, coords2, common, multiFit);

        if (debug != null) {
          Printouts.place3DApplet("frag1 after qFit", m.getOriginalMolCopy(), frag1atoms, coords1, anchors1);
          Printouts.place3DApplet("frag2 after qFit", m.getOriginalMolCopy(), frag2atoms, coords2, anchors2);
        }

        // frag2 atoms not in common follow the frag1 atoms in the fitted coordinates
        tmpInd = new int[frag2atoms.length];
        commonFlag = new BitSet(frag2atoms.length);
        for (i = 0; i < common[1].length; i++)
          commonFlag.set(common[1][i]);

        indx = 0;
        // For example, with 6 frag1 atoms and frag2 atoms 0 to 3 where atom 1 is common, tmpInd
        // becomes {6, -1, 7, 8}.
        for (i = 0; i < tmpInd.length; i++) {
          tmpInd[i] = -1;
          if (!commonFlag.get(i)) {
            tmpInd[i] = indx + frag1atoms.length;
            indx++;
          }
        }

        resInd = new int[resatoms.length];
        // A result atom found in fragment 1 uses its frag1 row. Otherwise it uses its frag2 row,
        // shifted through tmpInd.
        for (i = 0; i < resatoms.length; i++) {
          if (inverseInd1[resatoms[i]] != -1) {
            resInd[i] = inverseInd1[resatoms[i]];
          } else {
            ind1 = inverseInd2[resatoms[i]];
            resInd[i] = tmpInd[ind1];
          }
        }

        if (debug != null) {
          debug.println("fuseAtoms");
          debug.printVector(fuseatoms);
          debug.println("frag1:");
          debug.printVector(frag1atoms);
          debug.println("frag1 inverse:");
          debug.printVector(inverseInd1);
          debug.println("anchors1:");
          debug.printVector(anchors1);
          debug.println("frag1 common:");
          debug.printVector(common[0]);
          debug.println("frag2:");
          debug.printVector(frag2atoms);
          debug.println("frag2 inverse:");
          debug.printVector(inverseInd2);
          debug.println("anchors2:");
          debug.printVector(anchors2);
          debug.println("frag2 common:");
          debug.printVector(common[1]);
          debug.println("result:");
          debug.printVector(resatoms);
          debug.println("tmpInd:");
          debug.printVector(tmpInd);
          debug.println("resInd:");
          debug.printVector(resInd);
        }


        // The mismatch is only printed. The copy below still runs with resatoms.length rows.
        if (coordsTmp[0].length != resatoms.length) {
          System.err.println("Consistency error in FragFragFuser:" + coordsTmp[0].length + "!=" + resatoms.length);
        }

        for (i = 0; i < coordsTmp.length; i++) {
          double[][] cRes = new double[coordsTmp[0].length][];
          for (j = 0; j < resatoms.length; j++) {
            // Rows are assigned by reference, so cRes shares them with coordsTmp.
            cRes[j] = coordsTmp[i][resInd[j]];
          }
          coordStore.add(cRes);
        }
      }
    }

    coords = new double[coordStore.size()][][];

    for(i=0; i < coordStore.size(); i++) {
      coords[i] = ((double[][])coordStore.get(i));
    }

    Printouts.place3DApplet("Fused results)", m.getOriginalMolCopy(), resatoms, anchors1, fuseatoms, coords, anchors2);

    frag1atoms = frag1atomsSave;  // restore the original atom lists
    frag2atoms = frag2atomsSave;

    if (debug != null) {
      debug.decLevel();
    }

    return true;
  }




  /**
   * Returns the array last set by invokeBuild or doFuse. It is null until one of them has produced
   * results.
   */
  public double[][][] getCoords() {
        return coords;
  }

}
