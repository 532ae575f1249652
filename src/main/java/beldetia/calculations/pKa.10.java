package beldetia.calculations;

public class pKa extends Charge {

	protected int[][] pkaAcidType = null; // if != -2, indicates the type of the conjugate base
	protected int[][] pkaBasicType = null; // if != -2, indicates the type of the conjugate acid
	// charged neighbour (index and atomic number) found by isYlide
	int actIndx;
	int actAtType;

    // Classifies the acidic group at atom from its alpha neighbour and an aromatic beta neighbour, if any.
    private boolean getOHAcidDelocState(int atom, int aType){
		// Slots written here: 0 type code, 1 aromatic alpha neighbour, 2 aromatic beta atom, 3
		// alpha atom again, 4 beta atom, 5 aType, 6 charged multiply bonded neighbour, 7 subtype,
		// 8 alpha atom, 9 heteroatom count, 10 ring value. Slots this method does not reach keep
		// their previous values.
		pkaAcidType[atom][5] = aType;
		int i, j, sizenb;
        int alphaAtom  = -1, betaAtom = -1, nit = -1;
        int vinbeta = -1;
        int nb = -1, nnb = -1, size = -1, aromaBeta = -1;
        boolean betaAromRoot = false;
		// The scan stops once an aromatic beta atom is found, so the first such path wins.
		for (i = 0, size = cHtab[atom].length; i < size & !betaAromRoot; i++) {
		    nb = cHtab[atom][i];

		    sizenb = cHtab[nb].length;

		    // A terminal neighbour is never searched further. Hydrogens and indices above MOLATOMS
		    // are dropped, and any other terminal atom only becomes the alpha candidate.
		    if (sizenb == 1) {
                if(nb > MOLATOMS){
                   sizenb = 0;
                } else {
                	if(getSymbol(nb).equals("H")) {
                		sizenb = 0;
                	} else{
                		alphaAtom = nb;
                		sizenb = 0;
                	}
                }

            } else {
		        alphaAtom = nb;
		    }
		    // An aromatic alpha neighbour ends classification here. The type is 37 for a cationic
		    // heteroatom, 38 for a neutral one and 0 for carbon. Slots 2, 3, 4, 6 and 8 are not
		    // written on this path.
		    if(isArA(nb)){
		    	aromaBeta = nb;
		    	if(!getSymbol(nb).equals("C")){
		    		if(atomArray[nb].getCharge() == 1){
		    			pkaAcidType[atom][0] = 37;
		    		}
		    		else {
		    			pkaAcidType[atom][0] = 38;
		    		}
		    	} if(getSymbol(nb).equals("C")) {
		    		pkaAcidType[atom][0] = 0;
	    		}
                pkaAcidType[atom][1] = aromaBeta;
                int[] rInfo = findLargestRing(aromaBeta);
                pkaAcidType[atom][10] = rInfo[0];
		        int h = 0;
        		if(rInfo[1] == 1){
        		    pkaAcidType[atom][7] = 10;
        		    h = getHeteroAtomCount();
        		    pkaAcidType[atom][9] = h;
        		}

		    	return true;
		    }
            for (j = 0; j < sizenb & !betaAromRoot; j++) {
		    		nnb = cHtab[nb][j];
		    		if(isArA(nnb)){
		    			alphaAtom = nb;
		    	        betaAromRoot = true; aromaBeta = cHtab[nb][j]; pkaAcidType[atom][2] = aromaBeta;
		    		}
		    }
		}
        String alphaAtomSymb;
		// With no alpha atom, the symbol "H" drives the rules below and index 0 keeps the array
		// reads in range. Slot 8 then holds 0.
		if(alphaAtom == -1){
		   alphaAtomSymb = "H";
		   alphaAtom = 0;
		} else {
			alphaAtomSymb = getSymbol(alphaAtom);
		}
		pkaAcidType[atom][8] = alphaAtom;
        sizenb    = cHtab[alphaAtom].length;
		int bondOrder = 0, os = 0, scount = 0;
		int obondcount = 0, ketoGroup = 0, hydGroup = 0, shydGroup = 0;
		boolean vinil = false;
		int betaAtom2 = -1;
		boolean pCharge = false;
		for (i = 0; i < sizenb; i++) {
		    nnb = cHtab[alphaAtom][i];
		    if (nnb != atom & nnb < MOLATOMS) {
		        String symb;
                bondOrder = getBondType(bHtab[nnb][alphaAtom]);
                // Bond types 2 and 3 count as multiple bonds. To S or O they raise ketoGroup; to
                // anything else they set vinil, with vinbeta holding the last such neighbour.
                if (bondOrder > 1 & bondOrder < 4) {
					symb = getSymbol(nnb);
					if (pg.chargeState[nnb] == 900) 	{ pCharge = true; pkaAcidType[atom][6] = nnb;  }
					if(symb.equals("S")) { ketoGroup++; scount++; }
					else if(symb.equals("O")) { ketoGroup++; obondcount++; }
					else {vinil = true; vinbeta = nnb;}
				} else if (bondOrder == 1) {
					symb = getSymbol(nnb);
                    if (symb.equals("S"))        { shydGroup++; if(pg.carboxy[nnb] == 300) os++;}
					if (symb.equals("O"))        { hydGroup++; if(pg.carboxy[nnb] == 300) os++;}
				    // A neighbour with carboxy 2 becomes betaAtom only if none was seen before,
				    // and any later neighbour of another kind replaces it.
				    if(pg.carboxy[nnb] != 2)  { betaAtom = nnb;}
					else         				    { if(betaAtom == -1) betaAtom = nnb;}
					if(!alphaAtomSymb.equals("C")){
						boolean gg = symb.equals("C");
						if(gg) betaAtom2 = nnb;
					}
		        }

		   }
		}
		int crossAtom = alphaAtom;
		// For a non-carbon alpha atom, the last single-bonded carbon overrides betaAtom.
		if(betaAtom2 != -1) betaAtom = betaAtom2;
		pkaAcidType[atom][3] = crossAtom;

		if(betaAromRoot){
			if(ketoGroup == 1 ){
				if(obondcount == 1 ){
					if(alphaAtomSymb.equals("C")){
						pkaAcidType[atom][0] = 1;
						int[] rInfo = findLargestRing(aromaBeta);
						// Slot 10 is written only when a largest ring exists. Slot 7 rises from 10
						// to 20 to 30 as each ring condition holds in turn.
						if (rInfo[0] != -1)
							pkaAcidType[atom][10] = findSmallestAraRing(aromaBeta);

						if(rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if(rInfo[2] > 0){
								pkaAcidType[atom][7]  = 20;
								if(pg.carboxy[rInfo[3]] == 1200)
									pkaAcidType[atom][7]  = 30;
							}
						}
						return true;
					}
					else if(alphaAtomSymb.equals("S")) {
						if(vinil){
							pkaAcidType[atom][0] = 29;
							return true;
						}
						else{ pkaAcidType[atom][0] = 2; return true;}
					}
					else if(alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 32;
						return true;
					}
					else if(alphaAtomSymb.equals("P"))           { pkaAcidType[atom][0] = 3; return true;}
					else if(isHalogen(alphaAtomSymb))           { pkaAcidType[atom][0] = 30;
						int[] rInfo = findLargestRing(aromaBeta);
						if(rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if(rInfo[2] > 0){
								pkaAcidType[atom][7] = 20;
								if(pg.carboxy[rInfo[3]] == 1200)
									pkaAcidType[atom][7] = 30;
							}
						}
						return true;
					}
				}
				if(scount == 1 ){
					if(alphaAtomSymb.equals("C"))              { pkaAcidType[atom][0] = 33; return true;  }
					else if(alphaAtomSymb.equals("N"))         { pkaAcidType[atom][0] = 3; return true;}
				}
			}
			if(ketoGroup == 2 && obondcount == 2){
				if(alphaAtomSymb.equals("S"))                  { pkaAcidType[atom][0] = 5; return true;}}
			if(vinil)                                          { pkaAcidType[atom][0] = 6; return true;}
			if(alphaAtomSymb.equals("O"))                      { pkaAcidType[atom][0] = 7; return true;}
			if(alphaAtomSymb.equals("As"))          {
				if(hydGroup != 0)          pkaAcidType[atom][0] = 16;
				else                       pkaAcidType[atom][0] = 18;
				return true;
			}
			if(alphaAtomSymb.equals("N"))
			{
				nit = pg.carboxy[alphaAtom];
				if(nit == 700 ||  nit == 500) { pkaAcidType[atom][0] = 23; return true; }
			}
			if(alphaAtomSymb.equals("B"))
			{
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][0] = 27;
				return true;
			}
		}

