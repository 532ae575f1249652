package beldetia.calculations;

/**
 * Assigns an acid type code per atom into pkaAcidType[atom][0], with side slots filled along the
 * way, and reads the basic type codes in pkaBasicType.
 */
public class pKa extends Charge {

	protected int[][] pkaAcidType = null;

	protected int[][] pkaBasicType = null;

	private int[][]	nVinilInfo= null;

	/**
	 * Checks run in order and the first match wins: basic type 5, then basic type 3, then
	 * pkaBasicType[atom][3] of 1 to 3. On false, pkaAcidType is left untouched.
	 */
	private boolean getAliNHAcidDelocState( int	atom, int aType ) {
		if (pkaBasicType[atom][0] == 5) {
			pkaAcidType[atom][0] = 33;
			pkaAcidType[atom][5] = aType;
			pkaAcidType[atom][7] = 1;
			if (pg.groupProperty[atom] == 3200) pkaAcidType[atom][7] = 3;
			return true;
		}
		if (pkaBasicType[atom][0] == 3) {
			pkaAcidType[atom][0] = 33;
			pkaAcidType[atom][5] = aType;
			pkaAcidType[atom][7] = 2;
			return true;
		}
		if (pkaBasicType[atom][3] == 1 || pkaBasicType[atom][3] == 2 || pkaBasicType[atom][3] == 3 ) {
			pkaAcidType[atom][0] = 30;
			pkaAcidType[atom][5] = aType;
			if (pkaBasicType[atom][1] == 20 ) {
				pkaAcidType[atom][7] = 20;
			}
			else if (pkaBasicType[atom][1] == 25 ) {
				pkaAcidType[atom][7] = 25;
			}
			return true;
		}

		return false;
	}

