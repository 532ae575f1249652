package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;

public class WishList {

  public myList wl = null;
  public myList pwl = null;
  public myMolecule mol;
  public debugPrintout debug;

  /**
   * The number of the selected atom for which wishes are stored.
   */
  public int atomNo = 0;

  /**
   * The fragment number, to which the selected atom belongs.
   * It is used to restrict the bonds to the fragment (torsions cannot
   * be found out of the given fragment).
   */
  public int fragNo = 0;

  // fragment details of the molecule

  public FragmentStore frag = null;

  public void groupByTarget(debugPrintout debug, FragmentAtomFuseStore fuseStore) {
    if (debug!=null) {
      debug.printBC("Group wishes by target");
      debug.println("Find best target");
    }

    int no = -1;
    int neighs = -1;
    for(int i=0;i<getSize();i++) {
      WishListItem w = getWish(i);
      if (w.type != WishListItem.T_BLEN) continue;
      
      if (debug != null) {
        debug.println("Check wish:");
        w.printout(debug);
      }
      
      int ta = w.getTargetAtom();
      int pn = 0;
      for(int j=0;j<mol.ctab[ta].length;j++) {
        // find the number of neighbours which are already placed
        if (fuseStore.atomToFragmentA[mol.ctab[ta][j]]!=-1) pn++;
        
        // compare by the number of placed neighbours
        if (no==-1 || pn>neighs) {

          if (debug!=null) {
            debug.println("New target: "+ta+" with placed neighbors: "+pn);
          }

          no = ta;
          neighs = pn;
        }
      }
    }

    // Partition the list in place so that every wish whose connected atom is the chosen target
    // comes first. nopri is the first slot not yet holding such a wish, and pri is the next
    // matching wish after it. The order among the moved wishes is not kept.
    int nopri = 0;
    int pri = 0;
    while(nopri<getSize() && getWish(nopri).getConnectedAtom()==no) nopri++;
    pri = nopri;
    while(pri<getSize() && getWish(pri).getConnectedAtom()!=no) pri++;

    // rearrangement

    while(nopri<getSize() && pri<getSize()) {
      wl.swap(pri,nopri);

      nopri++;
      while(nopri<getSize() && getWish(nopri).getConnectedAtom()==no) nopri++;
      pri = nopri;
      while(pri<getSize() && getWish(pri).getConnectedAtom()!=no) pri++;
    }
  }

  /**
   * Collect and store all wishes for the torsion builder
   * about the atom atom of molecule mol.
   *
   * @param molecule  the molecule
   * @param atom     the selected atom for which the wishes are stored
   * @param fragment number of the fragment to which the atom belongs
   *             (all wishes are restricted to this fragment)
   **/
  
  public WishList(myMolecule molecule, int atom, int fragment, FragmentStore fragStore, debugPrintout dbgPrintout) {
    mol = molecule;
    atomNo = atom;
    fragNo = fragment;
    frag = fragStore;

    // debug is set only when printing is on. The methods below test only for null, so this keeps
    // all trace work off when printing is off.
    if (dbgPrintout != null) {
      if (dbgPrintout.getWillPrint()) {
        debug = dbgPrintout;
      }
    }
    else {
      dbgPrintout = null;
    }

    // Bonds go in first, then angles, then torsions. getSize(), and isDefinedFor() called from
    // saveAngles, depend on the wishes added before them.
    wl = new myList(20);

    // BONDS

    saveBonds();

    // BOND ANGLES

    saveAngles();

    // TORSION ANGLES

    saveTorsions();

  }

  /**
   * Create list of participants
   */
  public void saveParticipants() {
    if (debug != null) {
      debug.printBC("Save participant wishes");
    }

    pwl = new myList(20);

    saveParticipantAngles();
    saveParticipantTorsions();
  }

  /**
   * Save bond type wishes (bonds).
   */
  public void saveBonds() {
    int at_1;

    if (debug != null) {
      debug.printBC("Look for bonds between " + atomNo + " - fragment # " + fragNo);
    }

    for (int i = 0; i < mol.ctab[atomNo].length; i++) {
      at_1 = mol.ctab[atomNo][i];

      // Only neighbours in the same fragment get a bond wish; fcmd maps each atom to its fragment.
      if (frag.fcmd[at_1] == fragNo) {
        WishListItem wli = new WishListItem(atomNo, at_1, mol.getBlen(atomNo, at_1));
        wl.add(wli);

        if (debug != null) {
          wli.printout(debug);
        }
      }
    }
  }

