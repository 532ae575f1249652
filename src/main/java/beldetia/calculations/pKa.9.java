package beldetia.calculations;

public class pKa extends Charge {
   private int atomCount;
   protected int[] sphere;
   protected int[][] pkaAcidType = (int[][])null;
   protected int[][] pkaBasicType = (int[][])null;
   protected int[][] vinilPath = (int[][])null;
   protected double[] mpk0 = null;
   protected int[] hbtAIndex = null;
   protected int[][] HBT = (int[][])null;
   protected int[] dist = null;
   boolean phosphine;
   protected int sphereSize;

	private double getAnilinepKa(int atom) {

		int baseType    =  pkaBasicType[atom][0];
		int subBaseType =  pkaBasicType[atom][1];
		int commonAtom  =  pkaBasicType[atom][2];
		int aat         =  pkaBasicType[atom][3];

		int alphaAtom   =  pkaBasicType[atom][4];
		int hx          =  pkaBasicType[atom][5];
		int semiAraType =  pkaBasicType[atom][7];
		int fusedRing   =  pkaBasicType[atom][9];
		int agDel       =  pkaBasicType[atom][10];

		double pka = Double.NaN;

        if (aat == 1) {
            // For primary amines (aat 1) only, the sphere term is divided by atomCount, so it
            // scales with molecule size.
            pka   = -98.068*getBondCharge2(atom) - 306.723*Qsum[atom] + 703.057*Qpi[atom] + 0.912*(setAtomSphere(atom,10,1)/atomCount) - 166.93;
            pka   = pka + addsAminCorrection(atom, 1);
            pka   = pka + cyanoInc[atom];

        }
        else if (aat == 2) {

            if (subBaseType ==  16 || subBaseType == 17) {
                pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                pka   = pka + (subBaseType == 16 ? 3.5 : 0.5);
            }
			else  if (subBaseType ==  15) {
               pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
               pka   = pka + (-15.05*Qpi[atom]);
               pka   = pka + addsAminCorrection(atom, 2);
               pka   = pka + cyanoInc[atom];

             }
             else {

               if (phosphine) {
                     pka   = -3.34*getBondCharge6(atom) - 25.64*getAromaticPiBondCharge(atom) + 0.28*getAliphaticPolInc(atom, 10, 0.75) - 2.0;

               } else {
                     pka   = -3.34*getBondCharge6(atom) - 45.64*getAromaticPiBondCharge(atom) + 0.28*getAliphaticPolInc(atom, 10, 0.75) + 7.73;

               }
               pka = pka + getBetaCorrection(atom);
               pka   = pka + addsAminCorrection(atom, 2);
               pka   = pka + cyanoInc[atom];
             }

        }
        else if (aat == 3) {


            if (subBaseType ==  16 || subBaseType == 17) {
                pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                pka   = pka + (subBaseType == 16 ? 2.5 : -0.5);
            }
			else if (subBaseType ==  15) {
               if (phosphine) {
                 pka   = -20.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 10.95;
               } else {
                 pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                 pka   = pka + (-15.05*Qpi[atom]);
               }
               pka   = pka + addsAminCorrection(atom, 3);
               pka   = pka + cyanoInc[atom];
             }
             else {
               if (subBaseType ==  155) {

                  if (phosphine) {
                    pka   = -40.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) + 0.76*getAliphaticPolInc(atom, 10, 0.75) - 9.3 ;

                  } else {
                    pka   = -88.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) + 0.76*getAliphaticPolInc(atom, 10, 0.75) - 9.3 ;
                  }
               } else if (subBaseType == 144) {
                   if (phosphine)
                     pka   = -30.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) - 10 ;
                   else
                     pka   = -88.8*getBondCharge6(atom) + 19.36*getAromaticPiBondCharge(atom) - 10 ;

               } else {
                  if (phosphine) {
                    pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 7.95;
                  } else {
                    pka   = -40.67*getBondCharge2(atom) + 0.96*setAtomSphere(atom,4,0.75) - 9.95;
                  }
               }