	/**
	 * Slot use here: [1] is the aromatic neighbour, [2] the aromatic atom two bonds away, [3] a
	 * neighbour with two or more S/O multiple bonds, [4] a neighbour with one, [6] a side atom,
	 * [7] a modifier code and [8] a ring index. The first branch that matches returns, so the
	 * order of the blocks sets precedence.
	 */
	private boolean getNHAcidDelocState( int atom, int aType) { //atom of that the phc type  must be calculated
		// Written before any test, so it stays set even when the method returns false.
		pkaAcidType[atom][5] = aType;	
		int aAroma=-1, aAroma2 = -1, bAroma = -1, ac = 0, typeHydroxamic = 0;
		boolean anyVinil = false, alphaAromRoot = false, betaAromRoot = false;
        int sizenb=0, ketoCount = 0, j=0, alphaAtom = 0, nb = 0, ridx = 0;

		if ( isArA(atom)) {
			pkaAcidType[atom][0] = 0; 
			return true;
		}

		int size = cHtab[atom].length;

		// is there nearest aromatic atom
		for ( int i=0; i<size; i++) {
			if ( isArA(cHtab[atom][i]) ) {
				if (ac==0) {
					alphaAromRoot = true;
					aAroma = cHtab[atom][i];
					pkaAcidType[atom][1] = aAroma;
                    ac = 1;
				}
				else {
					ac++;
					aAroma2 = cHtab[atom][i];
				}	
			}
		}

		if ( alphaAromRoot) {

			ketoCount  = 0; 
			boolean betaAromAtom = false;
			for ( int i=0; i<size; i++ ) {
				nb = cHtab[atom][i];
				if ( isArA(nb) )
					continue; // skip the aromatic neighbours
				else
					sizenb = cHtab[nb].length;

				// Reset for each neighbour. A count of one or more returns inside this loop, so
				// after the loop ketoCount is always 0.
				ketoCount = 0;

				for (j=0; j<sizenb; j++) {
					int nnb = cHtab[nb][j];
					// Indices at or above MOLATOMS are skipped, as is the way back to atom.
					if ( nnb < MOLATOMS & nnb != atom ) {
						int bondOrder = getBondType( bHtab[nb][nnb] );
						if ( isArA(nnb) ) {
							pkaAcidType[atom][2] = nnb;		
							betaAromAtom = true;
						}	
						// Only bond types 2 and 3 count as multiple bonds.
						if ( bondOrder > 1 & bondOrder < 4) {	
							String symb =  getSymbol( nnb );

							if ( symb.equals("S") || symb.equals("O")) {
								ketoCount++;
							}
							else {
								// Only one vinyl pair is kept per atom, so a later match
								// overwrites an earlier one.
								nVinilInfo[getNind(atom)][0] = nb;
								nVinilInfo[getNind(atom)][1] = nnb;
								anyVinil = true;
							}
						}
					}
				}

				if ( ketoCount > 1 ) {
					int a = nb; 
					pkaAcidType[atom][3] = a;
					int[] rInfo = findLargestRing(aAroma);
					if (rInfo[1] ==1) pkaAcidType[atom][7] = 10;
					if ( betaAromAtom ) {
						pkaAcidType[atom][0] = 1; 
						return true;
					}
					pkaAcidType[atom][0] = 2; 
					return true;
				}

				if ( ketoCount == 1 ) {
					int a = nb; 
					pkaAcidType[atom][4] = a;
					if ( betaAromAtom) {
						if ( isThion(a) ) { 
							pkaAcidType[atom][0] = 23;
							return true;
						}				
						pkaAcidType[atom][0] = 3;
						return true;
					}
					else { 

						if ( isThion(a) ) { 
							if ( isDelocAbleRing(getNonARingIndex(atom)) ) {
								pkaAcidType[atom][7] = 100;
								pkaAcidType[atom][0] = 22;
								return true;
							}
							pkaAcidType[atom][0] = 22;
							return true;
						}
						else if (isDelocAbleRing(getNonARingIndex(atom)) ) {
							pkaAcidType[atom][7] = 100;
							pkaAcidType[atom][0] = 4;
							return true;
						}

						pkaAcidType[atom][0] = 4;
						return true;
					}
				}
			}

			if ( ketoCount == 0 ) { // has no carbonyl neighbours

				// With three or more aromatic neighbours and no beta aromatic atom, neither test
				// matches and control falls through to the beta search.
				if ( betaAromAtom ||  ac == 2 ) {			
					pkaAcidType[atom][0] = 5;

					return true;
				}

				if (ac == 1) {
					int[] rInfo = findLargestRing(aAroma);	

					if (rInfo[1] ==1) pkaAcidType[atom][7] = 10;

					int u = isAraPyridone(atom);
					if (u != -1) {
						pkaAcidType[atom][0] = 28;  
						if (u == 1) pkaAcidType[atom][7] = 10;
						else if (u == 2) pkaAcidType[atom][7] = 20;
					}
					else {
						pkaAcidType[atom][0] = 6;
					    if ( anyVinil ) {   
							pkaAcidType[atom][7] = 20;
					 	}
			     	}
					return true;
			
				}

			}	

		}

		// aromatic atom in beta position
		for ( int i=0; i<size & !betaAromRoot; i++) {
			nb = cHtab[atom][i];
			sizenb = cHtab[nb].length;

			for ( j=0; j<sizenb & !betaAromRoot; j++) {
				if ( isArA(cHtab[nb][j]) ) {
					alphaAtom = nb;
					betaAromRoot = true;
					bAroma = cHtab[nb][j];
					pkaAcidType[atom][2] = bAroma;
				}
			}	
		}

		// The beta route applies only if the linking atom is marked delocalizable.
		if (betaAromRoot & delocAble[alphaAtom] == 1 ) { 

			boolean alphaSO2 = false;
			boolean sideSO2  = false;

			boolean alphaKeto = false;
			boolean sideKeto = false;
			
			int ketoCarbon = -1 , nnb = -1, bondOrder = -1;

			for (int i=0; i<size; i++) {
				nb = cHtab[atom][i];
				sizenb = cHtab[nb].length;
				ketoCount = 0;

				for (j = 0; j<sizenb; j++) {
					nnb = cHtab[nb][j];
					if (nnb < MOLATOMS & nnb != atom ) {
						bondOrder = getBondType( bHtab[nb][nnb] );
						if ( bondOrder > 1 & bondOrder < 4) {
							String symb =  getSymbol( nnb );
							if ( symb.equals("S") || symb.equals("O")) ketoCount++;
						}
					}
				}
						
				if ( ketoCount > 1 ) {
					int a = nb;
					pkaAcidType[atom][3] = a;
					if ( nb == alphaAtom) {
						alphaSO2 = true;
					} 
					else sideSO2 = true;
				}

				if ( ketoCount == 1 ) {
					if ( nb == alphaAtom ) {
						alphaKeto = true;
						ketoCarbon = nb;
						pkaAcidType[atom][4] = ketoCarbon;
					}
					else sideKeto = true;
				}
			}
			
			if ( alphaSO2) {
				if ( isDelocAbleRing(getNonARingIndex(atom)) ) {
					pkaAcidType[atom][7] = 100;
				}
				if ( sideKeto ) {
					pkaAcidType[atom][0] = 7;
					int[] rInfo = findLargestRing(bAroma);
					if (rInfo[1] ==1) {
						// If both a delocalizable ring and a largest-ring flag apply, the result
						// is 20. The flag alone gives 10.
						if (pkaAcidType[atom][7] == 100) pkaAcidType[atom][7] = 20;
						else pkaAcidType[atom][7] = 10;
					}
					return true;
				}
				else if (sideSO2) { 
					pkaAcidType[atom][0] = 8;
					return true;
				}
				pkaAcidType[atom][0] = 9;
				return true;
			}

			else if (alphaKeto) {
				ridx = getNonARingIndex(atom);
				if ( isDelocAbleRing(ridx) ) 
					pkaAcidType[atom][7] = 100;

				if ( sideSO2) {
					pkaAcidType[atom][0] = 10;
					return true;
				} 
				else if ( sideKeto) {
					pkaAcidType[atom][0] = 11;
					if ( sAra[atom] == 1) {
						// Ring size 5 or 7 gives 70. Any other size gives 80.
						if ( nonAring[ridx].length == 5 || nonAring[ridx].length == 7 )
							pkaAcidType[atom][7] = 70;
						else
							pkaAcidType[atom][7] = 80;
					}

					return true;
				}
				if ( isThion ( pkaAcidType [atom][4] ) ) {
					pkaAcidType[atom][7] = 200;
				}
				pkaAcidType[atom][0] = 12;
			return true;
			}

		}

		//  -= Other acids begin =-

		boolean RSO2 = false, RCO = false, doubleRSO2 = false, doubleRCO = false, RCX = false, RCN = false;
        ketoCount = 0;
		int ketoCarbon = -1;
			
		for (int i=0; i<size; i++) {
			nb = cHtab[atom][i];
			sizenb = cHtab[nb].length;
			ketoCount = 0;
					
			for (j = 0; j<sizenb; j++) {
				int nnb = cHtab[nb][j];
				if (nnb < MOLATOMS & nnb != atom ) {
					int bondOrder = getBondType( bHtab[nb][nnb] );
					if ( bondOrder > 1 & bondOrder < 4) {
						String symb =  getSymbol( nnb );
						if (symb.equals("S") ) ketoCount++;
					    else if ( symb.equals("O") )	ketoCount++;
						else if (symb.equals("C") ) {
							RCX = true;
							pkaAcidType[atom][6] = nb;
						}
						else if (symb.equals("N")) {
							RCN = true;
							pkaAcidType[atom][6] = nb;
						}
					}
				}
			}
						
			// Two or more S/O multiple bonds count as a sulfonyl-like centre. A second such
			// neighbour sets doubleRSO2, and slot [3] keeps the last one.
			if ( ketoCount > 1 ) {
				int a = nb;
				pkaAcidType[atom][3] = a;
				if ( !RSO2 ) {
					RSO2 = true;
				} 
				else doubleRSO2 = true;
			}	
			else if ( ketoCount == 1 ) {
				// The first carbonyl-like neighbour goes to [4] and the second to [6]. Slot [6] is
				// also written by the C and N cases above, so the last write wins.
				if ( !RCO ) {
					RCO = true;
					ketoCarbon = nb;
					pkaAcidType[atom][4] = ketoCarbon;
				}
				else {
					doubleRCO = true;
					pkaAcidType[atom][6] = nb;
				}
			}
		}

		// Sulfonyl neighbours take precedence over carbonyl ones.
		if (RSO2) //xSO2NH
		{
			if (RCO) 	{ // SO2NHCO
				pkaAcidType[atom][0] = 13;
				return true;
			}
			else if ( doubleRSO2) {
				pkaAcidType[atom][0] = 14;
				return true;
			}
			pkaAcidType[atom][0] = 15;
			return true;
		}
		else if (RCO) {     //any CONH

			if (doubleRCO) { //CONHCO
				// getBarbital returns 1, 2, 3, or 0 when nothing matches.
				int barbType = getBarbital(atom);
				if ( barbType == 1 ) {
					pkaAcidType[atom][0] = 20;
					return true;
				}
				else if (isThion(pkaAcidType[atom][4]) || isThion(pkaAcidType[atom][6]) ) {
					if (isDelocAbleRing(getNonARingIndex(atom)) ) {
						pkaAcidType[atom][7] = 100;
						pkaAcidType[atom][0] = 25;
						return true;
					}
					if (barbType == 2) pkaAcidType[atom][7] = 200;
					pkaAcidType[atom][0] = 25;
					return true;
				}
				else {
			    	int ri = getNonARingIndex(atom);

				   	if (isDelocAbleRing(ri) ) {
						int z;
				    	// Tags every ring atom's slot [8] with this ring index.
				    	setRindex(ri);
				    	if (isPolRing(ri) )	z = 100;
				   	    else z = 600;
						pkaAcidType[atom][7] = z;

			    	  	pkaAcidType[atom][0] = 16; 	
						return true;
					}
				   	else if (barbType == 2) {
						pkaAcidType[atom][7] = 200;
						pkaAcidType[atom][0] = 16; 	
						setRindex(ri);
						return true;
				
					}
					else if (barbType == 3) {
					   	pkaAcidType[atom][7] = 300;
						pkaAcidType[atom][0] = 16; 	
						setRindex(ri);
						return true;
					}
					else if (ri == -1) {					
						pkaAcidType[atom][7] = 400;
						pkaAcidType[atom][0] = 16; 	// not in a ring
				    	return true;
					}
					pkaAcidType[atom][0] = 16;
						return true;
				}
			}
			else if (RCX) { // XCONH
				int rInd = getNonARingIndex(atom);
				if ( isDelocAbleRing(rInd) ) {
					setRindex(rInd);
					if ( isCondensed(atom, rInd) ) {
						pkaAcidType[atom][7] = 200;
						pkaAcidType[atom][0] = 26;
						return true;
					}

					if ( isPolRing(rInd) ) pkaAcidType[atom][7] = 100;
					else pkaAcidType[atom][7] = 600;
					pkaAcidType[atom][0] = 26;
					return true;
				}
				else if (pg.groupType[atom] == 11 || pg.groupType[atom] == 12) {
						pkaAcidType[atom][7] = 300;
				}
				pkaAcidType[atom][0] = 26;
				return true;
			}

			else if (RCN) {
				int rInd = getNonARingIndex(atom);

				if ( isDelocAbleRing(rInd) ) {
					// Type 16 is set either way. The ring only adds modifier 500.
					pkaAcidType[atom][7] = 500;
					pkaAcidType[atom][0] = 16; 
				}
									
				pkaAcidType[atom][0] = 16;
				return true;
			}
				
			typeHydroxamic = isHydroxamic(atom);
			if (typeHydroxamic == 1) {
				pkaAcidType[atom][0] = 18;
				return true;
			}
			else if (typeHydroxamic == 2) {
				pkaAcidType[atom][0] = 21; 
				return true;
			}

			else if ( isThion(ketoCarbon) ) {
				pkaAcidType[atom][0] = 19;
				return true;
			}

			else if ( (pg.carboxy[ketoCarbon] == 600 || pg.carboxy[ketoCarbon] == 500 ) && isAraXCarbamoyl(ketoCarbon) ) {
				pkaAcidType[atom][0] = 24;
				return true;
			}
			else 
		 	{
				int rInd = getNonARingIndex(atom);
				if ( isDelocAbleRing(rInd) )   pkaAcidType[atom][7] = 100;
		        else if (rInd != -1) 		pkaAcidType[atom][7] = 200;
			
				else if (rInd == -1) {		
					if (isTerminalCONH2(atom)) pkaAcidType[atom][7] = 320;
					else pkaAcidType[atom][7] = 300;
				}
				pkaAcidType[atom][0] = 17;  // Amide  
				return true;
			}
		}

		// Reached only when no sulfonyl or carbonyl neighbour was found.
		int z = isAliPyridone(atom);
		if ( z != -1) {
			pkaAcidType[atom][0] = 27;
			if (z == 1) {
				pkaAcidType[atom][7] = 10;
			}
			else if (z == 2) {
				pkaAcidType[atom][7] = 20;
			}
			return true;
		}

		if (isInRing[atom]) {
			int info = isSemiAromaticRing(getLargestRingIndex(atom) );
			if ( info == 100 || info == 200) {
				pkaAcidType[atom][0] = 29;
				return true;
			}
		}
		
		int uu = isSemiAraNHR( atom);
		if (uu != -1) {
			aAroma = uu;
			pkaAcidType[atom][0] = 6; 
			pkaAcidType[atom][1] = aAroma; 
			pkaAcidType[atom][7] = 10;
			return true;
		}

		// -2 marks an NH that matched no class.
		pkaAcidType[atom][0] = -2;

		return false;
	}