  /**
   * Print out the permutatiom table to the trace.
   * One row of the table means one wish item.
   *
   * @param no     array containing numbers for wish items
   * @param sp     an array containing sorting values (numbers)
   *               for wish items, as created by <code>getSSpInfo()</code>
   * @param Ubase  base value of the unused sorting field
   * @param M2D    bit mask for the 2D field
   * @param B2D    the base value of the 2D field
   * @param M1D    bit mask for the 1D field
   * @param debug  printout parameters
   */
  public void printoutPermutationTable(int[] no, int[] sp, int Ubase, int M2D, int B2D, int M1D, debugPrintout debug) {
    int k, j, i;
    String s;

    if (debug != null) {
      if (!debug.getWillPrint()) return;
    }
    else return;
    
    // create block

    debug.Tstart();
    debug.Trow();
    debug.TprintBC(1, 7, "Permutation table ");
    debug.Trow();
    debug.TprintBC(2, 1, "NO");
    debug.TprintBC(2, 1, "P");
    debug.TprintBC(2, 1, "Bat");
    debug.TprintBC(2, "2D");
    debug.TprintBC(2, "1D");
    debug.Trow();
    debug.TprintBC("value");
    debug.TprintBC("bits");
    debug.TprintBC("value");
    debug.TprintBC("bits");

    for (i = 0; i < no.length; i++) {
      debug.Trow();
      debug.TprintBC(""+i);
      debug.TprintBC(""+sp[i]);

      // The unused field holds the middle atom number; see how sp is built in saveAngles.
      debug.Tprint(""+sp[i]/Ubase);

      // print out 2D bit mask information

      k = (sp[i] & M2D) / B2D;
      debug.Tprint(""+k);

      s = "";
      j = 0;
      while (k != 0) {
        if ((k & 1) != 0) {
          s = j + " " + s;
        }
        j++;
        k /= 2;
      }
      debug.Tprint(s);

      // print out 1D bit mask information

      k = (sp[i] & M1D);
      debug.Tprint(""+k);

      s = "";
      j = 0;
      while (k != 0) {
        if ((k & 1) != 0) {
          s = j + " " + s;
        }
        j++;
        k /= 2;
      }
      debug.Tprint(s);
    }

    debug.Tstop();
  }

  /**
   * Asks if there is already a wish created between atom1 and atom2,
   * one of them being the target atom and the other the first atom
   * of the wish.
   * 
   * @return boolean value indicating if wish is found
   */
  public boolean isDefinedFor(int atom1, int atom2) {
    for(int i=0;i<getSize();i++) {
      WishListItem w = getWish(i);
      // The pair is matched in either direction, between the first atom and the target atom.
      if ((atom2==w.getTargetAtom() && atom1==w.atoms[0]) || (atom1==w.getTargetAtom() && atom2==w.atoms[0])) return true;
    }
    return false;
  }

