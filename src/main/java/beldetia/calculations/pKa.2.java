package beldetia.calculations;

public class pKa extends Charge {
    private int atomCount;

 protected int sphere[];
    protected int pkaAcidType[][] = null;
    protected int pkaBasicType[][] = null;

    protected  int pkaActiveAtoms[] = null;
    protected int pkaAtomIndex[] = null;
    protected int aMultiplicity[] = null;
    int aCount;
    int bCount;
    protected int macropKaCount;
    protected int pkaAtomCount;
    protected int dist[] = null;
    protected int sphereSize;

    protected int acidAtomType[] = null;
    private boolean acidTypesAvailable = false;
    private boolean baseTypesAvailable = false;
    protected boolean radicalAcid;

    boolean tautomerCalc = false;

    private double getAliAromPiBondCharge(int atom, double fact) {
         double sum = 0.0;
         sum = Qpi[atom];
         // Neighbours indexed at or beyond MOLATOMS are hydrogens and are ignored.
         for (int j = 0; j < cHtab[atom].length; j++) {
              if (cHtab[atom][j] < MOLATOMS) {
                     if (isArA(cHtab[atom][j])) {
                         sum += Qpi[cHtab[atom][j]];
                     }
                    else {
                         // Non-aromatic carbon neighbours add fact times their pi charge, but only
                         // when the atom has fewer than four neighbours.
                         if (cHtab[atom].length < 4) {
                                 String symbol = getSymbol(cHtab[atom][j]);
                                 if (symbol.equals("C")) {
                                         sum += fact * Qpi[cHtab[atom][j]];
                                 }
                         }
                    }
                    // Each +1 neighbour adds a fixed 0.25, whether or not it is aromatic.
                    if (atomArray[cHtab[atom][j]].getCharge() == 1) {
                         sum += 0.25;
                    }
              }
         }
         return sum;
    }

    /** Returns the acidic type of an atom, the value stored in the acidAtomType array.
     *
     *  Value coding is the following:
     *  0 - default (non acidic), also for radical atoms
     *  1 - alcoholic OH
     *  2 - amino NH
     *  3 - thiole SH
     *  4 - carbon CH
     *  5 - halogen (F H,Cl H, Br H, I H) acid
     *  6 - negatively charged SH or S
     *  7 - carbanion
     */
    private int getAcidAtom(int atom) {

        double charge = atomArray[atom].getCharge();
        radicalAcid = false;
        int acidAtom = 0;
        if (charge == 0) {
                String symbol1 = getSymbol(atom);
                String bond = symbol1;
                // Only the first hydrogen neighbour matters. An atom with no hydrogen keeps the
                // bare symbol, so a neutral one stays at type 0.
                for (int i = 0; i < cHtab[atom].length; i++) {
                        String symbol2 = getSymbol(cHtab[atom][i]);
                        if (symbol2.equals("H")) {
                                bond = symbol1 + symbol2;
                                break;
                        }
                }
                if (bond.equals("OH")) {
                        acidAtom = 1;
                }
                else {
                        if (bond.equals("NH")) {
                                // The neighbour count includes hydrogens. An NH with at most two
                                // neighbours counts as acidic only when its basic type is 5 or 3.
                                if (cHtab[atom].length > 2) {
                                        acidAtom = 2;
                                }
                                else {
                                       if (pkaBasicType[atom][0] == 5 || pkaBasicType[atom][0] == 3) {
                                            acidAtom = 2;
                                       }
                               }
                        }
                        else {
                                if (bond.equals("SH")) {
                                        acidAtom = 3;
                                }
                                else {
                                        if (bond.equals("CH")) {
                                                acidAtom = 4;
                                        }
                                        else {
                                                if (bond.equals("FH") || bond.equals("ClH") || bond.equals("BrH") || bond.equals("IH")) {
                                                        acidAtom = 5;

                                                }
                                        }
                                }
                        }
                }
        }
        else {
                if (charge < 0) {
                    String symbol1 = getSymbol(atom);
                    String bond = symbol1;
                    for (int i = 0; i < cHtab[atom].length; i++) {
                            String symbol2 = getSymbol(cHtab[atom][i]);
                            if (symbol2.equals("H")) {
                                    bond = symbol1 + symbol2;
                                    break;
                            }
                    }
                    if (bond.equals("SH") || bond.equals("S")) {
                        acidAtom = 6;
                    }
                    else if (bond.equals("CH") || bond.equals("C")) {
                        acidAtom = 7;
                    }
                }
        }
        // A radical cancels any acidic type found above and raises radicalAcid instead. The flag
        // is reset on every call.
        if (acidAtom != 0) {
                int rc = atomArray[atom].getRadical();
                if (rc != 0) {
                    radicalAcid = true;
                    acidAtom = 0;
                }
        }
        return acidAtom;
    }