	/**
	 * True when at most one neighbour has carboxy code 200, including none.
	 */
	private boolean isTerminalCONH2( int atomIndex) {
		int conh2Count = 0, nb = 0;
		for ( int i=0; i<cHtab[atomIndex].length; i++) {
			nb = cHtab[atomIndex][i];
			if ( nb < MOLATOMS ) {
				if ( pg.carboxy[nb] == 200 ) conh2Count++;
			}
		}
		
		if ( conh2Count > 1 ) return false;
		return true;
	}

	/**
	 * Returns the first neighbour with sAra set, or -1.
	 */
	private int isSemiAraNHR ( int atomIndex ) {
		int nb = 0;
        for (int i=0; i<cHtab[atomIndex].length; i++) {
			nb = cHtab[atomIndex][i];
			if (nb < MOLATOMS && sAra[nb] == 1 ) {
				return nb;
			}
		}

		return -1;
	}

	/**
	 * Returns isKetoRing's 1 or 2, else -1.
	 */
	private int isAliPyridone( int atom ) {
		if (pkaBasicType[atom][0] == 1000 && pkaBasicType[atom][1] == 25 && isInRing[atom]) {
            int ri = getNonARingIndex(atom);
			int ketoKind = isKetoRing(ri);
			if (ketoKind == 1) return 1;
			else if (ketoKind == 2) return 2;
		}

		return -1;
	}