  /**
   * Save bond angle type wishes.
   */
  public void saveAngles() {
    int no[], sp[], tmp, Ubase, M2D, B2D, M1D, ov1Dw, ov2Dw;
    int cNta, cN2d, cN1d, nta, n2d, n1d, cand;
    boolean newCandidate;
    WishListItem wli;
    int at_1, at_2;

    if (debug != null) {
      debug.printBC("Look for bond angle info between " + atomNo + " - fragment # " + fragNo);
    }

    // I. round: fill temporary angle list for neighbours with at most four connections

    if (debug != null) {
      debug.println("Round1: fill temporary list");
    }

    myList tmpList = new myList(20);

    for (int i = 0; i < mol.ctab[atomNo].length; i++) {
      at_1 = mol.ctab[atomNo][i];
      // Neighbours with at most four connections go first, so their angle wishes come before those
      // of more highly connected neighbours in the temporary list.
      if (mol.ctab[at_1].length>4) continue;
      for (int j = 0; j < mol.ctab[at_1].length; j++) {
        at_2 = mol.ctab[at_1][j];

        if (at_2 != atomNo && frag.fcmd[at_2] == fragNo) {
          // With OPT_CP_SKIP_NONPLACED_WISHES set, the middle atom must also lie in the fragment.
          // Otherwise it may lie outside, and the flag passed to the wish records which case
          // applies.
          if (!Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || frag.fcmd[at_1] == fragNo) {


            // Skip the angle when a bond-type wish already links atomNo and at_2, such as a ring
            // closure. Angle wishes already in wl count too, but the ones in tmpList do not, so
            // two paths through different middle atoms can both add an angle to the same at_2.
            if (!isDefinedFor(atomNo,at_2)) {
              wli = new WishListItem(atomNo, at_1, at_2, (frag.fcmd[at_1] == fragNo), mol.getBangl(atomNo, at_1, at_2));
              tmpList.add(wli);

              if (debug != null) {
                debug.println("Add to temporary list:");
                wli.printout(debug);
              }
            } else {
              if (debug != null) {
                debug.println("There is a defined wish for "+atomNo+" - "+at_2+" metrid.");
              }
            }
            
            
          } // end of third if
        } // end of second if
      } // end of second loop (j)
    } // end of first loop (i)

    // I/B round: the same for neighbours with more than four connections

    for (int i = 0; i < mol.ctab[atomNo].length; i++) {
      at_1 = mol.ctab[atomNo][i];
      if (mol.ctab[at_1].length<=4) continue;
      for (int j = 0; j < mol.ctab[at_1].length; j++) {
        at_2 = mol.ctab[at_1][j];

        if (at_2 != atomNo && frag.fcmd[at_2] == fragNo) {
          if (!Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || frag.fcmd[at_1] == fragNo) {

            if (!isDefinedFor(atomNo,at_2)) {
              wli = new WishListItem(atomNo, at_1, at_2, (frag.fcmd[at_1] == fragNo), mol.getBangl(atomNo, at_1, at_2));
              tmpList.add(wli);

              if (debug != null) {
                debug.println("Add to temporary list:");
                wli.printout(debug);
              }
            } else {
              if (debug != null) {
                debug.println("There is a defined wish for "+atomNo+" - "+at_2+" metrid.");
              }
            }
            
            
          } // end of third if
        } // end of second if
      } // end of second loop (j)
    } // end of first loop (i)

    // II. round: create sort numbers for angle wishes

    int angles = tmpList.size();
    no = new int[angles];
    sp = new int[angles];

    Ubase = mol.getSSpUnusedBase();
    M2D = mol.getSSp2DMask();
    M1D = mol.getSSp1DMask();
    B2D = mol.getSSp2DBase();

    for (int i = 0; i < tmpList.size(); i++) {
      no[i] = i;
      wli = (WishListItem)tmpList.get(i);
      // Sort key: the middle atom times Ubase plus the bit info from getSSpInfo. Example with
      // Ubase 1000, middle atom 7 and info 37: 7037, and 7037 / 1000 gives back 7. This holds only
      // while the info stays below Ubase.
      sp[i] = wli.atoms[1] * Ubase + mol.getSSpInfo(wli.atoms[1], wli.getTargetAtom());
    }

    if (debug != null) {
      printoutPermutationTable(no, sp, Ubase, M2D, B2D, M1D, debug);
    }

    // III. round: sort sort numbers for angle wishes

    for (int ius = 1; ius < no.length; ius++) { // ius - insertion border
      cand = -1;
      nta = 999;
      n2d = 999;
      n1d = 999;

      for (int i = ius; i < no.length; i++) // i - candidate for ius
      {
        cNta = cN2d = cN1d = 0;

        for (int j = 0; j < ius; j++) // j - assigned wishes
        {
          // Only wishes whose sort value shares the same quotient by Ubase are compared, i.e. the
          // same atoms[1], since sp was built as atoms[1] * Ubase plus the sort info; wishes
          // through different neighbours never count as overlapping.
          if (sp[i] / Ubase == sp[j] / Ubase) {
            cNta++;

            // 2D overlap

            ov2Dw = mol.calculateOverlap(sp[i], sp[j], M2D);

            // 1D overlap

            ov1Dw = mol.calculateOverlap(sp[i], sp[j], M1D);

            if (cN2d < ov2Dw) {
              cN2d = ov2Dw;
            }
            if (cN1d < ov1Dw) {
              cN1d = ov1Dw;
            }
          }
        } // end of round j

        newCandidate = false;

        // A candidate with no placed wish on the same neighbour wins outright, but a later
        // candidate may still replace it. The 1D overlap is compared first and the 2D overlap only
        // breaks ties. The start value 999 makes the first candidate always accepted, so cand is
        // never -1 at the swap when ius is below no.length.
        if (cNta == 0) {
          newCandidate = true;
        } else if (cN1d < n1d) {
          newCandidate = true;
        } else if (cN1d == n1d && cN2d < n2d) {
          newCandidate = true;
        }

        if (newCandidate) {
          cand = i;
          nta = cNta;
          n1d = cN1d;
          n2d = cN2d;
        }
      } // end of round i

      // Found an insertion candidate
      // Swap wishes ius and cand

      tmp = sp[cand];
      sp[cand] = sp[ius];
      sp[ius] = tmp;

      tmp = no[cand];
      no[cand] = no[ius];
      no[ius] = tmp;
    } // end of round ius

    // 3.b. round:  load sorted angle wishes

    if (debug != null) {
      printoutPermutationTable(no, sp, Ubase, M2D, B2D, M1D, debug);
    }

    for (int i = 0; i < no.length; i++) {
      wl.add((WishListItem)tmpList.get(no[i]));
    }
  }

