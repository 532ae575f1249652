package beldetia.calculations;

public class pKa extends Charge {

  /**
   * Holds sphereSize atoms filled by getAtomDistances; dist gives each one's distance from the
   * centre atom.
   */
  protected int[] sphere;
  protected int[][] pkaAcidType = null;
  protected int[][] pkaBasicType = null;
  protected int [] pkaActiveAtoms = null;
  protected double [] mpk0 = null;

  protected int [] hbtAIndex = null;
  protected int pkaAtomCount;

  /**
   * Rows are reached through hbtAIndex; -1 in a column means no partner or flag is set yet, as the
   * checks below assume.
   */
  protected int [][] HBT = null;
  protected int [] dist = null;


  protected int sphereSize;

  private int logPHBondCounter = 0;
  private int COOH15_COOH15 = 15;



  private void setCarboxylCN(int oh) {

    int b = pkaAcidType[oh][4];
    int alpha1 = pkaAcidType[oh][3];
    boolean find = false;
    int alpha2 = -1;
    int ai2 = -1;
    int nb = -1;
    int ct;
    int c15ID = -1;

    // Stops at the first neighbour of b, other than alpha1, joined by a double or higher bond; the
    // scan below walks the other neighbours of that atom.
    for (int i = 0; i < cHtab[b].length && !find; i++) {
      nb = cHtab[b][i];
      if (nb < MOLATOMS && nb != alpha1) {
        if (mol.getBond(bHtab[b][nb]).getType() >= 2) {
          find = true;
          ai2 = nb;
        }
      }
    }


    // Without such a neighbour no correction is made.
    if (find) {
      boolean hb1 = false;
      boolean hb2 = false;
      if (setArKetoHBond(b, oh)) {
        hb1 = true;
      }
      for (int k = 0; k < cHtab[ai2].length; k++) {
        alpha2 = cHtab[ai2][k];
        if (alpha2 < MOLATOMS && alpha2 != b) {
          int i = alpha2;
          // Ring atoms skip the stereo lookup and take the cis value (2).
          if (isInRing[alpha2]) {
            ct = 2;
          } else {
            ct = isCisorTrans(alpha1, b, ai2, alpha2);
          }

          if (pg.carboxy[i] != -1) {

            // In most cases below, ct 0 (no stereo flag) falls into the else branch and gets the
            // same increment as trans.
            switch (pg.carboxy[i]) {

            case 1:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -1.1;
              }

              break;

            case 2:

              if (ct == 2) {
                cyanoInc[oh] += -0.75;
              } else {
                cyanoInc[oh] += -1.15;
              }

              break;

            case 100:

              if (ct == 2) {
                cyanoInc[oh] += -0.75;
              } else {
                cyanoInc[oh] += -1.0;
              }

              break;

            case 200:

              if (ct == 2) {
                cyanoInc[oh] += -0.6;
              } else {
                cyanoInc[oh] += -0.85;
              }


              break;

            case 300:

              if ( (isCarboxylHBond(alpha2, alpha1, ct))) {
                int oh2 = getCarboxylOH(alpha2);
                c15ID = pkaAcidType[oh2][0];
                if (! (atomArray[oh2].getCharge() != 0)) {
                  switch (c15ID) {
                  case 15:

                    int beta2 = pkaAcidType[oh2][4];

                    hb2 = false;
                    if (setArKetoHBond(beta2, oh2)) {
                      hb2 = true;
                    }
                    // Pairing is skipped when either carboxyl already has an aryl-keto hydrogen
                    // bond; column 25 partners are written into both rows.
                    if (! (hb1 || hb2)) {
                      if (ct == 1) {
                        HBT[hbtAIndex[oh]][25] = oh2;
                        HBT[hbtAIndex[oh2]][25] = oh;
                      }
                      // Writing COOH15_COOH15 into column 1 marks both alpha atoms as taken, so
                      // isCarboxylHBond rejects them for any later pair because it needs -1 in
                      // both.
                      HBT[hbtAIndex[alpha2]][1] = COOH15_COOH15;
                      HBT[hbtAIndex[alpha1]][1] = COOH15_COOH15;
                    }

                    break;

                  }
                }
              }

              break;

            case 400:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -0.95;
              }

              break;

            case 500:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -0.95;
              }

              break;

            case 600:

              if (ct == 2) {
                cyanoInc[oh] += -0.4;
              } else {
                cyanoInc[oh] += -0.6;
              }
              break;

            case 700:

              if (ct == 2) {
                cyanoInc[oh] += -0.7;
              } else {
                cyanoInc[oh] += -0.9;

              }

              break;

            case 1000:

              // Only cis or ring placement counts here, and the increment is positive.
              if (ct == 2) {
                cyanoInc[oh] += 0.4;
              }

              break;

            case 1100:

              if (ct == 2) {
                cyanoInc[oh] += 0.4;
              }
              break;

            case 1400:

              // Only trans counts for this group.
              if (ct == 1) {
                cyanoInc[oh] += -0.3;
              }


              break;

            }
          }

          else if (isArA(alpha2)) {
            // ct 0 adds nothing for an aromatic alpha2.
            if (ct == 1) {
              cyanoInc[oh] += -0.7;
            } else if (ct == 2) {
              cyanoInc[oh] += -0.2;
            }
          }

        }
      }
    }
  }



  private boolean isCarboxylHBond(int alpha2, int alpha1, int ct) {
    int t = HBT[hbtAIndex[alpha2]][1];
    int tt = HBT[hbtAIndex[alpha1]][1];

    // Only a trans pair where neither alpha atom already has a value in HBT column 1 qualifies.
    if ( (ct == 1) && (t == -1) && (tt == -1)) {
      return true;
    }

    return false;
  }

  /**
   * Moves 1.5 between the two sites, so the sum of both increments is unchanged. The atom with the
   * higher mpk0 gains; on a tie oh loses and oh2 gains.
   */
  private void setHbondInc(int oh, int oh2) {
    if (mpk0[oh] > mpk0[oh2]) {
      cyanoInc[oh2] += -1.5;
      cyanoInc[oh] += 1.5;
    }
    else {
      cyanoInc[oh2] += 1.5;
      cyanoInc[oh] += -1.5;
    }
  }

  /**
   * Returns the first atom whose acid column 3 equals alpha, or 0 when none does.
   */
  private int getCarboxylOH(int alpha) {
    int i;
    for (i = 0; i < MOLATOMS; i++) {
      if (pkaAcidType[i][3] == alpha) {
        return i;
      }
    }
    return 0;
  }

  /**
   * The atom's own factor plus 0.15 times that of each heavy neighbour except bb. Example: a
   * carbon with two other carbon neighbours gives 1.7 + 2 × 0.15 × 1.7 = 2.21.
   */
  private double calStericFactor(int atom, int bb) {
    double sf;
    int i;

    double factor = 1.0;
    int nb;
    sf = factor * getStericFactor(atom);

    factor = 0.15;
    for (i = 0; i < cHtab[atom].length; i++) {
      nb = cHtab[atom][i];
      if ( (nb < MOLATOMS)) {
        if (nb != bb) {
          sf += factor * getStericFactor(nb);
        }
      }
    }
    return sf;
  }

  private double getStericFactor(int atom) {
    int protonCount;

    protonCount = atomArray[atom].getAtno();

    switch (protonCount) {
    case 6:
      return 1.7;

    case 7:
      return 1.5;

    case 8:
      return 1.4;

    case 9:
      return 1.35;

    case 17:
      return 1.8;

    case 35:
      return 1.95;

    case 53:
      return 2.15;

    case 15:
      return 1.9;

    case 16:
      return 1.85;

    // Unlisted elements use 1.818 × (0.713 + 0.282177 × Z)^0.25; for Z = 14 that is about 1.818 ×
    // 1.4695 ≈ 2.67.
    default:

      double tmp = 0.713 + 0.28217699999999996 * protonCount;
      return 1.818 * Math.pow(tmp,0.25);


    }
  }

  // 1: trans, 2: cis, 0: neither
  private int isCisorTrans(int atom1, int atom2, int atom3, int atom4) {

    if (mol.getStereo2(atom1, atom2, atom3, atom4) == 128) {
      return 1;
    }
    else {
      if (mol.getStereo2(atom1, atom2, atom3, atom4) == 64)
        return 2;
      else
        return 0;
    }
  }



  /**
   * Reads sphere and dist as they stand, so the caller must already have filled them from this
   * nitrogen; nothing here recomputes them.
   */
  private void setCyanoCorrection(int nitrogen) {

    int ri = findSmallestAraRing(nitrogen);
    int cy = 0;
    boolean semiArAN = false;

    // Gates the distance-2 aromatic nitrogen check and the larger penalty at distance 3.
    if (pkaBasicType[nitrogen][0] == 3 && sAra[nitrogen] == 1) {
      semiArAN = true;
    }


    double sum = 0.0;

    for (int i = 0; i < sphereSize; i++) {

      int atom = sphere[i];
      int d = dist[atom];

      // Distance 2 is handled in this branch, distances 3 and 4 in the else branch; any other
      // distance adds nothing.
      if ( (d != 3) && (d != 4)) {

        if (dist[atom] == 2) {
          if ((getSymbol(atom)).equals("C")) {
            if (pg.carboxy[atom] == 1) {

              if (pg.groupProperty[atom] == 421) {
                cyanoInc[nitrogen] += 2.1;
              }

              else {
                cyanoInc[nitrogen] += 1.5;
              }

            }
          }

          else if ( (getSymbol(atom)).equals("N") && (semiArAN && isArA(atom))) {

            int chg = atomArray[atom].getCharge();

            if (chg == 0) {
              if ( (pkaBasicType[atom][0] == 200) ||
                  (pkaBasicType[atom][0] == 500) ||
                  (pkaBasicType[atom][0] == 600)) {
                cyanoInc[nitrogen] += -2.0;
              }
            }

          }
        }
      }

      else {

        int t = pg.carboxy[atom];


        // The ring test needs some neighbour of the atom to lie on the nitrogen's smallest
        // aromatic ring ri.
        boolean commonRing = false;
        if ( (t == 400) || (t == 1300)) {
          for (int m = 0; ! (commonRing) && (m < cHtab[atom].length); m++) {
            if (isArA(cHtab[atom][m])) {
              if (isTheSameAraRing(ri, cHtab[atom][m])) {

                commonRing = true;

              }
            }
          }
          // Type 400 counts at distance 3 or 4, type 1300 only at distance 3.
          if ( (t == 400) && commonRing) {
            cyanoInc[nitrogen] += -2.0;
          }
          else if ( (t == 1300) && commonRing && (dist[atom] == 3)) {
            cyanoInc[nitrogen] += -1.3;
          }
        }

        if ( (getSymbol(atom)).equals("O")) {

          if (pkaAcidType[atom][0] == 0) {
            if (dist[atom] == 3) {
              int chg = atomArray[atom].getCharge();
              if (chg == 0) {

                // This branch also raises the oxygen's own increment, not just the nitrogen's.
                if (pkaBasicType[nitrogen][0] == 500) {
                  cyanoInc[nitrogen] += 1.0;
                  if (pkaBasicType[nitrogen][1] == 122) {
                    cyanoInc[atom] += 0.7;
                  }
                  else {
                    cyanoInc[atom] += 0.4;
                  }
                }
                else if (pkaBasicType[nitrogen][0] == 600) {
                  cyanoInc[nitrogen] += 0.4;
                  cyanoInc[atom] += 1.5;
                }
              }
            }
          }



          if ( (t == 1000) || (t == 1100)) {
            if (dist[atom] == 3) {
              commonRing = false;
              for (int m = 0; ! (commonRing) && (m < cHtab[atom].length);
                   m++) {
                if (isArA(cHtab[atom][m])) {
                  if (isTheSameAraRing(ri, cHtab[atom][m])) {
                    commonRing = true;
                  }
                }
              }

              if (commonRing) {
                cyanoInc[nitrogen] += 0.6;
              }

            }
          }
        }

        else if ( (getSymbol(atom)).equals("C")) {


          // An mpk0 of exactly 0.0 is skipped; any value below 11 qualifies.
          if (pkaAcidType[atom][0] >= 0) {

            int chg = atomArray[atom].getCharge();
            if ( (chg == 0) &&
                (mpk0[atom] != 0.0) &&
                (mpk0[atom] < 11.0)) {
              if (dist[atom] == 4) {
                // Example: mpk0 4.0 adds -(-0.904 + 3.44) = -2.536; the penalty shrinks as mpk0
                // rises, to about -0.95 near 11.
                cyanoInc[nitrogen] += -
                    (-0.226 * mpk0[atom] + 3.44);
              }
            }
          }

          else {

            // Non-acidic carbons with exactly two cHtab entries, one aromatic, lower the value
            // more at distance 4 than at 3.
            if ((cHtab[atom]).length == 2) {

              if (d == 4) {
                if (isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) {
                  cyanoInc[nitrogen] += -1.1;
                }
              }

              else if (d == 3) {

                if (isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) {
                  cyanoInc[nitrogen] += -0.4;
                }

              }
            }
          }
        }


        else if ( (getSymbol(atom)).equals("N")) {

          if ( (isArA(atom)) && (d == 3)) {
            if (pkaBasicType[atom][0] == 200) {
              int chg = atomArray[atom].getCharge();

              if (chg == 0) {
                if (semiArAN) {
                  // With a semi-aromatic nitrogen the penalty is 3.0 rather than 1.5.
                  cyanoInc[nitrogen] += - (1.0 + 2.0);
                }
                else {
                  cyanoInc[nitrogen] += -1.5;
                }
              }

            }
          }

        }

        else if ( (getSymbol(atom)).equals("S")) {
          if (pg.carboxy[atom] == 1) {
            if (dist[atom] == 3) {
              cyanoInc[nitrogen] += -2.0;
            }
          }
          else if (pg.carboxy[atom] == 800) {
            if (dist[atom] == 3) {
              cyanoInc[nitrogen] += -1.5;
            }
          }


        }

      }


    }
  }




  /**
   * An index at or above MOLATOMS counts the same as an explicit H neighbour; either makes the
   * result true.
   */
  private boolean isAldehyde(int atom) {

    int i;
    for (i = 0; i < cHtab[atom].length; i++) {
      if (cHtab[atom][i] >= MOLATOMS) {
        return true;
      }
      if ( (getSymbol(cHtab[atom][i])).equals("H")) {
        return true;
      }
    }
    return false;
  }






  /**
   * Does nothing if OH already has a partner in HBT column 26; partners are written into both
   * rows.
   */
  private void setArOHBond(int OH, int alpha) {

    boolean find = false;

    if (HBT[hbtAIndex[OH]][26] != -1) {
      return;
    }

    int ri = findSmallestAraRing(alpha);

    int i, j;

    int atom;
    int alpha2;
    int ri2;
    int c = 0;

    for (i = 0; ! (find) && (i < MOLATOMS); i++) {
      if ( (hconj[i] == 1) || (pg.carboxy[i] == 1100)) {

        if (isTwoFoldHyperConj(i) || (pg.carboxy[i] == 1100)) {

          // Only acyclic candidates are considered.
          if (! (isInRing[i])) {

            // This overwrites sphere and dist, which other methods read.
            getAtomDistances(i, 3);

            c = 0;
            // c restarts for each candidate i. OH itself and uncharged type-0 oxygens on a
            // different smallest aromatic ring from alpha are counted; the pairing is tried on the
            // second one at distance 3, and the first pairing ends both loops.
            for (j = 0; ! (find) && (j < sphereSize); j++) {
              atom = sphere[j];

              if (dist[atom] == 3) {

                int chg = atomArray[atom].getCharge();

                if ( (pkaAcidType[atom][0] == 0) &&
                    (atom != OH) && (chg == 0)) {
                  alpha2 = pkaAcidType[atom][1];
                  ri2 = findSmallestAraRing(alpha2);

                  if (ri != ri2) {
                    if ( (++c) == 2) {
                      if ( (HBT[hbtAIndex[OH]][26] == -1) &&
                          (HBT[hbtAIndex[atom]][26] == -1)) {
                        find = true;
                        HBT[hbtAIndex[OH]][26] = atom;
                        HBT[hbtAIndex[atom]][26] = OH;
                      }
                    }
                  }

                }
                else if (atom == OH) {
                  if ( (++c) == 2) {
                    if ( (HBT[hbtAIndex[OH]][26] == -1) &&
                        (HBT[hbtAIndex[atom]][26] == -1)) {
                      find = true;
                      HBT[hbtAIndex[OH]][26] = atom;
                      HBT[hbtAIndex[atom]][26] = OH;
                    }
                  }

                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * True only for exactly two aromatic heavy neighbours; three gives false.
   */
  private boolean isTwoFoldHyperConj(int Carbon) {

    int nb;
    int c = 0;

    int i;

    for (i = 0; i < cHtab[Carbon].length; i++) {

      nb = cHtab[Carbon][i];
      if (nb < MOLATOMS) {

        if (isArA(nb)) {
          c++;
        }

      }
    }
    if (c == 2) {
      return true;
    }

    return false;
  }

  private void setAnilinParaEffect(int aniline, int alpha, int aat) {
    // aat 1, 2 and 3 select the hc 2, 1 and 0 tables for type 1300 groups.
    int hc = 3 - aat;
    int t;
    int atom;
    int i;
    int alphaAtom;
    int chg;

    int m;
    int ri = findSmallestAraRing(alpha);
    int d;
    boolean commonRing;
    double sum = 0.0;
    int oNO2Count = 0;

    // Overwrites sphere and dist with distances up to 5 from the aniline.
    getAtomDistances(aniline, 5);

    for (i = 0; i < sphereSize; i++) {
      atom = sphere[i];

      d = dist[atom];
      if ( (d == 3) || (d == 5) || (d == 4)) {

        commonRing = false;
        t = pg.carboxy[atom];
        if ( (t == 1300) || (t == 400) || (t == 900) ||
            (t == 1000) || (t == 1100)) {

          for (m = 0; (! (commonRing)) && (m < cHtab[atom].length); m++) {
            if (isArA(cHtab[atom][m])) {
              if (isTheSameAraRing(ri, cHtab[atom][m])) {
                commonRing = true;
              }
            }
          }
        }

        if ( (t == 1300) && commonRing) {
          if (hc == 2) {
            if (dist[atom] == 5) {
              sum += -0.7;
            } else if (dist[atom] == 3) {
              // The first type 1300 group at distance 3 takes one value, every later one the
              // other; hc 2 with two such groups gives -0.7 + -2.2 = -2.9.
              sum += (++oNO2Count == 1) ? -0.7 : -2.2;
            }
          } else if (hc == 1) {
            if (dist[atom] == 5) {
              sum += -2.2;
            } else if (dist[atom] == 3) {
              sum += (++oNO2Count == 1) ? -1.8 : 2.0;
            }
          } else if (hc == 0) {
            if (dist[atom] == 5) {
              sum += -1.5;
            } else if (dist[atom] == 3) {
              sum += (++oNO2Count == 1) ? 2.0 : 2.0;
            }
          }
        } else if ( (t == 400) && commonRing) {
          if (dist[atom] == 5) {
            sum += -1.5;
          } else if (dist[atom] == 4) {
            sum += -0.5;
          }
        }
        else if ( (t == 900) && commonRing) {
          if (dist[atom] == 5) {
            sum += 0.75;
          }
        }
        else if ( (t == 1000) && commonRing) {
          if (dist[atom] == 5) {
            sum += 0.45;
          }
        }
        else if ( (t == 1100) && commonRing) {
          if (dist[atom] == 5) {
            sum += 0.15;
          }
        }
        else if (dist[atom] == 4) {
          if (isNitrogen(atom)) {

            chg = atomArray[atom].getCharge();

            if ( (pkaBasicType[atom][0] == 1000) ||
                (pkaBasicType[atom][0] == 5)) {

              if (chg == 0) {
                HBT[hbtAIndex[aniline]][23]++;
              }
            }
          }

        }
        else if (dist[atom] == 5) {

          chg = atomArray[atom].getCharge();

          if ( (pkaAcidType[atom][0] == 1) &&
              (pkaAcidType[atom][5] == 1) && (chg == 0)) {

            alphaAtom = pkaAcidType[atom][2];
            commonRing = false;

            if (isArA(alphaAtom)) {

              if (isTheSameAraRing(ri, alphaAtom)) {
                commonRing = true;
              }
            }

            if (commonRing) {
              sum += 0.5;
            }

          }
        }

      }
    }

    // Applied once after the scan.
    cyanoInc[aniline] += sum;

  }


  private void setDecreasedHyperConj(int nitrogen) {

    // ringInfo[0] is used as the ring index into aAtoms and ringInfo[2] selects the branch.
    int[] ringInfo = findLargestRing(nitrogen);
    int nb;
    int chg;
    int an = 0;
    int metaN = 0;

    int Quinoline = 122;
    int Acridine = 600;

    int hypCCount = 0;
    int i, j, k;

    if (ringInfo[2] >= 2) {
      int ri = ringInfo[0];
      for (i = 0; i < aAtoms[ri].length; i++) {
        int ra = aAtoms[ri][i];
        for (j = 0; j < cHtab[ra].length; j++) {
          nb = cHtab[ra][j];
          if (nb < MOLATOMS) {
            chg = atomArray[nb].getCharge();
            if (hconj[nb] == 1) {
              cyanoInc[nitrogen] += -0.4;
            }
            else if ( (chg == 0) && (pkaBasicType[nb][0] == 1)) {
              if (isOrthoNH2(ra, nb)) {
                an++;
              }
            }
          }
        }
      }

      // Needs more than two ortho-amino hits and exactly 2 in ringInfo[2].
      if (an > 2) {
        if (ringInfo[2] == 2) {
          cyanoInc[nitrogen] += -2.2;
        }
      }
    }
    else if (ringInfo[2] == 1) {

      int ri = ringInfo[0];
      for (i = 0; i < aAtoms[ri].length; i++) {
        int ra = aAtoms[ri][i];

        for (j = 0; j < cHtab[ra].length; j++) {
          nb = cHtab[ra][j];

          if (nb < MOLATOMS) {
            if (hconj[nb] == 1) {
              // dist here is whatever the caller left; getAtomDistances is only called further
              // down.
              if (dist[nb] == 2 || dist[nb] == 4) {
                cyanoInc[nitrogen] += -0.32;
              }
              else if (dist[nb] == 3) {
                cyanoInc[nitrogen] += 0.21;
              }
            }
          }
        }
      }
    }

    // Quinoline is matched on column 1 and Acridine on column 0.
    if ( (pkaBasicType[nitrogen][1] == Quinoline) ||
        (pkaBasicType[nitrogen][0] == Acridine)) {

      if (ringInfo[2] >= 1) {
        int ri = ringInfo[0];
        getAtomDistances(nitrogen, 3);
        for (i = 0; i < aAtoms[ri].length; i++) {
          int ra = aAtoms[ri][i];

          for (j = 0; j < cHtab[ra].length; j++) {
            nb = cHtab[ra][j];
            if (nb < MOLATOMS) {
              if (dist[nb] == 3) {
                for (k = 0; k < MOLATOMS; k++) {
                  chg = atomArray[k].getCharge();
                  if (chg == 0 && pkaBasicType[k][0] == 1) {
                    if (pkaBasicType[k][4] == nb) {

                      // ri was copied above, so replacing ringInfo here does not change the ring
                      // being scanned.
                      ringInfo = findLargestRing(nb);
                      int ri2 = ringInfo[0];

                      if (ri2 != ri) {
                        metaN++;
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }
    }

    // Any nonzero count applies the same -1.4 once.
    if (metaN != 0) {
      cyanoInc[nitrogen] += -1.4;
    }

  }



  /**
   * True if ringArA has any nitrogen neighbour other than nh2.
   */
  private boolean isOrthoNH2(int ringArA, int nh2) {
    int nb;

    for (int j = 0; j < cHtab[ringArA].length; j++) {
      nb = cHtab[ringArA][j];
      if (nb < MOLATOMS) {
        if (isNitrogen(nb)) {
          if (nb != nh2) {
            return true;
          }
        }
      }
    }
    return false;
  }



  /**
   * Each uncharged neighbour with acid column 5 equal to 4 adds its own increment, so several
   * neighbours stack.
   */
  private void setCHAcidCorrection(int i) {

    int chg;
    int CHType;

    for (int k = 0; k < cHtab[i].length; k++) {
      int nb = cHtab[i][k];

      if (nb < MOLATOMS) {

        if (pkaAcidType[nb][5] == 4) {
          chg = atomArray[nb].getCharge();
          if (chg == 0) {
            CHType = pkaAcidType[nb][0];

            switch (CHType) {
            case 1:
              cyanoInc[i] += -3.5;
              break;
            case 11:
              cyanoInc[i] += -4.5;
              break;
            case 100:
              cyanoInc[i] += -3.5;
              break;
            case 101:
              cyanoInc[i] += -4.5;
              break;
            }
          }
        }

      }
    }
  }

  /**
   * Looks two bonds out from abAtom, skipping the nh branch; the walk back through nb1 also
   * reaches abAtom. logPHBondCounter is not reset here, so it accumulates across calls.
   */
  private void setCarboAmidHBond(int nh) {

    int abAtom = pkaAcidType[nh][1];
    int nb1;
    int nb2;
    String symb;


    for (int i = 0; i < cHtab[abAtom].length; i++) {
      nb1 = cHtab[abAtom][i];
      if (nb1 != nh) {
        for (int j = 0; j < cHtab[nb1].length; j++) {
          nb2 = cHtab[nb1][j];
          if (nb2 < MOLATOMS) {

            symb = getSymbol(nb2);

            if (pg.carboxy[nb2] == 200 ||
                pg.carboxy[nb2] == 300 ||
                pg.carboxy[nb2] == 1 ||
                pg.carboxy[nb2] == 2 ) {
              logPHBondCounter++;
            }
            else if (symb.equals("F" ) ||
                     symb.equals("Cl") ||
                     symb.equals("Br") ||
                     symb.equals("I" ) ||
                     hconj[nb2] == 1   ) {
              logPHBondCounter--;
            }
          }
        }
      }
    }
  }


  /**
   * Always returns false; the result is the pairing in HBT column 28, written for every match, so
   * the row of atom keeps the last one.
   */
  private boolean setabCOOH(int atom) {
    int betaAtom1 = pkaAcidType[atom][4];
    int betaAtom2;
    int ai, chg;

    for (int i = 0; i < pkaAtomCount; i++) {
      ai = pkaActiveAtoms[i];
      if (ai != atom) {
        chg = atomArray[ai].getCharge();
        if (chg == 0) {
          if ( (pkaAcidType[ai][5] == 1) && (pkaAcidType[ai][0] == 8)) {
            betaAtom2 = pkaAcidType[ai][4];
            if (isNeighbouring(betaAtom1, betaAtom2)) {
              HBT[hbtAIndex[ai]][28] = atom;
              HBT[hbtAIndex[atom]][28] = ai;
            }
          }
        }
      }
    }
    return false;
  }

private boolean isNeighbouring(int target, int pattern) {

  int k;
  int nb;

  // False when either index is -1; otherwise true only if target is a heavy neighbour of pattern.
  if ( (target == -1) || (pattern == -1)) {
    return false;
  }

    for (k = 0; k < cHtab[pattern].length; k++) {
      nb = cHtab[pattern][k];
      if (nb < MOLATOMS) {
        if (nb == target) {
          return true;
        }
      }
    }

  return false;
}

/**
 * Marks only the first other uncharged active atom that shares beta (column 4) but has a different
 * alpha (column 8), then returns true; false when none.
 */
private boolean setMalonCorrection(int atom) {

  int betaAtom = pkaAcidType[atom][4];
  int alphaAtom = pkaAcidType[atom][8];
  int ai, chg;

  for (int i = 0; i < pkaAtomCount; i++) {
    ai = pkaActiveAtoms[i];
    if (ai != atom) {
      chg = atomArray[ai].getCharge();
      if (chg == 0)
        if (pkaAcidType[ai][4] == betaAtom) {
          if (pkaAcidType[ai][8] != alphaAtom) {
            HBT[hbtAIndex[ai]][24] = 1;
            return true;
          }
        }
      }
    }
    return false;
}


}