	private int isAraPyridone( int atom) { 
		if (pkaBasicType[atom][0] == 1 && isInRing[atom]) {
			int ri = getNonARingIndex(atom);
						
			int ketoKind = isKetoRing( ri );

			if (ketoKind == 1) return 1;
			else if (ketoKind == 2) return 2;
		}

		return -1;
	}

	private void setRindex( int rInd) {
		int ra = 0;
		for (int i=0; i<nonAring[rInd].length; i++) {
				ra = nonAring[rInd][i];
				pkaAcidType[ra][8] = rInd;
		}
	}

	/**
	 * A ring counts when at least two ring atoms carry carboxy code -1.
	 */
	private boolean isPolRing ( int rIndex) {
        int polCount = 0, ra =0;

		for ( int i=0; i<nonAring[rIndex].length; i++) {
			ra = nonAring[rIndex][i];
			if ( pg.carboxy[ra] == -1 ) 
				polCount++;
		}

		if ( polCount >= 2 ) return true;
		else return false;
	}

	/**
	 * Uses the side atom in slot [6]. It is true if a neighbour other than atom lies in a
	 * different delocalizable ring.
	 */
	private boolean isCondensed( int atom, int rInd) { 
		int ri, carbon = pkaAcidType[atom][6], nb;
		for ( int i=0; i<cHtab[carbon].length; i++) {
			nb  = cHtab[carbon][i];
			if ( nb < MOLATOMS && nb != atom) {
				ri = getNonARingIndex(nb);
				if ( ri != rInd  && isDelocAbleRing(ri) ) return true;
			}
		}
		
		return false;
	}