  /**
   * Create participants as bond angle type wishes for all bond
   * angles centered at atom "atomNo".
   *
   * The main results of this method are to fill list "pwl"
   * with created wishes.
   */
  public void saveParticipantAngles() {
    int at_1, at_2;
    WishListItem wli;

    if (debug != null) {
      debug.printBC("Look for participant bond angle info between " + atomNo + " - fragment # " + fragNo);
    }

    for (int i = 0; i < mol.ctab[atomNo].length; i++) {
      at_1 = mol.ctab[atomNo][i];

      // j starts at i + 1, so each unordered pair of neighbours gives exactly one angle centred on
      // atomNo.
      for (int j = i + 1; j < mol.ctab[atomNo].length; j++) {
        at_2 = mol.ctab[atomNo][j];

        if (frag.fcmd[at_1] == fragNo && frag.fcmd[at_2] == fragNo) {
          wli = new WishListItem(at_1, atomNo, at_2, mol.getBangl(at_1, atomNo, at_2));
          pwl.add(wli);

          if (debug != null) {
            debug.println("Add to participants list:");
            wli.printout(debug);
          }
        }
      }
    }
  }

  /**
   * Classify torsion between at_0, at_1, at_2 and at_3 atoms.
   *
   * @param ret the torsion type is returned in ret[0],
   *            the torsion priority in ret[1]
   */
  public void classifyTorsion(int at_0, int at_1, int at_2, int at_3, int[] ret) {
    int t = 0;
    
    // I. basic parameters

    boolean hyb1SP3 = mol.isHybSP3(at_1);
    boolean hyb2SP3 = mol.isHybSP3(at_2);

    boolean ar_0_1 = myMolecule.isSet(mol.bdesc[mol.bonds[at_0][at_1]], 8);
    boolean ar_1_2 = myMolecule.isSet(mol.bdesc[mol.bonds[at_1][at_2]], 8);
    boolean ar_2_3 = myMolecule.isSet(mol.bdesc[mol.bonds[at_2][at_3]], 8);

    int r01, r12;
    boolean cr_1_2 = false;
    boolean csr_1_2 = false;
    boolean cr_1_3 = false;
    boolean csr_1_3 = false;
    boolean cr_2_3 = false;
    boolean csr_2_3 = false;

    // A ring is common to atoms 0, 1 and 3 (cr_1_3) or to 0, 1 and 2 (cr_1_2) when all of them
    // list it in atomToRing. Ring flag bit 2 marks a small ring. Example: in benzene, four
    // consecutive ring atoms give cr_1_3 = true.
    for (int ra0 = 0; ra0 < mol.rings[at_0]; ra0++) {
      r01 = mol.atomToRing[at_0][ra0];

      for (int ra1 = 0; ra1 < mol.rings[at_1]; ra1++) {
        if (mol.atomToRing[at_1][ra1] == r01) {
          for (int ra2 = 0; ra2 < mol.rings[at_2]; ra2++) {
            if (r01 == mol.atomToRing[at_2][ra2]) {
              cr_1_2 = true;
              if ((mol.ringflags[r01] & 2) != 0) {
                csr_1_2 = true;
              }
            }
          }

          for (int ra3 = 0; ra3 < mol.rings[at_3]; ra3++) {
            if (r01 == mol.atomToRing[at_3][ra3]) {
              cr_1_3 = true;
              if ((mol.ringflags[r01] & 2) != 0) {
                csr_1_3 = true;
              }
            }
          }
        }
      }
    }

    for (int ra1 = 0; ra1 < mol.rings[at_1]; ra1++) {
      r12 = mol.atomToRing[at_1][ra1];

      for (int ra2 = 0; ra2 < mol.rings[at_2]; ra2++) {
        if (mol.atomToRing[at_2][ra2] == r12) {
          for (int ra3 = 0; ra3 < mol.rings[at_3]; ra3++) {
            if (r12 == mol.atomToRing[at_3][ra3]) {
              cr_2_3 = true;
              if ((mol.ringflags[r12] & 2) != 0) {
                csr_2_3 = true;
              }
            }
          }
        }
      }
    }

    // II. debug output

    if (debug != null) {
      debug.printB("Torsion parameters:");

      debug.Tstart();

      debug.Trow();
      debug.TprintBC("Atoms (AUP first):");
      debug.TprintC(2, "" + at_0);
      debug.TprintC(2, "" + at_1);
      debug.TprintC(2, "" + at_2);
      debug.TprintC(2, "" + at_3);

      debug.Trow();
      debug.TprintBC("Is SP3 state:");
      debug.TprintC(2, "?");
      debug.TprintC(2, "" + hyb1SP3);
      debug.TprintC(2, "" + hyb2SP3);
      debug.TprintC(2, "?");

      debug.Trow();
      debug.TprintBC("Bond aromaticity:");
      debug.TprintC(1, "");
      debug.TprintC(2, "" + ar_0_1);
      debug.TprintC(2, "" + ar_1_2);
      debug.TprintC(2, "" + ar_2_3);
      debug.TprintC(1, "");

      debug.Tstop();

      debug.Tstart();

      debug.Trow();
      debug.TprintBC(4, "Common ring flags");

      debug.Trow();
      debug.TprintBC("Bonds:");
      debug.TprintBC("1-2");
      debug.TprintBC("1-3");
      debug.TprintBC("2-3");

      debug.Trow();
      debug.TprintBC("Have common ring:");
      debug.TprintBC("" + cr_1_2);
      debug.TprintBC("" + cr_1_3);
      debug.TprintBC("" + cr_2_3);

      debug.Trow();
      debug.TprintBC("Have common small ring:");
      debug.TprintBC("" + csr_1_2);
      debug.TprintBC("" + csr_1_3);
      debug.TprintBC("" + csr_2_3);

      debug.Tstop();
    }

    // III. torsion type is determined

    // 1. common aromatic ring torsions

    if (cr_1_3 & ar_0_1 & ar_1_2 & ar_2_3) {
      if (csr_1_3) {
        t = -8; // common small ring
      } else {
        t = -7; // common ring
      }

    } else if ((!hyb1SP3 && hyb2SP3) || (hyb1SP3 && !hyb2SP3)) { // 2. SP2-SP3 torsions

      t = -3;

    } else if (myMolecule.isSet(mol.bdesc[mol.bonds[at_1][at_2]], myMoleculeConstants.B_R_INSMALLRING) && cr_1_3) { // 3. small ring torsions

      t = -4;

    } else if (hyb1SP3 && hyb2SP3) { // 4. SP3 - SP3 torsions

      t = -2;

    } else if (!hyb1SP3 && !hyb2SP3) { // 5. SP2-SP2 torsions

      if (ar_1_2) { // aromatic central bond

        // ===============================================================
        // CHECK IF CIS AND TRANS TORSIONS CAN BE ASSIGNED
        // ===============================================================

        boolean canCIS = true;
        boolean canTRANS = true;
        boolean canSPAN = false;

        if (!ar_0_1 && !ar_2_3) { // neither outer bond is aromatic

          // CISTRANS-1

          canCIS = true;
          canTRANS = false;
        }

        // both outer bonds are aromatic, decided by the rings

        else if (ar_0_1 && ar_2_3) {
          if (cr_1_3) { // common ring

            // CISTRANS-2

            canCIS = true;
            canTRANS = false;
          }


          // no common ring on the 1-2 and 2-3 sides

          else if (!cr_1_2 && !cr_2_3) {

            // CISTRANS-3

            canCIS = true;
            canTRANS = false;
            canSPAN = true;
          }


          // otherwise

          else {

            // CISTRANS-4

            canCIS = false;
            canTRANS = true;
            canSPAN = true;
          }
        }

        // ====================================
        // CREATION
        // ====================================

        int ctopt = -1; // used when both or neither are possible


        if ((canCIS && !canTRANS)) { // cis

          if (canSPAN) {
            ctopt = -9;
          } else {
            ctopt = -5;
          }
        } else if ((!canCIS && canTRANS)) { // trans

          if (canSPAN) {
            ctopt = -10;
          } else {
            ctopt = -6;
          }
        }

        t = ctopt;
      }

      // non-aromatic sp2-sp2 (single or double bond)

      else if (mol.isSingle(at_1, at_2)) { // single bond

        t = -11;
      } else { // double bond

        t = -1;
      }
    }

    int flag = 0;

    if (debug != null) {
      debug.printB("Assign priority:");
    }

    // 1. create flag value (priority)

    if (!hyb1SP3 && !hyb2SP3) {
      flag = 1;

      if (debug != null) {
        debug.println("SP2-SP2");
      }
    }

    if (ar_1_2) {
      flag = 2;

      if (debug != null) {
        debug.println("Aromatic bond");
      }
    }

    if (cr_1_3) {
      flag = 3;

      if (debug != null) {
        debug.println("Common ring");
      }
    }

    if (csr_1_3) {
      flag = 4;

      if (debug != null) {
        debug.println("Common small ring");
      }
    }

    // The mixed use of & and && gives the same result here because all operands are plain booleans
    // with no side effects.
    if (cr_1_3 & !hyb1SP3 && !hyb2SP3) { // common ring with SP2-SP2
      flag = 5;

      if (debug != null) {
        debug.println("Common ring with SP2-SP2");
      }
    }

    if (csr_1_3 & !hyb1SP3 && !hyb2SP3) { // common small ring with SP2-SP2
      flag = 6;

      if (debug != null) {
        debug.println("Common small ring with SP2-SP2");
      }
    }

    if (cr_1_3 & ar_0_1 & ar_1_2 & ar_2_3) { // common aromatic ring
      flag = 7;

      if (debug != null) {
        debug.println("Common aromatic ring");
      }
    }

    if (csr_1_3 & ar_0_1 & ar_1_2 & ar_2_3) { // common aromatic small ring
      flag = 8;

      if (debug != null) {
        debug.println("Common aromatic small ring");
      }
    }

    ret[0] = t;
    ret[1] = flag;
  }