	private double getTautomerIncrement(int atom,int alpha) {
	double tInc = 0;
		int xCount = pkaAcidType[atom][9];
		int nb = alpha;
		// Only an alpha atom with exactly three neighbours is scored, so the fixed loop bound of 3
		// stays in range. An acidic nitrogen that has two neighbours or a +1 charge adds 4. A
		// non-acidic -1 nitrogen adds -2.
		if (cHtab[nb].length != 3)
			return 0.0;
		for (int i=0;i<3;i++) {
			int nnb = cHtab[nb][i];
			if (isNitrogen(nnb)) {
				if (pkaAcidType[nnb][0] != 0 &&
					  (pg.carboxy[nnb] != 1200) ) {
					if (cHtab[nnb].length == 2)
						tInc += 4.0;
					else if (atomArray[nnb].getCharge() == 1)
						tInc += 4.0;
				}
				else if (atomArray[nnb].getCharge() == -1)
					tInc += -2.0;
			}
		}
		// In tautomer mode a negative increment is kept. Otherwise the result is -0.65 per count
		// in pkaAcidType[atom][9], so a count of 2 gives -1.3. Outside tautomer mode tInc is
		// returned as is.
		if (tautomerCalc) {
			if (tInc < 0)
				return tInc;
			return -xCount*(0.65);
		}
		else return tInc;
	}

	public void setTautomerCalcFlag(boolean tauCalc) {tautomerCalc = tauCalc;}

    /**
     * Function that sets the acidic types of the atoms (array acidAtomType)
     * and identifies the delocalization state of the acidic atoms.
     */
    public void setAcidTypes() {

         acidAtomType = new int[MOLATOMS];
         for (int i = 0; i < MOLATOMS; i++) {
          acidAtomType[i] = getAcidAtom(i);
          if (acidAtomType[i] != 0) {
              switch (acidAtomType[i]) {
                  case 1  :
								getOHAcidDelocState(i,1);
                                 break;
                  case 2  :
                                  // Without basic type 1000, basic types 5 and 3 take the
                                  // aliphatic NH path. With 1000, subtype 100, 200 or 300 at index
                                  // 7 takes the general NH path instead.
                                  if (pkaBasicType[i][0] != 1000) {
                                     if (pkaBasicType[i][0] == 5 || pkaBasicType[i][0] == 3) {
                     				    getAliNHAcidDelocState(i,2);
                                     }
                                     else {
                                    	 getNHAcidDelocState(i,2);
                                     }
                                  }
                         else {
                     		if (pkaBasicType[i][7] == 100 ||
                        			   pkaBasicType[i][7] == 200 ||
                        			   pkaBasicType[i][7] == 300)
                        		getNHAcidDelocState(i,2);
                     		else if (pkaBasicType[i][0] == 1000)
                     			getAliNHAcidDelocState(i,2);
                     	  }
                                  break;
                  case 3  :
								getOHAcidDelocState(i,3);
                                 break;
                  case 4  :
							     // A CH atom gets a delocalization state only when
							     // pkaAcidType[i][0] is -1.
							     if (pkaAcidType[i][0] == -1)
							     	setCHAcidDelocState(i);
                                 break;
                  case 5  :
							     getHaloAcidDelocState(i,5);
                                 break;
                  case 6  :
								getOHAcidDelocState(i,6);
                                 break;
              } // switch (acidAtomType[i])
          }
         }
    }


