package beldetia.calculations;

public class pKa extends Charge {
    private int atomCount;
    protected int[] sphere;
    /**
     * One row per atom: column 0 is the type switched on, 7 the subtype, and 1, 2, 3, 4, 8 and 10
     * hold atom or ring indices read by the formulas. Unhandled types leave the pKa as NaN.
     */
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    protected int sphereSize;
	
	private boolean isTripleKeto(int atom){
        int ketoCount = 0;
        for(int i = 0; i<cHtab[atom].length;i++){
            int nb = cHtab[atom][i];
            // Neighbour indices at or above MOLATOMS are skipped before indexing per-atom arrays.
            if(nb < MOLATOMS && (pg.carboxy[nb] == 1 || pg.carboxy[nb] == 2 || pg.carboxy[nb] == 200 || pg.carboxy[nb] == 500)){
                ketoCount++;
            }
        }
        // Exactly three keto-type neighbours are required; four does not qualify.
        if(ketoCount == 3)
        	return true;
        
        return false;
    }
    
    private double addDelocCorr(int atom, int rIndex){
        int r = 0;
        int arCount = 0;
        double w = 0;
        for(int i =0;i<nonAring[rIndex].length;i++){
            if(delocAble[nonAring[rIndex][i]] == 1){
                r++;
                if(isArA(nonAring[rIndex][i]))
                    arCount++;
            }
        }
        // True when every ring atom but one is delocalizable. The checks return in order, so in
        // this branch triple keto outranks an aromatic neighbour, while below the order is
        // reversed.
        if(r == nonAring[rIndex].length - 1){
            if(arCount >= 2){
                if(isTripleKeto(atom))
                	return 5;
                if(isAraConnected(atom))
                	return 7.5;
                return 1;
            }else{
            	if(isAraConnected(atom))
            		return 3.6;
                if(isPiDeficientRing(rIndex)){
                    return 3.4;
                }
            	return -1;
            }
        }
        if(isAraConnected(atom))
        	return 4.0;
        if(isTripleKeto(atom))
        	return 4.5;
        // Result ranges from 2.5 to 5.9 for rings under six atoms and from 1.0 to 4.4 for larger
        // rings, unless both keto neighbours are ring members.
        if(nonAring[rIndex].length < 6){
        		if(!isBothKetoInRing(atom))
        			return 2.5+ isWitdrawedRing(rIndex);
        	return isWitdrawedRing(rIndex);
        }else if(nonAring[rIndex].length >= 6){
        		if(!isBothKetoInRing(atom))
        			return 1.0+ isWitdrawedRing(rIndex);
        	return isWitdrawedRing(rIndex);
        }
        return 0.0;
    }
    
    private boolean isPiDeficientRing(int rInd){
        int c =0;
        for(int i = 0; i < nonAring[rInd].length; i++){
            int a = nonAring[rInd][i];
            // An atom counts if it is not carbon or carries any group code; three or more such
            // atoms make the ring pi-deficient.
            if(!getSymbol(a).equals("C") || pg.carboxy[a] != -1){
                c++;
            }
        }
        if(c>2)
            return true;
        return false;
    }
    
    private double isWitdrawedRing(int rIndex){
        int polCount = 0;
        int chg = 0;
        boolean hetero = false;
        boolean piDrawer = false;
        for(int i = 0; i < nonAring[rIndex].length; i++){
            int ra = nonAring[rIndex][i];
            chg+= atomArray[ra].getCharge();
            if(pg.carboxy[ra] != -1){
                polCount++;
            }else if(!getSymbol(ra).equals("C")){
                 if(!isSingleBonded(ra))
                      piDrawer = true;
                else
                      hetero = true;
            }
        }
        // Precedence is fixed: three polar group atoms give 3.4 whatever the charge. Charges are
        // summed, so +1 and -1 on the ring cancel.
        if(polCount >= 3)
            return 3.4;
        else if(chg >= 1)
            return 1.7;
        else if(hetero || piDrawer)
            return 1.0;
        return 0;
    }
    