  /**
   * Save torsion angle type wishes.
   */
  public void saveTorsions() {
    WishListItem wli = null;
    int at_1, at_2, at_3;
    boolean valid_at_1, valid_at_2;

    if (debug != null) {
      debug.printBC("Look for torsion info between " + atomNo + " - fragment # " + fragNo);
    }

    for (int i = 0; i < mol.ctab[atomNo].length; i++) {
      at_1 = mol.ctab[atomNo][i];
      // The middle atoms must be SP2 or SP3 and, when the option is set, lie in the fragment. Only
      // the end atom at_3 must always lie in the fragment.
      valid_at_1 = !Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || frag.fcmd[at_1] == fragNo;
      if (!valid_at_1) continue;
      if (!mol.isHybSP2(at_1) && !mol.isHybSP3(at_1)) continue;

      for (int j = 0; j < mol.ctab[at_1].length; j++) {
        at_2 = mol.ctab[at_1][j];
        valid_at_2 = !Clean3D.OPT_CP_SKIP_NONPLACED_WISHES || frag.fcmd[at_2] == fragNo;
        if (!valid_at_2) continue;
        if (!mol.isHybSP2(at_2) && !mol.isHybSP3(at_2)) continue;
        // A chain that runs back to atomNo is not a torsion.
        if (at_2 == atomNo) continue;

        for (int k = 0; k < mol.ctab[at_2].length; k++) {
          at_3 = mol.ctab[at_2][k];

          // a--X-Y--b // atomNo, at_1, at_2, at_3, 

          if (at_3 != atomNo && at_3 != at_1 && frag.fcmd[at_3] == fragNo) {
            wli = null;

            int pa[] = new int[2];
            classifyTorsion(atomNo, at_1, at_2, at_3, pa);

            wli = new WishListItem(atomNo, at_1, at_2, at_3, (frag.fcmd[at_1] == fragNo), (frag.fcmd[at_2] == fragNo), pa[0]);
            wli.priority = pa[1];
            // Torsion wishes are added sorted by priority, not in the order they are found.
            addWithPriority(wli);

            if (debug != null) {
              debug.printB("Wish assigned:");
              wli.printout(debug);
            }
          } // end of if
        } // end of third for
      } // end of second for
    } // end of first for
  }  // end of method