		if(!betaAromRoot){
			if(ketoGroup == 1 ){
				if(obondcount == 1){
					if(alphaAtomSymb.equals("C"))                   {
						if(hydGroup == 0 && shydGroup == 0) {
							int r = 2;

							// calcExtendedDelocPath must run before maxDelocLength is read. A
							// length below 4 gives type 8, otherwise 15.
							calcExtendedDelocPath(alphaAtom, r);
							if(maxDelocLength < 4) pkaAcidType[atom][0] = 8;
							else pkaAcidType[atom][0] = 15;
							pkaAcidType[atom][4] = betaAtom;
							return true; }

						else                  { pkaAcidType[atom][0] = 26; return true;}
					}
					else if(alphaAtomSymb.equals("S"))              {pkaAcidType[atom][0] = 9; pkaAcidType[atom][4] = betaAtom; return true;}
					else if(alphaAtomSymb.equals("P"))              {
						pkaAcidType[atom][0] = 10;
						pkaAcidType[atom][4] = betaAtom;
						// Slot 7 counts the alpha atom's neighbours with carboxy 2, and becomes 11
						// instead when isEsterChain finds more qualifying group members than os +
						// 1.
						pkaAcidType[atom][7] = getEsterCount(alphaAtom);
						if(isEsterChain(atom, os + 1)) pkaAcidType[atom][7] = 11;
						return true;
					}
					else if(alphaAtomSymb.equals("N"))              {
						pkaAcidType[atom][0] = 21;
						pkaAcidType[atom][4] = betaAtom;
						if(atomArray[alphaAtom].getCharge() == 1) pkaAcidType[atom][0] = 34;
						else if(isNitronicAcid(alphaAtom)) pkaAcidType[atom][0] = 35;
						return true; }
					else if(isHalogen(alphaAtomSymb))               {
						pkaAcidType[atom][0] = 31; pkaAcidType[atom][4] = betaAtom; return true;
					}
				}
				if(scount == 1){
					if(alphaAtomSymb.equals("C"))                   { pkaAcidType[atom][0] = 11; return true;}
					else if(!alphaAtomSymb.equals("C"))             { pkaAcidType[atom][0] = 11; return true;}
				}
			}
			if(ketoGroup == 2 && obondcount == 2){
				if(alphaAtomSymb.equals("S"))                   { pkaAcidType[atom][0] = 12; return true;}
				else if(alphaAtomSymb.equals("N"))              { pkaAcidType[atom][0] = 20; return true;}

			}

			if(vinil){
				if(alphaAtomSymb.equals("N"))
				{
					pkaAcidType[atom][0] = 24;
					pkaAcidType[atom][4] = vinbeta;
					return true;
				}
				pkaAcidType[atom][0] = 13;
				pkaAcidType[atom][4] = vinbeta;
				pkaAcidType[atom][8] = alphaAtom;
				// Slot 7 is set only for an acyclic alpha atom whose vinbeta lies in a ring: 1 if
				// the whole ring is delocalizable, else 2.
				if(!isInRing[alphaAtom] && isInRing[vinbeta]) {
					int ri = getNonARingIndex(vinbeta);
					if(isAllAtomDelocAble(ri))
						pkaAcidType[atom][7] = 1;
					else
						pkaAcidType[atom][7] = 2;
				}
				return true;
			}
			if(alphaAtomSymb.equals("O"))                  {
				pkaAcidType[atom][0] = 14; pkaAcidType[atom][4] = betaAtom; return true;
			}
			else if(alphaAtomSymb.equals("H"))              { pkaAcidType[atom][0] = 25; return true;}
			else if(alphaAtomSymb.equals("As"))              {
				if(hydGroup != 0) pkaAcidType[atom][0] = 17;
				else pkaAcidType[atom][0] = 19;
				return true; }
			else if(alphaAtomSymb.equals("N"))
			{
				nit = pg.carboxy[alphaAtom];
				if(nit == 200 ||  nit == 600 ||  nit == 700 || nit == 500)
				{
					if(sAra[alphaAtom] == 1) pkaAcidType[atom][7] = 10;
					pkaAcidType[atom][0] = 22; return true;
				}

			}
			else if(alphaAtomSymb.equals("B"))
			{
				if(hydGroup == 2) { pkaAcidType[atom][0] = 28;
				pkaAcidType[atom][8] = alphaAtom; } return true;
			}
			else if(alphaAtomSymb.equals("P") && (cHtab[alphaAtom].length == 5)) {
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][0] = 36; return true;
			}
		}
		// -2 marks the atom as having no acid type.
		pkaAcidType[atom][0] = -2;
		return false;

	}

	/**
	 * Counts members of a's group with carboxy 300 that are either two-connected or terminal with
	 * charge -1. With ohCount 2, three such atoms are needed to return true.
	 */
	private boolean isEsterChain(int a, int ohCount){

		int p = pg.groupIndex[a];
		int c = 0;
		for(int i = 0; i < pg.groups[p].length; i++){
			int ai = pg.groups[p][i];
			if(pg.carboxy[ai] == 300){
				if(cHtab[ai].length == 2) c++;
				else if(cHtab[ai].length == 1 && atomArray[ai].getCharge() == -1) c++;
			}
		}

		if(c > ohCount) return true;
		return false;

	}

	private int getEsterCount(int a){
		int i, nb = -1, c = 0;
		for(i = 0; i < cHtab[a].length; i++){
			nb = cHtab[a][i];
			if(nb < MOLATOMS && pg.carboxy[nb] == 2) c++;
        }

		return c;
	}

    private boolean isNitronicAcid(int ai){

    	int nb;

    	for(int i = 0; i < cHtab[ai].length; i++){
    		nb = cHtab[ai][i];
    		if(nb < MOLATOMS){
    			if(getValenceState(ai) == 5) return true;
    		}
    	}

    	return false;
    }

    private boolean isHalogen(String symb){

        if(symb.equals("F") || symb.equals("Cl") || symb.equals("Br") || symb.equals("I")) return true;
         return false;
	}

    // Assigns CH acid types to carbon atoms, after marking keto, nitro and nitrile related acids.
    private void setCHAcidDelocState(int atom){

		// Every carbon starts at -2. A carbon still at -2 further down has not been typed yet, and
		// both carbon passes below test for exactly that.
		for (int i = 0; i < MOLATOMS; i++) { if(getSymbol(i).equals("C")) pkaAcidType[i][0] = -2;}
		for (int i = 0; i < MOLATOMS; i++) {
			if(isNitrogen(i))
			{
				// This heteroatom pass runs first, so anything these calls write into pkaAcidType
				// is already in place when the carbon passes check for -2.
				if(pg.carboxy[i] == 100 || pg.carboxy[i] == 400 || pg.carboxy[i] == 1200) setNO2orCNAcid(i);

				else
					if(pkaBasicType[i][0] == 5) { if(isCHNbExist(pkaBasicType[i][2])) { setKetoAcid(i); } }
			}
			if(getSymbol(i).equals("O") || getSymbol(i).equals("S") || getSymbol(i).equals("Se"))
			{
				if(cHtab[i].length == 1) {
					if(pg.carboxy[i] == 1 || pg.carboxy[i] == 2 || pg.carboxy[i] == 200 || pg.carboxy[i] == 500 ) { setKetoAcid(i); }
				}
				else if(cHtab[i].length == 2 && pg.chargeState[i] == 900) {

					if(pg.carboxy[i] == 1 || pg.carboxy[i] == 2 || pg.carboxy[i] == 200 || pg.carboxy[i] == 500) { setKetoAcid(i); }
				}
			}
		}
		int aNb = 0;
		for (int i = 0; i < MOLATOMS; i++) {
			if(getSymbol(i).equals("C")) {
				if(isInRing[i] && !isArA(i) && isRCH(i) && cHtab[i].length == 4 && pkaAcidType[i][0] == -2) {
					int ri = -1;
					boolean ChdelocRing = false;
					// The non-aromatic ring is tried first and the largest ring is the fallback;
					// ri keeps whichever ring was tested last.
					ri = getNonARingIndex(i);
					ChdelocRing = isCHAcidDelocAbleRing(ri, i);
					if(!ChdelocRing)
					{
						ri = getLargestRingIndex(i);
						ChdelocRing = isCHAcidDelocAbleRing(ri, i);
					}
					if(ChdelocRing) {
						int ra = isSemiAromaticRing(ri);
						// Slot 7 is 1 for ring results 4, 8, 12, 16 or 20. Below, it becomes 2 if
						// the ring holds any non-carbon atom, or 3 for an all-carbon ring with at
						// least two aromatic atoms.
						if(ra == 4 ||  ra == 8 ||  ra == 12 ||  ra == 16 ||  ra == 20)  pkaAcidType[i][7] = 1;
						pkaAcidType[i][8] = ri;
						pkaAcidType[i][5] = 4;
						pkaAcidType[i][0] = 120;
						if(pkaAcidType[i][7] == 1){
							int c = 0;
							for(int j = 0; j < nonAring[ri].length; j++){
								ra = nonAring[ri][j];
								if(isArA(ra)) c++;
								if(!getSymbol(ra).equals("C")) pkaAcidType[i][7] = 2;
							}
							if(pkaAcidType[i][7] != 2 && c >= 2) pkaAcidType[i][7] = 3;
						}
					}
				}
				if(pkaAcidType[i][0] == -2)
				{
					int c = 0, d = 0;   int chg = mol.getAtom(i).getCharge();
					if(isRCH(i) || chg == -1) {
						pkaAcidType[i][0]  = 520;
						if(isYlide(i)) pkaAcidType[i][0]  = 522;
						pkaAcidType[i][5] = 4;
						if(!isArA(i)) {
							if(pkaAcidType[i][0] == 522){
								// actAtType is an atomic number (7 N, 8 O, 16 S, 15 P, 33 As).
								// These map to slot 3 codes 10 or 15, 25, 30 or 35, 40 and 45.
								if(actAtType == 7){
									if(isArA(actIndx)){ pkaAcidType[i][3] =  15;
									getLargestRing(actIndx); pkaAcidType[i][8] = ringIndex; }
									else pkaAcidType[i][3] =  10;
								}
								else if(actAtType == 8)  pkaAcidType[i][3] =  25;
								else if(actAtType == 16) {
									if(isOxoCation(i)) pkaAcidType[i][3] =  35;
									else pkaAcidType[i][3] =  30;
								}
								else if(actAtType == 15) pkaAcidType[i][3] =  40;
								else if(actAtType == 33) pkaAcidType[i][3] =  45;

								// cc is the number of aromatic neighbours of the charged atom, or
								// 0 when that atom is itself aromatic. When i has an aromatic
								// neighbour, slot 7 goes from 20 to 23 as cc goes from 3 to 0;
								// otherwise it goes from 24 to 27.
								int cc = 0;
								if(isArA(actIndx)) cc = 0;
								else cc = isWittingType(actIndx);

								if(isAraNBexist(i)) {
									if(cc == 3) pkaAcidType[i][7] =  20;
									else if(cc == 2) pkaAcidType[i][7] =  21;
									else if(cc == 1) pkaAcidType[i][7] =  22;
									else if(cc == 0) pkaAcidType[i][7] =  23;
								}
								else{
									if(cc == 3) pkaAcidType[i][7] =  24;
									else if(cc == 2) pkaAcidType[i][7] =  25;
									else if(cc == 1) pkaAcidType[i][7] =  26;
									else if(cc == 0) pkaAcidType[i][7] =  27;
								}

							}
							else {
								// Aromatic neighbours take precedence: slot 7 is 10 with their
								// count in slot 3. Failing that, it is 20 with the count of
								// delocalizable neighbours having hconj 0, else 30.
								for(int j = 0; j < cHtab[i].length; j++){
									int nb = cHtab[i][j];
									if(nb < MOLATOMS){
										if(isArA(nb))  { c++; aNb = nb; }
										else
										if(delocAble[nb] != -1){
											if(hconj[nb] == 0) { d++;}
										}
									}
								}
								if(c >= 1) { pkaAcidType[i][7] =  10;
									pkaAcidType[i][3] = c;
									getLargestRing(aNb); pkaAcidType[i][8] = ringIndex; }
								else if(d >= 1){  pkaAcidType[i][7] =  20;
									pkaAcidType[i][3] = d;
								}
								else pkaAcidType[i][7] =  30;
							}
						}
						else {
							// Aromatic carbons get subtype 5 and the index of their largest ring.
							pkaAcidType[i][7] =  5; getLargestRing(i);
							pkaAcidType[i][8] = ringIndex; }
					}
				}
			}
		}
	}

	private boolean isOxoCation(int ai){

		for(int i = 0; i < cHtab[ai].length; i++){
			int nb = cHtab[ai][i];
			if(nb < MOLATOMS && mol.getBond(bHtab[nb][ai]).getType() == 2 && atomArray[nb].getAtno() != 6) return true;
		}

		return false;
	}

	private int isWittingType(int phos){
		int c = 0;
		for(int i = 0; i < cHtab[phos].length; i++){
			int nb = cHtab[phos][i];
			if(nb < MOLATOMS && isArA(nb)) c++;
		}

		return c;
	}

	/**
	 * Aromatic atoms never qualify. A positive P, As, N or S neighbour records actIndx and
	 * actAtType. A P or As neighbour reached by a double bond returns true without recording them.
	 */
	private boolean isYlide(int ai){

		int nb, pc;

		if(isArA(ai)) return false;
		 for(int i = 0; i < cHtab[ai].length; i++)
		 {
			  nb = cHtab[ai][i];
			  if(nb < MOLATOMS)
			  {
				  pc = atomArray[nb].getAtno();
				  if(pc == 15 || pc == 33)
				  {
					  if(mol.getAtom(nb).getCharge() == 1) { actIndx = nb; actAtType = pc; return true; }

				   if((mol.getBond(bHtab[nb][ai]).getType() == 2)) return true;
				  }
				  else if((pc == 7 || pc == 16) && (mol.getAtom(nb).getCharge() == 1)) { actIndx = nb; actAtType = pc; return true; }
			  }
		 }
		 return false;
	}

}