    private boolean isBothKetoInRing(int a){
        int c = 0;
        for(int i = 0; i<cHtab[a].length; i++){
            int nb = cHtab[a][i];
            if(nb < MOLATOMS && (pg.carboxy[nb] == 1 || pg.carboxy[nb] == 2 || pg.carboxy[nb] == 200 || pg.carboxy[nb] == 500) && isInRing[nb])
                c++;
        }
        // Only keto-type neighbours that are themselves ring members count.
        if(c >= 2)
            return true;
        return false;
    }
    
    private boolean isAraConnected(int atom){
    for(int i = 0;i<cHtab[atom].length;i++){
        int nb = cHtab[atom][i];
        if(isArA(nb))
            return true;
        }
    return false;
    }
    
    private boolean isAraKeto(int[] aatom){
          // Reads exactly four slots, so the array must hold at least four; -1 marks an empty
          // slot.
          for(int i=0; i<4; i++){
            if(aatom[i] == -1)
    		continue;
            for(int j = 0;j<cHtab[aatom[i]].length;j++){
                  int nb = cHtab[aatom[i]][j];
                  if(isArA(nb)){
                      return true;
                  }
             }
      }
      return false;
    }
    
    private double getDL(int atom){
       double dl = 0.0;
       int type = pkaAcidType[atom][0];
       int sType = pkaAcidType[atom][7];
       // Reads only the first sphereSize entries of sphere, so both must describe the current
       // atom's surroundings before this runs.
       for(int i = 0; i<sphereSize; i++ ){
          int a = sphere[i];
          switch(pg.carboxy[a]){
		case 1:
                    	if(type == 100){
                            if(isNbNegative(a))
    					dl+= -0.5;
  					else
	  				dl+=1.0;
				}else
					dl+=1.0;
				// Adds to the term above: with charge +1 the total is 3.0, or 1.5 when type 100
				// has a negative neighbour.
				if(atomArray[a].getCharge() == 1)
					dl+= 2.0;
				continue;
		case 2:
                    	if(type == 11){
                    		if(isOxigenConnected(atom))
	                        	dl+=-1.5;
				else
    		                	dl-=0.5;
				}else if(type == 100){
                        	if(sType == 30)
                        		dl+=0.4;
                                else if(sType == 55)
                                        dl+=0.4;
                                else if(sType == 36)
                                        dl+=0.5;
                                
                        }else{
                            dl+=0.0;
                        }
                        continue;
                case 3:
                    	dl+= 0.0;
            		continue;
                case 100:
                        dl+= 1.0;
                    	continue;
                case 200:
                    // Group types 10 and 12 take precedence; the amide test is made on the acid
                    // atom, not on a.
                    if(pg.groupType[a] == 10 || pg.groupType[a] == 12)
				        dl-=  0.7;
                    else if(!isNHCOConnect(atom))
                            dl+=  1.0;
                    else
				        dl+= -0.5;
                    continue;
                case 300:
                        dl+=0.0;
                        continue;
                case 400:
                        dl+=  1.0;
                        // With charge +1 this group contributes 9.0 in total.
                        if(atomArray[a].getCharge() == 1)
                              dl+= 8.0;
                        continue;
                case 500:
                        if(type == 100)
                              dl+= 1.0;
                        continue;
                case 800:
                        dl+=  0.4;
                        continue;
                case 1000:
                        if(getSymbol(a).equals("S") || getSymbol(a).equals("Se") || getSymbol(a).equals("Te"))
                              dl+=  2.0;
                        break;
                case 1300:
                        dl+=  1.0;
                        continue;
		}
		// only atoms without a handled group type (or of type 1000) reach the charge and ring corrections
		if(type == 120){
        		if(atomArray[a].getCharge() == 1){
    				if(sType == 2)
                    		dl+= 1.2;
        			else
                    		dl+= 6.0;
			}else if(!getSymbol(a).equals("C") && isInRing[a]){
                    		if( !isSingleBonded(a)){
                                if(sType == 2)
                                        dl+= 0.7;
                                else
                                        dl+= 6.0;
                        	}else if(!getSymbol(a).equals("N")){
                                if(sType == 2)
					    			dl+= 1.5;
        						else
					    			dl+= 3.0;
                            }
                     }
		}else if(type == 2){
                    if(isArA(a) && !getSymbol(a).equals("C")){
                        if(atomArray[a].getCharge() == 1)
                            dl+= -6.0;
                        else
                            dl+= -3.0;
                    }
                }
        }
	return dl;
}

private boolean isNbNegative(int ketoAtom){
	for(int i =0;i<cHtab[ketoAtom].length;i++){
		int nb = cHtab[ketoAtom][i];
		if(nb < MOLATOMS && atomArray[nb].getCharge() == -1){
			return true;
 		}
	}
	return false;
}

private boolean isNHCOConnect(int carbon){
	for(int i = 0;i<cHtab[carbon].length;i++){
		int nb = cHtab[carbon][i];
 		if(nb < MOLATOMS && isNitrogen(nb))
			return true;
	}
	return false;
}

private boolean isOxigenConnected(int carbon){
        for(int i = 0;i<cHtab[carbon].length;i++){
                int nb = cHtab[carbon][i];
                if(nb < MOLATOMS && getSymbol(nb).equals("O"))
                        return true;
        }
        return false;
}

private double getSHAcidicpKa(int atom){
  double pka = Double.NaN;
  int aAroma = pkaAcidType[atom][1];
  int bAroma = pkaAcidType[atom][2];
  int crossAtom =  pkaAcidType[atom][3];
  int subType = pkaAcidType[atom][7];
  switch(pkaAcidType[atom][0]){
    case 0://ArSH
        if(subType == 10){
            setProtonationState();
        	// setAtomSphere is evaluated before atomCount is read in the same expression, so the
        	// ratio uses the count as it stands after that call. setProtonationState runs first,
        	// so every term here is computed after it.
        	pka = (-2.35*getBondCharge2(atom) + 2.1*((setAtomSphere(atom,10,1))/atomCount) +2.86) + 0.5*getTautomerIncrement(atom,aAroma);
        }
        else{
        	pka = (-2.35*getBondCharge2(atom) + 2.1*((setAtomSphere(atom,10,1))/atomCount) +2.86);
        }
        pka+= cyanoInc[atom];
        return pka;
   case 4:
        pka = -8.05*((getBondCharge(atom)) - Qsum[atom]) + 2.4;
	return pka;
   case 1:// SH
	// Subtype 10 subtracts the atom's own partial charge from the bond charge; others use the bond
	// charge alone with a steeper slope.
	if(subType == 10)
		pka = -8.05*((getBondCharge(atom)) - Qsum[atom]) + 2.4;
	else
   		pka = -80.10000000000001*getBondCharge(atom) + 5.67;
        return pka;
	case 8: //STT 
	case 11: // SC**
  		pka = -7.748*getBondCharge2(atom) + 1.209;
		return pka;
	case 10: // S----*arom
	case 9: // S*arom
        	   pka = -7.748*getBondCharge2(atom) + 1.209;
		   return pka;
	case 13: // S+ -H+
		pka = -9.924*(getBondCharge3(atom) - Qsum[atom]) +  1.255*((setAtomSphere(atom,10,1))/atomCount) + 6.908999999999999;
        	if(subType == 1)
                    pka+=-2.5;
                else if(subType == 2)
                    pka+=-1.0;
                pka+= addBetaCorr(atom);
		return pka;
    case 21:
    	pka = -7.748*getBondCharge2(atom) + 1.209;
        return pka;
	case 25: //enedithiol
			pka = -8.0*Qsum[atom] + 5.39;
			return pka;
	case 26: //-S-H
			pka = -18.2336*Qsum[atom] + 3.03;
        	return pka;
        }
	return pka;
}

private double getOHAcidicpKa(int atom){
	double pka = Double.NaN;
	int aAroma = pkaAcidType[atom][1];
	int bAroma = pkaAcidType[atom][2];
	int crossAtom =  pkaAcidType[atom][3];
    int betaAtom = pkaAcidType[atom][4];
	int alphaAtom =  pkaAcidType[atom][8];
	int subType = pkaAcidType[atom][7];
	int rIndex = pkaAcidType[atom][10];
	switch(pkaAcidType[atom][0]){
	case 0://ArOH
    	if(subType == 10){
			setProtonationState();
			pka = -55.010000000000005*getBondCharge(atom) + 162.36*Qpi[atom]-18.4691 + 1*getTautomerIncrement(atom,aAroma);
		}
		else{
			pka = -55.010000000000005*getBondCharge(atom) + 162.36*Qpi[atom]-18.4691;
		}
		// The hydrogen bond increment sees pka before the ArOH, meta and cyano increments are
		// added.
		pka+=gethBond1Inc(atom,0,pka);
		pka+=getArOHArOHnc(atom);
		pka+=getMetaOHInc(atom);
		pka+= cyanoInc[atom];
		return pka;
	case 1:// ROH
		{
		double incHN = 0.0;
		double bc = getBondCharge(atom);
	    if(subType == 10 || subType == 20 || subType == 30){
			incHN = getHBondInc(atom,bc);
			// gethBond1Inc below is added only when this increment is exactly 0, so at most one of
			// the two hydrogen bond increments applies.
			if(incHN != 0){
				pka = -97.707*(bc) - 9.2063;
				pka+= incHN;
			}else if(subType == 20) {
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
                                if(isChargedRing(rIndex))
                                    pka += -0.6;
			}else if(subType == 30){
				pka = -97.707*(bc) - 9.2063;
			}else{
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
			}
 		}else{
		pka = -97.707*(bc) - 9.2063;
		}
        if(incHN == 0.0){
		pka+=gethBond1Inc(atom,1,pka);
		}
		pka+= cyanoInc[atom];
		return pka;
		}
	case 2:// ROHpri
			pka = -97.707*getBondCharge(atom) - 9.2063;
			return pka;
	case 3://ROHB
                pka =  0.89*Qsum[crossAtom] - 17.87*Qsum[atom] + 1.94*((setAtomSphere(atom,10,1))/atomCount) - 4.26;
                pka+= add2ndIonizationInc(crossAtom,3);
				return pka;
	case 4://ROH+
			pka =  -17.87*Qsum[atom] + 1.94*((setAtomSphere(atom,10,1))/atomCount) - 4.26;
			return pka;
	case 5://ROHRC
		pka = -22.68*Qsum[atom] + 2.56*((setAtomSphere(atom,10,1))/atomCount) - 8.30;
	    return pka;
	case 6://RC---ROH
                pka = -16.54*((getBondCharge3(atom)) - Qsum[atom]) + 2.51*((setAtomSphere(atom,10,1))/atomCount) + 9.87 ;
                pka+=-2.5;

                pka+= addHeteroCorr(bAroma);
				pka+= cyanoInc[atom];
			return pka;
	case 7://COH
	case 14://protonated CO-
                {
                double s = setAtomSphere(atom,3,0.75);
                double c = Qsum[atom];
                // When atomCount is 0 both the formula and the alpha correction are skipped and
                // NaN is returned. The quadratic applies outside [-0.22, -0.18]: c = -0.3 gives
                // -1.257 + 5.697 + 3.895 = 8.33.
                if(atomCount !=0){
                    if(c > -0.18 || c < -0.22){
                        pka = -(13.964*c*c)-18.989*c + 3.895;
                    }else {
                		pka = -126.87*c  - 3.13*(s/atomCount) - 16.88;
                    }
                pka+=addAlphaOHCorrection(pkaAcidType[atom][8]);
                }
                return pka;
                }
	case 8://CO-
             		pka =  -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978;
					pka+=addAmideCorrection(betaAtom);
					pka+= cyanoInc[atom];
			        // The malon correction receives the running pka, which already includes the
			        // amide and cyano terms but not the gamma or external terms added after it.
			        pka+=addMalonCorrection(atom,pka);
					pka+=addGammaCOOHCorrection(atom);
					pka+= addExternalHBondCorr(atom);
			   return pka;
   case 9://COHC
   			pka =  -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 16.44;
   			   return pka;
   case 10://OPO
			{

			if(pg.carboxy[crossAtom] == 600) {
				//R-X=Y SE
				pka = -25.991*Qsum[crossAtom] + 1.2045;

			}else{
				pka =  -36.937*Qsum[crossAtom] + 2.633;
			}

			double corr = 0.0;
			if(subType == 11){

	   			int inc = getDiPhosporEsterInc(atom);
			if(inc == 0)
	   			corr+= 0.65;
   			else if (inc == 2)
	   			corr+= 0.4;
   			else if(inc == 3)
   				corr+= 1;

   				// Uses pka before corr is added: pka 2.0 adds 0.883. Inc values other than 0, 2
   				// and 3 add nothing here.
   				corr+=-0.2287*pka + 1.340;
   			}else if(subType == 1){
				if(atomArray[betaAtom].getCharge() == -1)
					corr+=-0.8;
				corr += (-2.494) *getMonoPhosphorEsterInc(atom)+ 0.5193;
                                // For subtype 1 the cyano increment goes straight into pka; other
                                // subtypes get none.
                                pka+= cyanoInc[atom];
			} //mono phosporester
			pka+=corr;
			return pka;
			}
   case 11://OPC
    	pka =  -17.87*Qsum[atom] + 1.94*((setAtomSphere(atom,10,1))/atomCount) - 4.26;
        return pka;
   case 12://ROOHSouter
			pka = -22.68*Qsum[atom] + 2.56*((setAtomSphere(atom,10,1))/atomCount) - 7.53;
            return pka;
   case 13://RC---ROHRC
                pka = -16.54*((getBondCharge15(atom)) - Qsum[atom]) + 2.51*((setAtomSphere(atom,10,1))/atomCount) + 9.87 ;
				if(subType == 1)
                                    pka+=-2.5;
                                else if(subType == 2)
                                    pka+=-0.3;
				pka+= addBetaCorr(atom);
                        return pka;
   case 15://CO-COH?
				pka =  -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978;
				pka+= addExternalHBondCorr(atom);
				pka+= addCTinc(atom);
				pka+= cyanoInc[atom];
				return pka;
   case 16://OROHAr*^*
				pka = -56.993*Qsum[crossAtom] + 14.14;
                pka+= add2ndIonizationInc(crossAtom,16);
				return pka;
   case 17://ROHAr*^*R
				pka = -36.825*Qsum[crossAtom] + 11.995;
				pka+= add2ndIonizationInc(crossAtom,17);
				return pka;
  	case 18://R-CH-OH
  				pka = -111.5*Qsum[atom] - 24.0;
  				return pka;
  	case 19://ARAr*OH
  				pka = -111.5*Qsum[atom] - 24.0;
  				return pka;
  	case 20://*ARAr-OH*
  				pka = -1.4;
  				return pka;
	case 21://*ARAr*-OH
				pka = 3.32;
				return pka;
	case 22://ROH=O=-
                {
                int nitrogen = pkaAcidType[atom][3];
				double s  = getBondCharge2(nitrogen);
				// Math.pow only sees s of at least 0.057, so it never gets zero or a negative
				// base.
				if(s < 0.057){
                    pka = -7.64*s + 10.23;
                }else{
                	pka = 6.1428*Math.pow(s,-0.1578);
                }
                if(subType == 10)
                	pka-= 2;
				return pka;
                }
	case 23://OH*einol
				{
                int nitrogen = pkaAcidType[atom][3];
                // Reads column 4 of the nitrogen's pkaBasicType row as the keto carbon, so
                // pkaBasicType must be filled for that nitrogen.
                int ketoCarbon =  pkaBasicType[nitrogen][4];
				double s  = getBondCharge2(ketoCarbon);
				pka = -1.93*s + 7.77*(setAtomSphere(atom, 4, 0.75) / atomCount) + 5.3;
				return pka;
				}
	case 24://ROHNprotonated HBond interaction
				{
				double chg=getBondCharge2(betaAtom);
				pka = -19.26*(chg) + 2.51*((setAtomSphere(atom,10,1))/atomCount) + 9.87 ;
				// Subtracting -30.56*chg makes the slope 11.3 for negative charges: chg -0.1 gives
				// 1.926, then -3.056.
				if(chg < 0.0)
					pka-=(-30.56)*chg;
				if(isAraNB(betaAtom))
					pka+=-2.5;
				return pka;
				}
	case 25://Ar-OH*p
				// An atom already at charge -1 keeps NaN.
				if(atomArray[atom].getCharge() != -1){
					pka = 15.7;
				}
				return pka;
	case 26://SOHr
			pka = -18.2336*Qsum[atom] + 3.03;
			return pka;
	case 27://AlkylOH
	        {
                double bc = getBondCharge2(alphaAtom);
	        // 2.718282 is e, so bc = 0 gives 9.77 and larger bc lowers the value.
	        pka = 9.77*Math.pow(2.718282,-0.9434*bc);
	        return pka;
			}
   case 28://RCOOHAlpha
   			pka = 12.15 - 16.94*Qsum[alphaAtom];
   			return pka;
   case 29://ROO-heterobound
			pka = -22.68*Qsum[atom]+ 2.56*((setAtomSphere(atom,10,1))/atomCount) - 3.30;
            return pka;
   case 30://SE--H
			pka =  -54.3*Qsum[atom]		+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978 - 3;
			pka+=addAmideCorrection(betaAtom);
			pka+= cyanoInc[atom];
			pka+=addMalonCorrection(atom,pka);
			pka+=addGammaCOOHCorrection(atom);
			pka+= addExternalHBondCorr(atom);
			return pka;
    case 31://P#O--H
			pka =  -54.3*Qsum[atom] + 3.06*((setAtomSphere(atom,10,1))/atomCount) - 11.978 - 2.2;
			pka+=addAmideCorrection(betaAtom);
			pka+= cyanoInc[atom];
			pka+=addMalonCorrection(atom,pka);
			pka+=addGammaCOOHCorrection(atom);
			pka+= addExternalHBondCorr(atom);
			return pka;
   case 32://ROHRC=O n - hetero mod
        case 33://ROHRC=OC-beta cH or cD
            {
		double incHN = 0.0;
		double bc = getBondCharge(atom);
	    if(subType == 10 || subType == 20 || subType == 30){
			incHN = getHBondInc(atom,bc);
			if(incHN != 0){
				pka = -97.707*(bc) - 9.2063;
				pka+= incHN;
			}else if(subType == 20){
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
			}else if(subType == 30){
				pka = -97.707*(bc) - 9.2063;
			}else{
				pka = -13.05*(bc - Qsum[atom]) + 4.73;
			}
 		}else{
		pka = -97.707*(bc) + 3.7063;
		}
        if(incHN == 0.0){
		pka+=gethBond1Inc(atom,1,pka);
		}
		pka+= cyanoInc[atom];
		return pka;
	}
	case 34://ROHRC
			return -11.9;
	case 35://*S-OH
                pka = -54.3*Qsum[atom]+ 3.06*((setAtomSphere(atom,10,1))/atomCount) - 10.400;
                pka+=  cyanoInc[atom];
           return pka;
    case 36: // ArO- shikimic
                pka = 3.7928*Math.exp(-5.6818*Qsum[crossAtom]);
                return pka;
    case 37: // -P+OH2
                pka = -114.3*Qsum[atom] - 13.26*getBondCharge2(aAroma) - 5.11;
                return pka;
    case 38:
                pka = -64.3*Qsum[atom] - 13.26*getBondCharge2(aAroma) - 9.11;
                return pka;
	}
	return pka;
}

    protected boolean isAraNB(int ai){
    for(int i = 0; i<cHtab[ai].length;i++){
        if(isArA(cHtab[ai][i]))
            return true;
      }
      return false;
   }
	
    private boolean isChargedRing(int ri){
        for(int i = 0; i<aAtoms[ri].length; i++){
            // Only a charge of exactly +1 marks the ring as charged.
            if(atomArray[aAtoms[ri][i]].getCharge() == 1)
                return true;
        }
        return false;
    }
    
    private double addProtonatedKetoCorr(int atom, int alphaAtom){
    return 0.0;
    }
    
    private double addAlphaOHCorrection(int alpha){
        // Group codes 900 and 1000 raise the value by 4.0 and 1400 lowers it by 3.5; all others
        // add nothing.
        if(pg.carboxy[alpha] == 900 || pg.carboxy[alpha] == 1000)
            return 4.0;
        else if(pg.carboxy[alpha] == 1400)
            return -3.5;
    return 0.0;
    }
	
}