               pka = pka + addsGammaAmineCorrection2(atom);
               pka = pka + getBetaCorrection(atom);
               pka   = pka + addsAminCorrection(atom, 3);
               pka   = pka + cyanoInc[atom];
            }
        }

        // The result is capped at 17. A NaN from an aat other than 1, 2 or 3 fails the comparison
        // and is returned unchanged.
        if (pka > 17) return 17;
		else return pka;
    }

    private boolean isDiPhenyl(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < MOLATOMS && isArA(nb)) c++;
        }
        // This is true only for exactly two aromatic neighbours. Three or more give false.
        if (c == 2) return true;
        else  return false;
    }

  	private boolean isCommonHetero(int c) {

        // Any non-carbon atom counts, hydrogen included.
        if (!getSymbol(c).equals("C")) return true;
		else return false;
    }

  	private int isAmidinImide(int common, int amidineN) {

        int guanidine = 1;
        int amidine   = 2;
        int imide     = 3;
        int vinilImi  = 5;

        // Only the first neighbour of common with base type 3 or 5 (other than amidineN) decides
        // the result, so the order of cHtab matters.
        for (int i = 0; i < cHtab[common].length; i++) {
            int nb = cHtab[common][i];

            if (nb < MOLATOMS) {

                if (pkaBasicType[nb][0] == 3 && nb != amidineN) {
                        int st = pkaBasicType[nb][1];

                        if (st == 1 || st == 12 || st == 14) return guanidine;
                        else return amidine;

                } else if (pkaBasicType[nb][0] == 5 && nb != amidineN) {

                       if (pkaBasicType[nb][1] == 40) return vinilImi;
                       else return imide;
                }
            }
        }

        // This is reached only when common has no such neighbour. It returns 4 if an atom two
        // bonds from amidineN, not via common, has base type 5. Otherwise it returns -1.
        for (int i = 0; i < cHtab[amidineN].length; i++) {

             int nb = cHtab[amidineN][i];

             if (nb < MOLATOMS && nb != common) {

                 for (int j = 0; j < cHtab[nb].length; j++) {
                       int nnb = cHtab[nb][j];

                       if (nnb < MOLATOMS && pkaBasicType[nnb][0] == 5 && nnb !=  amidineN) return 4;
                 }
             }
        }

        return -1;

  }

  private double getVinilPathBreakIncrement(int atom) {
        int ind = getNind(atom);

        if (ind == -1) return 0;
        double sum = 0;

        for (int i = 0; i < 12; i++) {
            int nb = vinilPath[ind][i];

            if (nb != -1) {
                sum = sum + getVinilBreakerInc(nb);
            }
        }
        // The cubic is applied only to a nonzero sum, so a path with no breakers yields 0 rather
        // than the constant -0.09189. For example, a sum of 1 gives
        // 0.00022+0.02598+1.04816-0.09189 = 0.98247.
        if (sum!= 0) sum = 0.00022*Math.pow(sum,3)+ 0.02598*Math.pow(sum,2) + 1.04816*sum - 0.09189;

        return sum;
  }

  private double getVinilPathIncrement(int atom) {
        double sum = 0;
        boolean addedYet = false;
        int ind = getNind(atom);

        if (ind == -1) return 0;

        for (int i = 0; i < 12; i++) {
          int nb = vinilPath[ind][i];

          if (nb != -1 && pkaBasicType[nb][0] != -1) {
            // A positive charge is tested before the base type, so a charged path atom always
            // costs 1.5 or 2.5 whatever its type. Without mpk0 it costs 1.5.
            if (atomArray[nb].getCharge() == 1) {
			    if (mpk0 != null) {
                    if (mpk0[nb] > 3) {
                        sum = sum - 2.5;
                    } else {
					    sum = sum - 1.5;
					}
				}
                else sum = sum - 1.5;
            }
            else if (pkaBasicType[nb][0] == 3)
                sum = sum - 2.5;

			else if (pkaBasicType[nb][0] == 1000) {
                // addedYet lets only the first qualifying atom in path order add its +4 or +2
                // bonus. Later ones on the same path add nothing.
                if (pkaBasicType[nb][10] != 31 && pkaBasicType[nb][10] != 32 && !addedYet) {
                    sum = sum + 4;
                    addedYet = true;
                }
            }
			else if (pkaBasicType[nb][0] == 1 && !addedYet) {
				if (pkaBasicType[nb][1] == 15) {
					sum = sum + 4;
					addedYet = true;
				}
				else if (pkaBasicType[nb][1] == 155) {
					sum = sum + 2;
					addedYet = true;
				}
	        }
          }
        }

        return sum;

  }

  private double setAmidinAzaCorrection(int azaAtom) {

        // An azaAtom of -1 means there is no aza atom and no correction.
        if (azaAtom != -1) {
          int t = pg.carboxy[azaAtom];

          if (t == 200 || t == 600 || t == 500) return -6.5;
          else return -3;

        } else return 0;

  }

  private double setGuanidinAzaCorrection(int azaAtom) {

        if (azaAtom != -1) {

           // Group types 10 and 12 take precedence over the carboxy code.
           if (pg.groupType[azaAtom] == 10 || pg.groupType[azaAtom] == 12) return -4;

           else {

              if (pg.carboxy[azaAtom] == 200 || pg.carboxy[azaAtom] == 600) return -7;
              else return -2;

           }

        } else return 0;
  }


  private double addsGammaAmineCorrection(int atom) {
		double sum = 0;

		if (HBT == null || HBT[hbtAIndex[atom]][23] == -1) return  sum;
		// This must run before the loop, which reads sphere, sphereSize and dist. Atoms at
		// distance 4 count only when charged (-1). Those at distance 3 cost 0.6 if charged and 0.4
		// otherwise.
		getAtomDistances(atom, 4);

		for (int i = 0; i < sphereSize; i++) {
        	int a = sphere[i];

        	if (dist[a] == 4 && (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5) && atomArray[a].getCharge() == 1) {
            	sum--;
        	} else  if (dist[a] == 3 && (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5)) {
            	if (atomArray[a].getCharge() == 1) sum = sum-0.6;
            	else sum = sum - 0.4;
        	}
      	}
		return sum;
   }


  private double addsGammaAmineCorrection2(int atom) {
		double sum = 0;

		if (HBT == null || HBT[hbtAIndex[atom]][23] == -1) return  sum;
		// Unlike addsGammaAmineCorrection, only distance 4 is scored: -1 for a charged atom and
		// -0.5 for a neutral one.
		getAtomDistances(atom, 4);

		for (int i = 0; i < sphereSize; i++) {

			int a = sphere[i];

			if (dist[a] == 4 && (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5)) {

				if (atomArray[a].getCharge() == 1) sum--;
				else sum = sum - 0.5;

        	}
		}

		return sum;
  }

  private double addsBetaAmineCorrection(int atom) {
        double sum = 0;

        if (HBT== null || HBT[hbtAIndex[atom]][27] == -1)
          return sum;
        // Only positively charged type-1000 atoms exactly three bonds away count, at -1 each.
        getAtomDistances(atom, 3);

        for (int i = 0; i < sphereSize; i++) {

          int a = sphere[i];

          if (dist[a] == 3 && pkaBasicType[a][0] == 1000 && atomArray[a].getCharge() == 1) {
                sum--;
          }
        }

        return sum;
  }

  /*
  When the amine type is 3 and the aza group type is 500
  no aza correction is applied, otherwise the aza correction is -1.8.
  */
  private double addsAmineAzaCorrection(int atom) {

      // The neighbour codes from isAzaAza take priority. The aza atom's own base type is consulted
      // only when no neighbour carries one of those codes.
      if (aza[atom] != -1 ) {

         int a = aza[atom];
         int t = isAzaAza(atom);

         if (t != -1) {

            if (pkaBasicType[atom][3] == 3)
            {
              if( t == 500)
                return 0;

              return -1.8;
            }

			if (pkaBasicType[atom][3] == 2 && t == 500)
                return (-4.3);

              return -3.3;

         } else if(pkaBasicType[a][0] == 1000 && pkaBasicType[a][3] < 4) {

            if (pkaBasicType[a][10] == 31 || pkaBasicType[a][10] == 32) return -1.2;
            if (isAzaAza(a) != -1)  return -2.5;
            return -2.5;

         } else if (pkaBasicType[a][0] >= 0) {

            if (pkaBasicType[a][1] == 11) {
               return -2.5;
            } else if (atomArray[a].getCharge() == 1) {
               return -1;
            } else  {
               return -2;
            }
         }
      }

      return 0;

  }

  private int isAzaAza(int atom) {
        int z = -1;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];

            if (nb < MOLATOMS) {
                z = pg.carboxy[nb];

                // This returns the code of the first matching neighbour in adjacency order.
                // Neighbour indices at or above MOLATOMS are skipped.
                if (z == 200 || z == 600 || z == 700 || z == 800 || z == 500) return z;
            }

        }

        return -1;
  }

  private double addsAminCorrection(int atom, int aOrder){
		double sum = 0;

        // Without HBT no amine correction is made and 0 is returned.
        if (HBT != null) {

			if (HBT[hbtAIndex[atom]][12] != -1) sum = sum - 1.2;
			if (HBT[hbtAIndex[atom]][13] != -1) sum = sum + 0.8;
			if (HBT[hbtAIndex[atom]][5] != -1) sum = sum + getAlphaAminInc(atom);

			// correction depends on the amine order (primary / secondary)
			if (HBT[hbtAIndex[atom]][22] != -1)
			{
				if(aOrder == 1)
					sum = sum - 0.6*(HBT[hbtAIndex[atom]][22]+1);
				else if(aOrder == 2)
					sum = sum - 0.6;
			}

		}


        return sum;
	}

	private double getBetaCorrection(int atom) {
        double sum = 0;

        for (int i = 0; i < cHtab[atom].length; i++) {

            // Only non-hydrogen, non-aromatic neighbours with positive Qsum contribute. For
            // example, Qsum 0.01 adds -36.5*0.01+0.125 = -0.24.
            if (!getSymbol(cHtab[atom][i]).equals("H") && Qsum[cHtab[atom][i]] > 0 && !isArA(cHtab[atom][i]))  sum = sum + (-36.5*Qsum[cHtab[atom][i]] + 0.125);
        }
        return sum;
  }

  private double getStericIncrement(int atom) {

      // An atom is marked strained when HBT column 4 holds its own index. isStrained uses the same
      // test.
      if (HBT != null && HBT[hbtAIndex[atom]][4] == atom) return -1.2;

      return 0;
  }

  protected boolean isStrained(int atomInd) {

      if (HBT != null && HBT[hbtAIndex[atomInd]][4] == atomInd) return true;

      return false;
  }

  private double getHeteroIncrement(int atom) {

            double hInc = 0;

            for (int i = 0; i < cHtab[atom].length; i++) {
                int nb = cHtab[atom][i];

                String symb = getSymbol(cHtab[atom][i]);

                boolean buG;
                buG = symb.equals("C");
                boolean buH;
                buH = symb.equals("H");
                // bu is 1 only when the neighbour is neither C nor H, so just heteroatom charges
                // are summed.
                int bu = ((buG  ? 0 : 1) & (buH  ? 0 : 1));

                if (bu != 0) {
                    hInc = hInc + Qsum[nb];
                }
            }

            return hInc;
      }

      private double getHeteroAtomCharge(int atom) {
         double sum = Qsum[atom];

         for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            int vs = getValenceState(nb);

            if (isNitrogen(nb)) {

               // Nitrogens in valence state 9 add nothing. State 12 adds 0.4259*Qsum+0.0747, and
               // any other state adds 0.25*Qsum.
               if (vs != 9) {

                 if (vs == 12) sum = sum + 0.4259*Qsum[nb] + 0.0747;
                 else sum = sum + 0.25*Qsum[nb];

               }
            }

         }

         return sum;
      }

    private int getBondType(int bondIndex) {
      // A negative bond index yields -1 without touching mol.
      if (bondIndex < 0) return -1;
      return mol.getBond(bondIndex).getType();
    }

	private void getHaloAcidDelocState(int atom, int aType) {
        pkaAcidType[atom][5] = aType;
        String symb = getSymbol(atom);
        if (symb.equals("F")) pkaAcidType[atom][0] = 1;
        else if (symb.equals("Cl")) pkaAcidType[atom][0] = 2;
        else if (symb.equals("Br")) pkaAcidType[atom][0] = 3;
        else if (symb.equals("I")) pkaAcidType[atom][0] = 4;
    }

    private int getHeteroAtomCount() {
        int c = 0;

        // This reads the sphere and dist left by the last getAtomDistances call. It counts
        // non-carbon atoms within four bonds that are aromatic or have sAra 1.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];

            if (d <= 4) {
                if (isArA(a)) {
                    if (!getSymbol(a).equals("C")) c++;

                } else if (sAra[a] == 1) {

                    if (!getSymbol(a).equals("C")) c++;
                }
            }
        }

        return c;
    }

}