    /** Function for obtaining the pK.
     *
     */

    private double getApKa(int atom) {
        double pka = Float.NaN;
        // The order matters. getAcidAtom reads pkaBasicType, so basic types are set first.
        // setAcidBaseCount reads acidAtomType, so it runs after setAcidTypes. Both flags make this
        // happen once per instance.
        if (!baseTypesAvailable) {
           setBasicAtoms();
           baseTypesAvailable = true;
        }
        if (!acidTypesAvailable) {
           setAcidTypes();
           acidTypesAvailable = true;
                   setAcidBaseCount();
        }
        // pka stays NaN when no branch applies. This covers type 0, type 7, and types 2 and 4
        // whose pkaAcidType[atom][0] is -2.
        if (acidAtomType[atom] != 0) {

           switch (acidAtomType[atom]) {
                  case 1  :
                                      pka = getAlcoholicAcidicpKa(atom);
                       break;
                case 2  :
                     if (pkaAcidType[atom][0] != -2)
                           pka = getNHAcidicpKa(atom);
                       break;
                case 3  :  if  ( pkaAcidType[atom][0] != -2)
							   pka = getSHAcidicpKa(atom);
                          else
                          	   pka = -9.0*getBondCharge2(atom) + 8.5;
                          break;
                case 4  : if (pkaAcidType[atom][0] != -2)
                               pka = getCHAcidicpKa(atom);
                             break;
                case 5  :
                       pka = getHaloAcidicpKa(atom);
                             break;
                case 6  :
                           if (pkaAcidType[atom][0] != -2)
                               pka = getSHAcidicpKa(atom);
                           else
                           	   pka = -9.0*getBondCharge2(atom) + 8.5;
                             break;
            }
        }
        return pka;
    }

    /** Function which sets the number of acidic and basic atoms
     */

    private void setAcidBaseCount() {
        int acidicHCount = 0;
        macropKaCount = 0;
        pkaAtomCount = 0;
        for (int atom = 0; atom < MOLATOMS; atom++) {
           acidicHCount = 0;
           int charge = atomArray[atom].getCharge();
           if (pkaAcidType[atom][0] != -1) {
          	 if (pkaAcidType[atom][0] != -2) { 
			     switch (acidAtomType[atom]) {
			        case 3  :
				        			acidicHCount = getHCount(atom);
			                        macropKaCount += acidicHCount;
			        				break;
			        // A charged S adds one for its site plus one per negative charge. A -1 sulfur
			        // adds 2 to macropKaCount but only 1 to pkaAtomCount.
			        case 6  :
			        	 			acidicHCount = 1;
			    					macropKaCount += acidicHCount + (-1)*charge;
			                    	break;
			        default :
			                    	acidicHCount = 1;
			    					macropKaCount += acidicHCount;
			    					break;
             	 	 }
           	 	 }
           		 else {
           		 	switch (acidAtomType[atom]) {
           		 		case 1  :
					        		 acidicHCount = 1;
			              		 	 macropKaCount += acidicHCount;
					                 break;
				   		 case 3  :
					           		 acidicHCount = getHCount(atom);
					                 macropKaCount += acidicHCount;
				        			 break;
				        default :
					                 break;
	         	     }
	         	 }
           }
           else {
           		 // For atoms flagged -1, only charge decides. Negative atoms add 1 - charge.
           		 // Positive atoms add 1 + charge, and only if they carry implicit hydrogens.
           		 if (charge < 0) {
           			 acidicHCount = 1;
           			macropKaCount += acidicHCount + (-1)*charge;
           		 }
           		 else if (charge > 0) {
           		 	if (atomArray[atom].getImplicitHcount() != 0) {
           		 		acidicHCount = 1;
           		 		macropKaCount += acidicHCount + charge;
           		 	}
           		 }
           }

           // A basic site that has not already been counted as acidic adds exactly one macro pKa,
           // so an atom is never counted twice.
           if (pkaBasicType[atom][0] != -1 && pkaBasicType[atom][0] != -2 && acidicHCount == 0) {
                   acidicHCount = 1;
                   macropKaCount += acidicHCount;
           }

           // active atom
           if (acidicHCount != 0) {
               pkaAtomIndex[atom] = acidicHCount;
           }
           pkaAtomCount += acidicHCount;
        }

        pkaActiveAtoms = new int[pkaAtomCount];
        aMultiplicity = new int[pkaAtomCount];
        int ind = 0;
        int c = 0;
        // Turns each per-atom count into a slot range. An entry of -1 means the atom has no slot
        // and is skipped. Otherwise the atom gets as many consecutive slots as its count, and its
        // entry is overwritten with the first slot. Example: counts 1, -1, 2 give pkaActiveAtoms
        // {0,2,2}, aMultiplicity {1,2,2} and pkaAtomIndex {0,-1,1}.
        for (int i=0; i<MOLATOMS; i++) {
			c = pkaAtomIndex[i];
			if (c != -1) {
				pkaAtomIndex[i] = ind;
				for (int j=0; j<c; j++) {
					pkaActiveAtoms[ind] = i;
					aMultiplicity[ind] = c;
					ind++;
				}
        	}
		}
    }