  /**
   * Create participants as torsion angle type wishes for all torsion
   * angles having atom "atomNo" as the second atom.
   *
   * The main results of this method are to fill list "pwl"
   * with created wishes.
   */
  public void saveParticipantTorsions() {
    int at_0, at_1, at_2, at_3;
    WishListItem wli;
    boolean valid_at_0, valid_at_2, valid_at_3;

    if (debug != null) {
      debug.printBC("Look for participant torsion info between " + atomNo + " - fragment # " + fragNo);
    }

    for (int i = 0; i < mol.ctab[atomNo].length; i++) {
      at_0 = mol.ctab[atomNo][i];
      valid_at_0 = frag.fcmd[at_0] == fragNo;
      if (!valid_at_0) continue;

      // Here atomNo is the second atom of the torsion, not the first as in saveTorsions.
      at_1 = atomNo;

      for (int j = 0; j < mol.ctab[at_1].length; j++) {
        at_2 = mol.ctab[at_1][j];
        valid_at_2 = frag.fcmd[at_2] == fragNo && at_2 != at_0;
        if (!valid_at_2) continue;

        for (int k = 0; k < mol.ctab[at_2].length; k++) {
          at_3 = mol.ctab[at_2][k];

          // a--X-Y--b // at_0, at_1, at_2, at_3, 

          valid_at_3 = frag.fcmd[at_3] == fragNo && at_3 != at_0 && at_3 != at_1;
          if (!valid_at_3) continue;
          wli = null;

          int pa[] = new int[2];
          classifyTorsion(at_0, at_1, at_2, at_3, pa);
          wli = new WishListItem(at_0, at_1, at_2, at_3, pa[0]);
          pwl.add(wli);

          if (debug != null) {
            debug.printB("Wish assigned:");
            wli.printout(debug);
          }
        } // end of third for
      } // end of second for
    } // end of first for
  }  // end of method