    /**
     * All ring atoms must be delocalizable. An index of -1 gives false, and an empty ring would
     * give true because 0 equals 0.
     */
    protected boolean isDelocAbleRing( int rIndex) {
		if (rIndex == -1) return false;

		int delocCount = 0;

		for ( int i=0; i<nonAring[rIndex].length; i++) {
			if ( delocAble[nonAring[rIndex][i]] == 1) delocCount++;
		}

		if ( delocCount == nonAring[rIndex].length ) return true;
		else return false;
	}

	/**
	 * True for a delocalizable ring that has an atom with carboxy code 1 or 1200, or one with 200
	 * or 800 on C or S.
	 */
	private boolean isPolarizedRing ( int rIndex ) {
		if ( isDelocAbleRing( rIndex ) ){ 
			int ra = 0;
			for ( int i=0; i<nonAring[rIndex].length; i++) {
				ra = nonAring[rIndex][i];
				int carboxyType = pg.carboxy[ra];
				int ringAtom = nonAring[rIndex][i];

				if (  carboxyType == 1 || carboxyType == 1200) { 
					return true;
				}

				if ( (carboxyType == 200 || carboxyType == 800 ) && 
					(getSymbol(ringAtom).equals("C") || getSymbol(ringAtom).equals("S"))) {   
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The first ring atom with code 1 or 1700 decides, so atom order matters.
	 */
	private int isKetoRing( int rIndex ) { 
		for ( int i=0; i<nonAring[rIndex].length; i++ ) {
			if (pg.carboxy[nonAring[rIndex][i]] == 1) return 1;
			if (pg.carboxy[nonAring[rIndex][i]] == 1700) return 2;
		}

		return -1;
	}

	/**
	 * True if any atom two bonds from ketoCarbon is aromatic.
	 */
	private boolean isAraXCarbamoyl( int ketoCarbon) {
		int nb;

		for ( int i=0; i<cHtab[ketoCarbon].length; i++) {
			nb = cHtab[ketoCarbon][i];
			for ( int j=0; j<cHtab[nb].length; j++) {
				if ( isArA(cHtab[nb][j]) ) return true;
			}
		}

		return false;
	}

	/**
	 * Only rings of size 6 or less are scanned. For size 6 with five atoms coded 200 or 500, the
	 * result is 1 when the remaining atom is CH2 and carbons outnumber nitrogens by exactly one (3
	 * C, 2 N). Otherwise it is 2. Smaller rings give 3.
	 */
	private int getBarbital (int nhAtom) {
		int rInd = getNonARingIndex(nhAtom);
		int i=0, ac = 0, ch2 = 0, nb = 0, size = 0,
			nCount = 0, cCount = 0;
		boolean any=false;

		if (rInd != -1) {
			size = nonAring[rInd].length;

			if ( size <= 6) {
				for (i=0; i<size; i++) {
					nb = nonAring[rInd][i];
					if ( pg.carboxy[nb] == 200 || pg.carboxy[nb] == 500 ) {
						ac++;
						if  (isNitrogen(nb)) { // atom is nitrogen
                            nCount++;
						}
						else if (getSymbol(nb).equals("C")) {
							cCount++;
						}
					}
					else if (pg.carboxy[nb] == -1) {
						any = true;
						// Keeps the last atom coded -1.
						ch2 = nb;
					}
				}
			}

			if ( ac == 5 && size ==6 ) {
				if (any) {
					if ( isCH2(ch2) && cCount -nCount == 1 ) return 1;
					return 2;
				}
				return 2;
			}

			if ( ac <= 5 && size < 6) {
				return 3;
			}
		}

		return 0;
	}

	/**
	 * Exactly two H neighbours.
	 */
	private boolean isCH2 ( int atom) {
		int nb = -1, hCount = 0;

		for ( int i=0; i<cHtab[atom].length; i++) {
			nb = cHtab[atom][i];
			if  ( getSymbol(nb).equals("H") ) 
				hCount++;
		}

		if ( hCount == 2 ) return true;

		return false;
	}
				
	/**
	 * True if any S neighbour is bound with bond type 2.
	 */
	private boolean isThion (int ketoCarbon ) {
		int nb = 0, bondOrder = 0;

		for (int i=0; i<cHtab[ketoCarbon].length; i++) {
			nb = cHtab[ketoCarbon][i];
			if  ( getSymbol(nb).equals("S") ) {
				bondOrder  = getBondType( bHtab[ketoCarbon][nb] );
				if ( bondOrder == 2 ) return true;
			}
		}
		return false;
	}

	/**
	 * Reads only the first two neighbours, so cHtab[atom] needs at least two entries. The first
	 * neighbour is checked before the second. Code 900 gives 1, 1000 gives 2, anything else gives
	 * 0.
	 */
	private int isHydroxamic (int atom) {
		int nb1 = cHtab[atom][0], nb2 = cHtab[atom][1];
		int ind = 0;

			if ( nb1 < MOLATOMS ) {
				if ( pg.carboxy[nb1] == 900 )	{		
					ind = 1;
					return ind;
				}
				else if ( pg.carboxy[nb1] == 1000 ) {
					ind =  2;
					return ind;
				}
			}

			if ( nb2 < MOLATOMS ) {
				if ( pg.carboxy[nb2] == 900 )	{
					ind = 1;  
					return ind;
				}
				else if ( pg.carboxy[nb2] == 1000 ) {
					ind = 2;
					return ind;
				}
			} 

		return ind;
    }
		
	/**
	 * Returns the charge of the first H neighbour, or 0 if there is none.
	 */
	private double getHCharge ( int atom ) {
		for ( int i=0; i<cHtab[atom].length; i++) {
			if ( getSymbol( cHtab[atom][i] ).equals("H") )
					return Qsum[cHtab[atom][i]];
			}

		return 0;
	}

}