    // Counts the neighbours indexed at or beyond MOLATOMS (the hydrogens).
    private int getHCount(int atom) {
    	int c = 0;
    	for (int i = 0; i<cHtab[atom].length; i++) {
    		int nb = cHtab[atom][i];
    		if (nb >= MOLATOMS) c++;
    	}
    	return c;
    } 

    /** Function for obtaining the number of macro pKa values.
     */
    protected int getMaxpKaCount() {
        return macropKaCount;
    }

    /** Function for obtaining the number of basic atoms.
     */
    private int getBCount() {
        return bCount;
    }

    private int getACount() {
    	return aCount;
    }


    private double getAlcoholicAcidicpKa(int atom) {
     double pka = Float.NaN;
    	 if (pkaAcidType[atom][0] != -2)
    	 		 pka = getOHAcidicpKa(atom);
    	 	else {
                // For -2 alcoholic atoms, a +1 oxygen gets no value and NaN is returned.
                if (atomArray[atom].getCharge() != 1) {
    	 	         double p = setAtomSphere(atom, 5, 0.75);
    	 	         if (isJustCarbon()) {
						pka = 1.55*p - 35.23*getBondCharge2(atom) - 0.49;
    	 	         }
    	 	         else {
						   int alpha = pkaAcidType[atom][8];
						   if (getSymbol(alpha).equals("C")) {
								   pka = -19.26*getBondCharge2(atom) + 1.94*Math.log(setAtomSphere(atom, 3, 0.75)/atomCount) + 9.19;
								   pka = pka + addBetaOHCorrection(alpha);
								   double corr = -1.023*getAccumulatedBondCharge2(alpha) + 0.1945;
								   pka = pka + corr;
						   }
							else {
									pka = -19.26*getBondCharge18(atom) + 1.94*Math.log(setAtomSphere(atom, 3, 0.75)/atomCount) + 9.19;					
									pka = pka + addROHHeteroInc(alpha);
							}
    	 	         }
			}
		}

	   return pka;
    }