  /**
   * Printout the wish lists.
   */
  public void printout() {
    if (debug != null) {
      debug.printBC("Wish list");

      for (int i = 0; i < wl.size(); i++) {
        ((WishListItem)wl.get(i)).printout(debug);
      }

      if (pwl != null) {
        debug.printBC("Participants list");

        for (int i = 0; i < pwl.size(); i++) {
          ((WishListItem)pwl.get(i)).printout(debug);
        }
      }
    }
  }

  /**
   * Return with the number of the available general wishes.
   */
  public int getSize() {
    return wl.size();
  }

  /**
   * Return with the number of the available participant wishes.
   */
  public int getPSize() {
    // pwl is null until saveParticipants() has run.
    return pwl.size();
  }

  /**
   * Return with a general wish.
   *
   * @param n the number of the wish (negative for participant wishes)
   */
  public WishListItem getWish(int n) {
    // Negative indices address participants: -1 maps to pwl entry 0, and -2 maps to entry 1.
    if (n >= 0) {
      return (WishListItem)wl.get(n);
    } else {
      return (WishListItem)pwl.get(-n - 1);
    }
  }

  /**
   * Return with a participant wish.
   *
   * @param n the number of the participant wish
   */
  public WishListItem getPWish(int n) {
    return (WishListItem)pwl.get(n);
  }

  /**
   * Add a new wish to the wishlist. Position of the wish is according to
   * the priority.
   */
  public void addWithPriority(WishListItem wli) {
    wl.add(wli);

    int i, j;
    WishListItem tmp, last, beforelast;

    // arrange wish by wish priorities

    for (i = wl.size() - 1, j = i - 1, last = null, beforelast = null; i > 0;
        i--, j--, last = null, beforelast = null) {
      boolean swap = false;

      last = getWish(i);
      beforelast = getWish(j);

      if (last.type == beforelast.type) {
        if (last.priority > beforelast.priority) {
          swap = true;

          tmp = last;
          wl.replace(i, beforelast);
          wl.replace(j, tmp);
        }
      }

      if (!swap) {
        break;
      }
    }
  }
}
