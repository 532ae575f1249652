package beldetia.calculations;

public class pKa extends Charge {

	private int atomCount;
	/**
	 * Per-atom row read by getNHAcidicpKa: [0] type, [1] aAroma, [2] bAroma, [3] crossAtom, [4]
	 * ketoCarbon, [6] ketoCarbon2, [7] subType, [8] rInd. Index 5 is not read here.
	 */
	protected int[][] pkaAcidType = null;
	/**
	 * Indexed by getNind(atom), with up to six vinyl atom indices per row. Case 27 treats -1 as an
	 * empty slot; case 6 reads slots 0 and 1 without that check.
	 */
	private int[][] nVinilInfo = null;
	
	/**
	 * Returns NaN when the atom carries a charge or its type has no case. Each case returns
	 * straight away, so corrections never carry over from one type to another.
	 */
	private double getNHAcidicpKa(int atom) {
		double charge = atomArray[atom].getCharge();
		double pka = Double.NaN;
		int aAroma = pkaAcidType[atom][1];
		int bAroma = pkaAcidType[atom][2];
		int crossAtom = pkaAcidType[atom][3];
		int ketoCarbon = pkaAcidType[atom][4];
		int ketoCarbon2 = pkaAcidType[atom][6];
		int subType = pkaAcidType[atom][7];
		int rInd = pkaAcidType[atom][8];
		
		double s, w, y, k1, k2, d;
		int aN;
		
		if (charge == 0) {
			switch (pkaAcidType[atom][0]) {
			case 0:			
				// Cases 0, 5 and 29 call setProtonationState before reading bond charges. Keep
				// that order.
				setProtonationState();
			
				s = 0.15 * getHeteroIncrement(atom) + getBondCharge2(atom);
				if (s < -0.34) {				
					pka = -6.1329 * s + 15.88;	
				} else {
					pka = -31.4 * s + 7.66;
				};
				
				pka += getRingResInc(atom); //ring resonance increment
				pka += getAlphaHBond(atom); //alpha hydrogen bond increment
				pka += cyanoInc[atom];
				pka += addCHAcidInc(atom, pka);
				pka += addBetaPyrNInc(atom);				
				
				return pka;
				
			case 1: 
				if (subType == 10) { //ammonium type of N				
					double s_ = Qsum[atom] + Qsum[crossAtom];
				
										
					if (s_ > 0) {						
						// The negative exponent makes pka rise as s_ approaches zero. For s_ = 1,
						// pka = 0.2309 + 4.052 = 4.2829.
						pka = 0.2309 * Math.pow(s_, -0.57429) + 4.052;
					} else {
						w = Qsum[atom] / Qsum[crossAtom];
						pka = 52.0 * (s_ / w) + 6.52;
					}
					
					pka += getHeteroCorrection(aAroma, atom, 1);	
					
					return pka;
					
				} 
				double s_ = Qsum[atom] + Qsum[crossAtom];			
				
				// s_ / w works out to s_ * Qsum[crossAtom] / Qsum[atom].
				w = Qsum[atom] / Qsum[crossAtom];			
				pka = 52.0 * (s_ / w) + 6.52;
				
				return pka;
				
			case 2:
				w = getBondCharge14(crossAtom);
				y = getBondCharge2(atom);
				
				if (subType == 10) {
					s = getBondCharge6(atom);
					if (s <= 0) {
						pka = -43.2 * Qsum[atom] + 11.505 + 2.0;
					} else {
						pka = 3.6811 * Math.pow(s, -0.3859);
					}
					pka += -5.0 * w;
				} else {
					pka = -43.2 * Qsum[atom] + 11.505 + 2.0;
					pka += -8.5 * w;
					if (y < 0.11) {
						pka += 39.695 * y * y - 49.03 * y + 2.73;
					} else {
						pka += -10.0 * y - 1.0;
					}
				}
				
				return pka;
				
			case 3: 
				
				double r = 0;				
				double rr = 0;
				double inc = 0;
				double corr = 0;
				
				r = getBondCharge22(atom);			
				
				if (r < -0.22) {
					corr = -12.5 * r - 3.75 + inc;
				} else if ((r < -0.15) && (r > -0.22)) { //-0.22 < r < -0.15
					corr = -19.45 * r - 5.27 + inc;
				} else if (r > -0.15) {
					corr = -4.32 * r - 3.0 + inc;
				}
								
				// getDelIsland(atom, 3) is called right before every getDL read in this method.
				// Keep each pair together when reordering.
				getDelIsland(atom, 3);
				pka = 16.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom) + corr;			
								
				if (aza[atom] != -1) { pka += -1.5; } // analine N  aza
				if (isPidefficientRing(aAroma)) { pka += -3.0; }			 
				
				return pka;
				
			case 4: //  imide with one carbamoyl group
				
				r = 0;
				rr = 0;
				inc = 0;
				corr = 0;				
				s = Qsum[atom] + 0.1644;
				
				// Above the threshold a power law is used. Otherwise this falls back to the same
				// bond-charge formula as case 3.
				if (s > 0.01) {				
					pka = 2.5567 * Math.pow(s, -0.4456) + 0.85;					
				} else {
					r = getBondCharge22(atom);
					
					
					if (r < -0.22) {
						corr = -12.5 * r - 3.75 + inc;
					} else if ((r < -0.15) && (r > -0.22)) { // -0.22 < r < -0.15
						corr = -19.45 * r - 5.27 + inc;
					} else if (r > -0.15) {
						corr = -4.32 * r - 3.0 + inc;
					}
					
					
					getDelIsland(atom, 3);
					
					pka = 16.8 - 12.26 * getBondCharge8(atom, 65) - 0.46 * getDL(atom) + corr;
	
				
					if (aza[atom] != -1) {
						pka += -1.5;					
						d = isAzaPosRes(aza[atom]);
						if (d == 2) { pka += -2.0; }
						else if (d == 4) { pka += -2.0; }
					}
				}
							
				double h = getHeteroCorrection(aAroma, atom, 4);
				pka += h; 
								
				if (subType == 100) {
					s = 0;					
					// The carbamide correction is tried only when the hetero correction was zero.
					// If it also gives zero, sAra == 1 adds nothing, and any carboxy type other
					// than 700 adds -1.7.
					if (h == 0) { s = addCarbamideCorrection(ketoCarbon); }
					if (s != 0) {
						pka += s;
					} else if (sAra[atom] == 1) { pka += 0; }
					else if (pg.carboxy[ketoCarbon] != 700) { pka += -1.7; }
					
				} else {
					pka += addCarbamoylCorrection(ketoCarbon); 
				}				

				return pka;
				
			case 5:
				// cyclohexanone test
				setProtonationState();				

				s = getBondCharge2(atom);					
										
				pka = -39.032 * s + 16.784;
				
			
				return pka;
				
			case 6:
				
				s = getBondCharge16(atom);
				if (subType == 20) { // enamin test			
					int vinil = nVinilInfo[getNind(atom)][0];
					// Positively charged vinyl neighbours count for a quarter of their charge sum.
					if (atomArray[vinil].getCharge() == 1) { // +
						s = 0.25 * Qsum[vinil];
					} else {
						s = Qsum[vinil];
					}
					vinil = nVinilInfo[getNind(atom)][1];
					if (atomArray[vinil].getCharge() == 1) {
						s += 0.25 * Qsum[vinil];
					} else {
						s += Qsum[vinil];
					}
					
					s += getBondCharge20(atom);									
										
					// s at or below -1 is fixed at 60, and s of 1 or more leaves pka as NaN. The
					// aza corrections below keep NaN as NaN.
					if (s < 0.05) {					
						if (s > -1) {
							pka = -23.634 * s * s - 42.906 * s + 12.719;
						} else { pka = 60.0; }
					} else if ((s < 1) && (s > 0.05)) {
						pka = 4.3747 * s * s - 9.7368 * s + 11.866;
					}
					
					
				} else if (subType == 10) {//inamid test
					if (s < 0.086) {
						pka = 163.3 * s * s - 38.804 * s + 11.75;
					} else {
						pka = -35.14 * s + 12.64;
					}
				
					pka += 2 * getHeteroCorrection(aAroma, atom, 6);
					pka += addMetaAzaCorr(aAroma, atom);
					
				}else {
					if (s < 0.086) {
						pka = 163.3 * s * s - 38.804 * s + 11.75;
					} else {
						pka = -35.14 * s + 12.64;
					}													
				}
							
				if (aza[atom] != -1) {
					pka += 3.5; 
					if (atomArray[aza[atom]].getCharge() == 1) {
						pka += 2.5;					
					}
					if (sAra[atom] == 1) {
						pka += -4.0;
					}
				}
				
				return pka;
				
			case 7: //7.amid
				if ((subType == 10) || (subType == 20) ) { //cyclic 
					pka = -43.2 * Qsum[atom] + 11.505;
				} else {
					pka = -49.668 * Qsum[atom] + 10.667;
				}
				
				if (subType == 100) { // phenyl
					pka += -1.3;
				}
				// Cyclic subtype 20 gets both the cyclic base formula and this -1.3.
				if (subType == 20) {
					pka += -1.3;
				}
								 
				return pka;
				
			case 8:
				 				
				pka = -49.668 * Qsum[atom] + 10.667;
												
				return pka;
			case 9: 
				// Math.pow(2.718282, x) stands in for e^x. The charge read here is bAroma's, not
				// the atom's own, and Qsum = 0 gives 10.128.
				pka = 10.128 * Math.pow(2.718282, -1.8243 * Qsum[pkaAcidType[atom][2]]);			
				
				if (subType == 100) { pka += -1.7;} // phenyl adiustment
						
				pka += addAmideHaloCorr(atom);
				
				return pka;
			case 10: 
				pka = -49.668 * Qsum[atom] + 10.667;
				
				if (subType == 100) {pka += -2.2;} // phenyl adiustment
	
				
				return pka;
			case 11:
				if (subType == 80) { // pyrrole                                                
					
					pka = -7.14 * getBondCharge2(atom) + 11.51;				
					pka += -2.5 * getBondCharge2(bAroma);
					
				} else if (subType == 70) { // indole
					s = getBondCharge2(atom);
					pka = -7.14 * s + 11.51;
					pka += -1.5;
				} else {
					pka = -33.819 * getBondCharge2(atom) + 14.963;
				
					pka += 2 * getHeteroCorrection(bAroma, ketoCarbon, 11);
				
					if ((subType == 100) && (pg.groupType[atom] == 10)) { pka += 1.8; }
				}			
				
				return pka;
				
			case 12:
				
				s = getCONHCharge(ketoCarbon);
				d = setAtomSphere(ketoCarbon, 3, 0.75);	 
				if (1 + s > 0.8) {
					pka = 0.45299 * Math.pow((1 + s), -6.3512) + 0.67553 * d + 4.975;
				} else {					
					pka = -14.06 * (1 + s) + 13.85 + 0.67553 * d + 4.975 + 0.7;
				}
				
				double hc = getHeteroCorrection(bAroma, ketoCarbon, 12);
					
					
				if (subType == 200) { // aminoacids
					
					if (isOrthoHetero(pkaAcidType[atom][2])) { pka += 1.2; 
					} else { pka += -2.2; }
					
				}else if (subType == 100) { // alpha-beta amides			
					// Subtype 100 discards the estimate built above and replaces it outright, so
					// hc is added only in the last branch.
					pka = -23.37 * getBondCharge2(atom) + 11.607;
				}else {					
					pka += hc;				
				}
							
				return pka;
			case 13:
				pka = -49.668 * Qsum[atom] + 10.667;
				
				return pka;
				
			case 14:				
				pka = -49.668 * Qsum[atom] + 10.667;				
				
				return pka;
				
			case 15:
				// weighted estimate from both atoms, the lower value dominating
				getDelIsland(crossAtom, 3);
				s = 11.07 - 10.26 * getBondCharge19(crossAtom, 11) - 0.56 * getDL(crossAtom);							
				d = setAtomSphere(crossAtom, 4, 0.75) / atomCount;
		
				
				getDelIsland(atom, 3);
				y = 11.07 - 10.26 * getBondCharge19(atom, 11) - 0.56 * getDL(atom);			
				w = setAtomSphere(atom, 4, 0.75) / atomCount;
											
				// The lower estimate gets weight 0.75. For s = 8 and y = 10, pka = 0.75*8 +
				// 0.25*10 = 8.5.
				if (s < y) { pka = 0.75 * s + 0.25 *  y; } else { pka = 0.75 * y + 0.25 * s; }
				pka += 3 * (d - 0.5) + 3 * (w - 0.40);
		
				return pka;
				
			case 16: 
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {
					pka = -43.2 * Qsum[atom] + 11.805;
				}
		
				if (subType == 100) {
					pka += 1.3;				
					pka += addSideCorr(rInd, atom);
				} else if (subType == 600) {
					pka += 0;
				} else if (subType == 300) {
					w = getSorOCarbamoyl(ketoCarbon, ketoCarbon2);
					// getSorOCarbamoyl returns 0 when neither keto carbon is a 600-type S/O
					// carbamoyl, and that is taken as the default +1.3.
					if (w == 0) { pka += 1.3; }
					else { pka += w; }
					
					pka += addSideCorr(rInd, atom); //valine
					pka += addKetoKetoCorr(ketoCarbon, ketoCarbon2);
				} else if (subType == 500) {
					pka += 1.3;
				} else if (subType != 200) {
					pka += 3.2;
					
					if ((pg.groupType[atom] == 10) && (subType == 400)) { pka += 1.3; } //2,5-piperazine dione
					pka += addKetoKetoCorr(ketoCarbon, ketoCarbon2);
				}else if (subType == 200) {
					pka += addSideCorr(rInd, atom);
				}
				
				pka += cyanoInc[atom];

				return pka;
				
			case 17:	
				
				if (subType != 100) {
					pka = -54.3 * Qsum[atom] + 3.06 * (setAtomSphere(atom, 10, 1.0) / atomCount) + 6.8;
				} else {
					s = getBondCharge2_0(atom);
					d = 1;
					// At the 0.0106 threshold, d = 18.18*0.0106 + 0.81 ≈ 1.003, so the divisor
					// joins d = 1 without a jump.
					if (s > 0.0106) {
						d = 18.18 * s + 0.81;
					}					
					pka = -81 / d * s + 3.06 * (setAtomSphere(atom, 10, 1.0) / atomCount) + 6.8;
				}
				
				if (isInRing[atom]) { pka += -1.2; }
				
				if ((pg.groupProperty[atom] == 410) && (subType != 320)) {
					pka += -4.3;
				}
				pka += cyanoInc[atom];
			
				if (pg.carboxy[ketoCarbon] == 600) {
					pka += 1.5;					
				}
				
				k1 = aza[atom];
				if (k1 != -1) {					
					if (isAnilineAzaN(atom)) {
						pka -= 0.5;						
					} else if (subType != 100) {
						pka -= 2.5;
					}
				}
				
				if (subType == 100) {
					pka -= 2.0;
				} else if (subType == 200) {
					pka += 0.0;
				}
					
				return pka;				
			case 18:													
				pka = 5.9533 * Math.pow(2.718282, -10.1003 * Qsum[atom]) + 6; 
	
				return pka;
			case 19://ketoxim
				pka = -23.73 * getCONHCharge(ketoCarbon) - 14.76 * Qsum[atom] - 0.13 * setAtomSphere(ketoCarbon, 3, 0.75) + 4.49;
				if (pg.carboxy[ketoCarbon] == 600) { pka -= 5.0;} 
						
				k1 = aza[atom];
				if (k1 != -1) {pka += 1.5;}
				
				return pka;
			case 20: 
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {
					pka = -43.2 * Qsum[atom] + 11.505;
				}
				
				pka += -3.6;
				
				return pka;
			case 21:				
				
				s = getBondCharge2(ketoCarbon) + Qsum[atom];			
		
				if (s < 0.136) {
					pka = -24.618 * s + 13.55;
				} else {
					pka = 0.6224 * Math.pow(s, -1.3858);
				}
				return pka;
			case 22:
				getDelIsland(atom, 3);					
				d = getDL(atom);						
				w = setAtomSphere(atom, 4, 0.75) / atomCount;
				pka = 7.72 - 0.64 * getBondCharge8(atom, 22) + 1.16 * w - 1.42 * d;
				
				pka += getHeteroCorrection(aAroma, atom, 4);
				
				pka += addCarbamoylCorrection(ketoCarbon);
				
				return pka;
			case 23: 
				 
				
				s = getBondCharge2(atom);					
						
				pka = -10 * (s + 0.1997) + 11.6;				 
			
				return pka;	
			case 24: //formamid
				pka = -42.71 * Qsum[atom] + 13.18;
				
				aN = aza[atom];
				if (aN != -1) {
					d = pg.carboxy[aN];				
					if (d != 200 ) { // not COOH
						pka += 1.5;
					}
					if (atomArray[aN].getCharge() == -1) { pka += 4; }
					
				}	
				pka += addHeteroKetoCorrection(ketoCarbon);
				return pka;
				
			case 25: // aliphatic lactam
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {				
					pka = -43.2 * Qsum[atom] + 11.505;
				}
				
				if (subType == 200) {
					pka -= 2;
				}
				
				if (subType == 100) { // has free carboxymethyl -COOH
					pka += -1.7;				
				} else {
					pka += addCarbamoylCorrection(ketoCarbon); 
				}				
				
				return pka;
				
			case 26: // amide N
				if (aza[atom] != -1) {
					k1 = getCONHCharge(ketoCarbon);
					k2 = getCONHCharge(ketoCarbon2);				
					pka = -7.95 * (k1 + k2) + 6.97;
				} else {
					pka = -43.2 * Qsum[atom] + 11.505;
				}
				
				if (subType == 200) {
					pka += -1.5;						
				} else if (subType == 600) {
					pka += 0;
				} else if (subType != 100) {
					aN = aza[atom];
					if (aN != -1) {
						d = pg.carboxy[aN];				
						if (d != 200 ) { // not COOH
							pka += 1.5;
						}
					} else if (subType == -1) {
						// This applies only with no aza partner and subType -1. It adds 2.8 in a
						// chain and 2.0 in a ring when either keto carbon has carboxy type -1.
						if ((pg.carboxy[ketoCarbon] == -1) || (pg.carboxy[ketoCarbon2] == -1)) {
							if (!isInRing[atom]) {
								pka += 2.8;
							} else { pka += 2.0; }
						}
					}
				}
				
				if (subType == 300) {
					pka -= 1.5;
				} else if (subType == 100) {
					pka += addSideCorr(rInd, atom);
				}
				
				
				
				return pka;
			case 27: // multi enamine nitrogene
				s = 0;
				int vi;
				// Sums over all six vinyl slots, skipping -1. With s = 0, pka = 10.93.
				for (int i = 0; i < 6; i++) {
					vi = nVinilInfo[getNind(atom)][i];
					
					if (vi != -1) {						
						s += getBondCharge12(vi);
						s += -Qsum[vi];		
					}
				}
				
				pka = 10.93 * Math.pow(2.718282, -1.2263 * s);
				
				return pka;
			case 28: // multi enamine nitrogene during tautomery
				
				s = 0;
				
				for (int i = 0; i < 6; i++) {
					vi = nVinilInfo[getNind(atom)][i];
					
					if (vi != -1) {						
						s += getBondCharge12(vi);
						s += -Qsum[vi];		
					}
				}
				
				// The tautomeric form also counts the atom stored in row slot 1.
				s += getBondCharge12(pkaAcidType[atom][1]);	
				s += -Qsum[pkaAcidType[atom][1]];
				
				pka = 10.93 * Math.pow(2.718282, -1.2263 * s);
				
				return pka;
			case 29: // CH unsaturated			
				setProtonationState();
			
				s = 0.15 * getHeteroIncrement(atom) + getBondCharge2(atom);
				if (s < -0.34) {				
					pka = -6.1329 * s + 15.88;	
				} else {
					pka = -31.4 * s + 7.66;
				}
				
				
				pka += getAlphaHBond(atom); //alpha hydrogen bond increment
				pka += cyanoInc[atom];
				pka += addCHAcidInc(atom, pka);			
				
				
				
				return pka;
			case 30: case 31: case 32: 
				
				double bpka = getAliphaticBasicpKa(atom);
				
				// Both branches are the same. The slope changes with the sign of bpka, but both
				// meet at bpka = 0, where pka = 21.43.
				if (subType == -1) {
					if (bpka >= 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0508 * bpka); 
					} else if (bpka < 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0108 * bpka); 
					}
				} else {
					if (bpka >= 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0508 * bpka); 
					} else if (bpka < 0) {
						pka = 21.43 * Math.pow(2.718282, 0.0108 * bpka); 
					}
				}	
				
				
				return pka;
			case 33:
				pka = -62.0 * Qsum[atom] + 13.6;
		
				return pka;
			default: 
				return pka;
			
			
			}
		} 

		
		return pka;		
	}
	
	
	
	private boolean isAnilineAzaN(int atom) {
		
		int nb;
		
		// Entries at or above MOLATOMS are skipped. The method returns true for the first N
		// neighbour that satisfies isAraNBexist.
		for (int i = 0; i < cHtab[atom].length; i++) {
			nb = cHtab[atom][i];			
			
			if ((nb < MOLATOMS) && (getSymbol(nb).equals("N"))) {
				if (isAraNBexist(nb)) { return true; }
 			} 
		}
		return false;
	}
	
	
	
	/**
	 * True only when the smallest aromatic ring holding aromaAtom has more than two non-carbon
	 * atoms. It returns false for -1 or when no ring is found.
	 */
	private boolean isPidefficientRing(int aromaAtom) {
		
		if (aromaAtom == -1) { return false; }
		
		int ridx;
		int hetero = 0;
		
		
		
		ridx = findSmallestAraRing(aromaAtom);
		if (ridx == -1) { return false; }
		
		for (int i = 0; i < aAtoms[ridx].length; i++) {		
			if (!getSymbol(aAtoms[ridx][i]).equals("C")) {			
				hetero += 1;
			}
		}
		
		if (hetero > 2) { return true;	}
		
		return false;		
	}
	
	private boolean isOrthoHetero(int atom) {
		
		int nb;
		
		
		
		for (int i = 0; i < cHtab[atom].length; i++) {
			nb = cHtab[atom][i];
		
			
			if ((isArA(nb)) && !getSymbol(nb).equals("C")) {
				
				return true;
			}
		}
			
		return false;
		
	}
	
	/**
	 * k2 is checked only when k1 is not type 600. The first S or O neighbour in scan order
	 * decides, with S giving -1.7 and O giving -0.7.
	 */
	private double getSorOCarbamoyl(int k1, int k2) {
		int nb;
		
		
		if (pg.carboxy[k1] == 600) {
			for (int i = 0; i < cHtab[k1].length; i++) {
				nb = cHtab[k1][i];
				if (nb < MOLATOMS) {
					if (getSymbol(nb).equals("S")) {
						return -1.7;
					} else if (getSymbol(nb).equals("O")) {
						return -0.7;
					}
				}
			}
		} else if (pg.carboxy[k2] == 600) {
			for (int i = 0; i < cHtab[k2].length; i++) {
				nb = cHtab[k2][i];
				if (nb < MOLATOMS) {
					if (getSymbol(nb).equals("S")) {
						return -1.7;
					} else if (getSymbol(nb).equals("O")) {
						return -0.7;
					}
				}
			}
		}
		
		return 0.0;		
	}
	
	/**
	 * The first neighbour with a matching carboxy type decides: 1400 gives -5.0, and 200, 400, 500
	 * or 600 gives -4.6.
	 */
	private double addAmideHaloCorr(int atom) {
		int t, nb;
		
		for (int i = 0; i < cHtab[atom].length; i++) {
			nb = cHtab[atom][i];
			if (nb < MOLATOMS) {
				t = pg.carboxy[nb];
				if ((t == 200) || (t == 500) || (t == 600) || (t == 400)) { return -4.6; } 
				else if (t == 1400) { return -5.0; }
				
			}
		}		
		
		return 0.0;
	}
	

}