	private double addROHHeteroInc(int alpha) {
	
		// Code 1400 on the alpha atom returns -3.6 at once, before any neighbour is examined.
		if (pg.carboxy[alpha] == 1400)
			return -1.8*2;
		double k = 0;
		for (int i=0;i<cHtab[alpha].length;i++) {
			int nb = cHtab[alpha][i];
			if (nb < MOLATOMS) {
				if (acidAtomType[nb] == 1) {
					if (pkaAcidType[nb][0] == -2) {
						if ((pg.carboxy[nb] == 900))
							k += 1.25;
					}
				}
				else if ( (pg.carboxy[nb] == 1000) || (pg.carboxy[nb] == 1100) )
						k += 0.85;
			}
		}
		// Contributions above 2 are scaled. Two 1.25 terms and one 0.85 term give k = 3.35 and 2.2
		// * 1.35 = 2.97. For Ge or Sn the same k gives 2.6 * 2.35 = 6.11.
		if (k > 2) 
			if (!(getSymbol(alpha).equals("Ge")) && !(getSymbol(alpha).equals("Sn")) )
				return 2.2*(k-2);
			else return 2.6*(k-1);												
		else
	        return 0;
	}
    
    private double addBetaOHCorrection(int alpha) {
    	int k = 0;
    	for (int i=0;i<cHtab[alpha].length;i++) {
    		int nb = cHtab[alpha][i];
    		if (nb < MOLATOMS) {
    	   		if (acidAtomType[nb] == 1) {
    				if (pkaAcidType[nb][0] == -2) {
    					if ((pg.carboxy[nb] == 900))
    						k++;
    				}
    			}
		    	else if ( (pg.carboxy[nb] == 1000) || (pg.carboxy[nb] == 1100) )
    				k++;
    		}
    	}
    	// Here k is an integer count, so three or more qualifying neighbours are needed. Three
    	// give 2.2 and four give 4.4.
    	if (k > 2) 
    		return 2.2*(k-2);	
    	else
        	return 0;
    }

    private double getHaloAcidicpKa(int atom) {
        double pka = Float.NaN;
        // Subtypes outside 1 to 4 leave the result NaN.
        switch (pkaAcidType[atom][0]) {
               case 1  : pka = 3.17;
                                    break;
               case 2   : pka = -7;
                                  break;
               case 3   : pka = -8;
                                  break;
                case 4   : pka = -9;
                                  break;
        }
        return pka;
    }

	private int isPOsResRing(int ri1,int ri2,int ch) {
		// Fills distances from ch up to 6 before the ring scan, since dist and isEvenDist are read
		// afterwards.
		getAtomDistances(ch, 6);
		if (ri1 != -1) {
			for (int i=0; i<aAtoms[ri1].length; i++) {
				int ra = aAtoms[ri1][i];
				if (atomArray[ra].getCharge() == 1) {
					if (isEvenDist()) 
			   			return dist[ra];
				}   
			}	   
		}		
		if (ri2  != -1) {
			for (int i=0; i<aAtoms[ri2].length; i++) {
				int ra = aAtoms[ri2][i];
				if (atomArray[ra].getCharge() == 1) {
					if (isEvenDist())
						return dist[ra];	
			  	 }
			}	     
		}
		return -1;
	}
	

	private int isAzaPosRes(int atom) {
		boolean posRes = false;
		getAtomDistances(atom, 4);
		int ri = findSmallestAraRing(atom);
		if (ri != -1) {
			for (int i=0; i<aAtoms[ri].length; i++) {
				int ra = aAtoms[ri][i];
				if (atomArray[ra].getCharge() == 1) {
					if (isEvenDist())
						return dist[ra];	
				}		   
			}	      
		}   
		return -1;
	}
	
	/**
	 * The test looks at every atom in the current sphere, not at a single ring atom. It is true if
	 * any sphere atom lies at distance 2, 4 or 6.
	 */
	private boolean isEvenDist() {
		for (int i=0; i<sphereSize; i++) {
			int atom = sphere[i];
			if (dist[atom] == 2 || dist[atom] == 4 || dist[atom] == 6) 
				return true;
		}
		return false;
	}
	
}
