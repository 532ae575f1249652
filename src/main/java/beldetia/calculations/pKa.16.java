package beldetia.calculations;

/**
 * This class calculates the <code>pKa</code> values for a molecule
 */
public class pKa extends Charge {


	protected int [] sphere;

	/*  pka acid/basic main type table */
	protected int [][] pkaAcidType = null;
	protected int [][] pkaBasicType = null;
	protected double [] mpk0 = null;

	//HBT table index atom pair
	protected int [] hbtAIndex = null;

	//hydrogencount for minor structure atom
	private int [] hCount;

	protected int [][] HBT = null;


	//table for distance preseve the distance from basic atom
	protected int [] dist = null;

	//sphere size
	protected int sphereSize;

	private int ArKeto_COOH15 = 10;

	/**
	 * method definition if a given atom is a general pyrrole like atom
	 * (Aromatic nitrogen atom with one connections sp3 or/and sp2 to other atoms
	 * @param ai given aromatic nitrogen atom index
	 * @return TRUE iff the atom is pyrrole like
	 */
	protected boolean isPyrroleLike(int ai) {
		// Pyrrole-like means basic type 250 and nothing else.
		if (pkaBasicType[ai][0] == 250) return true;
		return false;
	}


		/**
		 * check if ethen like group
		 * @param a given atom in question
		 * @param ri given ring index int given atom
		 * @return valid return value TRUE/FALSE
		 */
		protected boolean isRingEten (int a,int ri){
			// A ring index of -1 means no ring and always gives false.
			if (ri == -1) return false;
			if (isArA(a)) return false;
			if (pg.carboxy[a] != -1) return false;
			if (isInRing[a] && isTheSameRing(ri,a)){
				for (int i = 0 ; i < cHtab[a].length;i++){
					int nb = cHtab[a][i];
					// Neighbour indices at or above MOLATOMS are skipped before any bond lookup.
					if (nb<MOLATOMS && (getBondType(bHtab[a][nb]) == 2) && !isTheSameRing(ri,nb))
						return true;
				}
			}
			return false;
		}


		/**
		 * check if atom is a double bonded atom
		 * @param n atom in question
		 * @return TRUE iff given atom is a double bond connected alkene atom
		 */
		protected boolean isDBBondedAtom(int n){
			if (n == -1) return false;
			for (int i = 0; i < cHtab[n].length;i++){
				int nb = cHtab[n][i];

				if (nb < MOLATOMS &&  getBondType(bHtab[n][nb]) == 2) return true;
			}
			return false;
		}

		/**
		 * check if given atom belongs to a given ring
		 * @param ri ring index
		 * @param ai atom atom
		 * @return boolean valid return values TRUE/FALSE
		 */
		protected boolean isTheSameRing(int ri,int ai){
			if (ri == -1) return false;
			for (int i = 0 ; i < nonAring[ri].length;i++){
				if (nonAring[ri][i] == ai) return true;
			}
			return false;
		}

		/**
		 * check if given atom belongs to a given aromatic ring
		 * @param ri ring index
		 * @param ai atom atom
		 * @return boolean valid return values TRUE/FALSE
		 */
		protected boolean isTheSameAraRing(int ri,int ai){
			if (ri == -1) return false;
			for (int i = 0 ; i < aAtoms[ri].length;i++){
				if (aAtoms[ri][i] == ai) return true;
			}
			return false;
		}

		/**
		 * find if given atom is connected to a ring keto group
		 * @param a given carbonyl carbon
		 * @return non-aromatic ring index of the first connected ring atom, or -1
		 */
		protected int isRingKeto(int a){
			for (int i = 0  ; i < cHtab[a].length; i++){
				int nb = cHtab[a][i];
				// Returns the ring of the first in-ring neighbour found, which need not be the
				// ring of the atom itself.
				if (nb < MOLATOMS && isInRing[nb]) return getNonARingIndex(nb);
			}
			return -1;
		}

		/**
		 * find tert butyl like group
		 * @param a carbon in question
		 * @return TRUE iff carbon atom is a tert butylic carbon
		 */
		protected boolean isTertButylGroup(int a){
			if ((pg.carboxy[a] == -1)
					&& getSymbol(a).equals("C")
					&& cHtab[a].length == 4){
				for (int i = 0 ; i < cHtab[a].length;i++){
					int nb = cHtab[a][i];
					// Any neighbour at or above MOLATOMS disqualifies the carbon. All four
					// neighbours must be carbons outside carboxy groups.
					if (nb >= MOLATOMS) return false;
					if (!getSymbol(nb).equals("C")) return false;
					if (pg.carboxy[nb] != -1) return false;
				}
				return true;
			}
			return false;
		}



		/**
		 * check if atom connecting aromatic ring
		 * @param atom in question
		 * @return valid return value TRUE/FALSE
		 */
		protected boolean isArAConnectHalogen (int atom){
			// Only the first neighbour is checked, so the atom must have at least one.
			if (isArA(cHtab[atom][0])) return true;
			return false;
		}


		/**
		 * find the closest distance from the hydrogen carbon to other heteoatom
		 *  in that plane to determine the carboxy pka value
		 * @param atom given connect carbon
		 * @return distance, and the description of the group(ether,alcohol)
		 * and the root connectiing atom index
		 */
		protected int[] findClosestGroupDist(int atom ) {

			int [] info = {0,0,-1};
			info[0] = dist[atom];
			if (getSymbol(atom).equals("C")) info[1] = 12;
			else if (isNitrogen(atom)) info[1] = 14;
			// info[2] stays -1 unless the start atom is in a ring or a closer atom replaces it.
			if (isInRing[atom]) info[2] = atom;
			int gInd = pg.groupIndex[atom];
			// Oxygen is skipped, and dist 0 never wins. info[1] is 12 for carbon and 14 for
			// nitrogen, and any other element leaves it at 0.
			for (int w = 0; w < pg.groups[gInd].length;w++) {
				int a = pg.groups[gInd][w];
				String symb = getSymbol(a);
				if (symb.equals("O")) continue;
				if (a != atom &&
						dist[a] < info[0]
						&& dist[a] != 0) {
					info[0] = dist[a];
					if (symb.equals("C")) info[1] = 12;
					else if (symb.equals("N")) info[1] = 14;
					info[2] = a;
				}
			}
			return info;
		}



		/**
		 * check if given connected atom contain R-CO-O-R ether asociation
		 * @param carbon
		 * @return FALSE if a two-connected ester neighbour lies at distance 3, otherwise TRUE
		 */
		protected boolean isREster (int carbon){
			for (int i = 0; i < cHtab[carbon].length;i++){
				int nb = cHtab[carbon][i];
				if (nb < MOLATOMS && cHtab[nb].length == 2 &&
						pg.carboxy[nb] == 2 && dist[nb] == 3){
					return false;
				}
			}
			return true;
		}


		/**
		 * set ortho substitution effect for pKa determination of benzidine like poly
		 * aniline
		 * @param anil second nitrogen atom index
		 * @param alphaAtom nitrogen connected aromatic carbon atom
		 * @param start not used
		 */

		private void setAnilinOrthoEffect(int anil,int alphaAtom,boolean start){
			int aat = pkaBasicType[anil][3];
			for (int i = 0 ; i < cHtab[alphaAtom].length; i++){
				int nb1 = cHtab[alphaAtom][i];
				if (nb1 == anil) continue;
				for (int j = 0; j < cHtab[nb1].length; j++){
					int nb2 = cHtab[nb1][j];
					if (nb2 >=MOLATOMS) continue;
					if (nb2 == alphaAtom) continue;
					int chg = atomArray[nb2].getCharge();
					if (pkaBasicType[nb2][0] == 1 && chg == 0){
						// Slot 12 links both nitrogens to each other, so both must have valid
						// hbtAIndex entries.
						HBT[hbtAIndex[anil]][12] = nb2;
						HBT[hbtAIndex[nb2]][12] = anil;
					}else if (pkaAcidType[nb2][0] == 0  && chg == 0){
						cyanoInc[anil] += 0.85;
					}else if (!getSymbol(nb2).equals("S")
							&& ((pg.carboxy[nb2] == 1000)
									|| (pg.carboxy[nb2] == 900))) {
						HBT[hbtAIndex[anil]][13] = nb2;
					}

					if (!isArA(nb2)) {
						if (getSymbol(nb2).equals("C") && cHtab[nb2].length == 4) HBT[hbtAIndex[anil]][22]++;
						collectlogPHBond(nb2,anil);

					}
				}
			}
		}


		/**
		 * set amin hydogen count
		 * @param amin basic atom index
		 */
		private void setAminHCount( int amin){
			for (int j = 0; j < cHtab[amin].length; j++){
				int nb = cHtab[amin][j];
				if (getSymbol(nb).equals("H")) hCount[amin]++;
			}
		}
		/**
		 * get cyano inc effect for basic nitrogen if aromatic nitrogen has conjugated
		 * neighbouring groups
		 * @param ArN aromatic nitrogen atom index
		 */
		private void setHBond3 (int ArN){
			// ArN must have at least two neighbours, or these reads go out of bounds.
			int beta1 = 	cHtab[ArN][0];
			int beta2 = cHtab[ArN][1];
			boolean azin = false;
			boolean pyrimidin = false;
			boolean etherInteraction = false;
			boolean tautomerN = false;
			boolean orthoTautomer = false;
			boolean SHtautomer = false;
			boolean SHInc = false;
			int orthoOHCount = 0;
			int esterCount = 0;
			int paraOH = -1;
			int ror = 0;


			int riN = findSmallestAraRing(ArN);
			boolean qr = false;
			int Quinoline = 122;
			int Acridine = 600;

			if (pkaBasicType[ArN][1] == Quinoline
					|| pkaBasicType[ArN][0] == Acridine)
			{
				qr = true;
			}


			// dist holds distances from ArN. Each band from 1 to 5 applies its own increments, and
			// the counters esterCount and ror carry over from one sphere atom to the next.
			for (int i = 0 ; i< sphereSize; i++) {
				int a = sphere[i];
				double chg = atomArray[a].getCharge();
				if (dist[a] == 5){
					int baseType = pkaBasicType[a][0];
					if  (pg.carboxy[a] == 1820){

						cyanoInc[ArN] +=  -0.6;

					} else if (chg == 0){
						if (baseType == 1000){
							cyanoInc[ArN] +=  -0.75;
						}else if (baseType == 3){
							cyanoInc[ArN] +=  -0.75;

						}else if (baseType == 6){
							cyanoInc[ArN] += -0.75;
						}


					}
				}else if (dist[a] == 4){

					int acidType = pkaAcidType[a][5];
					int baseType = pkaBasicType[a][0];
					if  (pg.carboxy[a] == 1820) {
						if (qr){
							// In quinoline or acridine types, only a para-placed group takes the
							// full -3.0; any other position takes -0.6.
							if (isParaPos(a,riN)){
								cyanoInc[ArN] +=  -3.0;
							}else{
								cyanoInc[ArN] +=  -0.6;
							}
						}else{
							cyanoInc[ArN] +=  -3.0;
						}
					} else if (acidType == 1 || acidType == 3){
						if (chg == 0 && pkaAcidType[a][0] == 0){
							int riOH = findSmallestAraRing(pkaAcidType[a][1]);

							if (riOH == riN) {
								paraOH = a;
								if (mpk0[ArN] > 3){
									tautomerN = true;
									SHtautomer = true;

								}else if (acidType == 3) {
									cyanoInc[ArN] +=  -1.0;
									SHInc = true;
								}
							}

						}
					}else if (chg == 0){

						if (baseType == 1000){
							cyanoInc[ArN] +=  -1.0;
						}else if (baseType == 3){
							cyanoInc[ArN] +=  -1.0;

						}else if (baseType == 6){
							cyanoInc[ArN] += -0.7;
						}

					}

				}else if (dist[a] == 3){

					if (chg == 0){
						if (pkaAcidType[a][5] == 1){
							if (pkaAcidType[a][0] == 1){
								HBT[hbtAIndex[ArN]][11] = a;
								HBT[hbtAIndex[a]][11] = ArN;
							}else if (pkaAcidType[a][0] == 5){
								// The increment applies only when ArN's mpk0 is below -2.5.
								if (mpk0[ArN] < -2.5) cyanoInc[ArN] +=  3.85;
							}else if ((pkaAcidType[a][0] == -2)){
								cyanoInc[ArN] +=  0.9;

							}
						}else if ((pkaAcidType[a][5] == 3)){
							if ((pkaAcidType[a][0] == -2)){
								cyanoInc[ArN] +=  0.65;
							}
						}

					}
				}else if (dist[a] == 2){


					if (pg.carboxy[a] == 1820) {
						cyanoInc[ArN] +=  -0.6;
					}else 	if (pkaAcidType[a][5] == 2){
						if (chg == 0){
							if (pkaAcidType[a][0] == 4){
								double inc = getArNInc(a);
								// getArNInc returns 0 when no listed neighbour matches, so 0
								// selects the default 1.3.
								if (inc == 0)  cyanoInc[ArN] +=  1.3;
								else cyanoInc[ArN] += inc;
							}else if (pkaAcidType[a][0] == 2 || pkaAcidType[a][0] == 6 ){
								cyanoInc[ArN] += getArNInc(a);
							}else if (pkaAcidType[a][0] == 0){
								cyanoInc[ArN] +=  -0.9;
							}

						}
					}else if ((pkaAcidType[a][5] == 1)|| pkaAcidType[a][5] == 3){
						if (chg == 0 && pkaAcidType[a][0] == 0 &&
								mpk0[ArN] > 3){
							tautomerN = true;
							orthoTautomer = true;
							if (pkaAcidType[a][5] == 3) SHtautomer = true;
						}
					}else if (pg.carboxy[a] == 2){
						// The first ester at distance 2 adds 2.4 and each later one adds 4, so the
						// result depends on how many esters the sphere holds.
						cyanoInc[ArN] += (esterCount == 0) ? 2.4 : 4;
						esterCount++;
					}else if ((pg.carboxy[a] == 1000)
							|| (pg.carboxy[a] == 1100)){
						// The first ether adds 0.7 (0.2 when sulfur) and allows the pyrimidine
						// bonus below. A second one adds 1.5 and clears etherInteraction again.
						if (ror == 0){
							if (isSOR(a)){
								cyanoInc[ArN] +=  0.2;
							}else{
								cyanoInc[ArN] +=  0.7;
							}
							etherInteraction = true;
						}else{
							cyanoInc[ArN] +=  1.5;
							etherInteraction = false;
						}
						ror++;
					}else 	if (isNitrogen(a)){

						if (isArA(a)) {
							if (cHtab[a].length == 2) {
								pyrimidin = true;
							}else if (cHtab[a].length == 3){
								cyanoInc[ArN] +=  -0.9;
							}
						}else{
							double inc = getArNInc(a);
							cyanoInc[ArN] +=  inc;
						}
					} else 	if (aza[a] != -1 && !isArA (a)
							&& pg.carboxy[a] == -1){
						cyanoInc[ArN] +=  2.0;
					}
				}else if (dist[a] == 1){
					if (isArA(a) && cHtab[a].length == 2){
						// azin blocks the paraOH corrections applied after the loop.
						azin = true;
					}
				}

			}
			if (pyrimidin){
				if  (etherInteraction){
					cyanoInc[ArN] +=  1.4;
				}
			}

			if (tautomerN) {
				if (SHtautomer) {

					// Linear in Qsum. Qsum = 0 gives 7.35, and Qsum = -0.1 gives 3.03.
					cyanoInc[ArN] +=  43.210 * Qsum[ArN] + 7.35;


					// Without the ortho case, tautomerN can only have been set in the para branch,
					// which also sets paraOH, so paraOH is a valid index here.
					if (!orthoTautomer) cyanoInc[paraOH] +=  3.1;
					else if (paraOH != -1 && !azin) cyanoInc[paraOH] += -1.0;
				}else {
					cyanoInc[ArN] +=  30.769 * Qsum[ArN] + 4.865;
					if (!orthoTautomer) cyanoInc[paraOH] +=  2.1;
					else if (paraOH != -1 && !azin) cyanoInc[paraOH] += -1.5;
				}
			}else if (paraOH != -1 && !SHInc && !azin) cyanoInc[paraOH] += -1.9;

		}

		private boolean isParaPos(int a, int riN){
			for (int i = 0; i < cHtab[a].length;i++){
				int nb = cHtab[a][i];
				if (nb < MOLATOMS && isArA(nb) && isTheSameAraRing(riN, nb)) {
					return true;
				}
			}
			return false;
		}
		private double getArNInc(int a){
			for (int i = 0 ; i < cHtab[a].length;i++){
				int nb = cHtab[a][i];
				if (nb < MOLATOMS) {
					// The first neighbour that matches decides the result; later neighbours are
					// not examined.
					if (pg.carboxy[nb] == 100){
						return	-4.5;
					}else 	if (pg.carboxy[nb] == 1200) {
						return	-2.5;
					}else 	if (pg.carboxy[nb] == 400) {
						return	-3.5;
					}else 	if (pg.carboxy[nb] == 800) {
						return	-3.0;
					}else 	if (pkaBasicType[nb][0] == 1000) {
						// This is a side effect on the neighbour. Every call that reaches this
						// neighbour lowers its increment by another 1.0.
						cyanoInc[nb] += -1.0;
						return	2.5;
					}
				}
			}
			return 0;
		}

		private boolean isSOR(int atom){
			int protonCount = atomArray[atom].getAtno();
			if (protonCount == 16) return true;
			else return false;
		}
		/**
		 * get cyano inc effect for basic nitrogen if aromatic nitrogen has hbond with
		 * a carboxy or amin group
		 * @param ArN aromatic nitrogen atom index
		 * @param ncharge nitrogen charge
		 */
		private double getHBond3(int ArN,double ncharge) {
			double inc = 0;
			if (HBT != null) {
				if (HBT[hbtAIndex[ArN]][11] != -1) {
					// Use the anion formula when the bonded partner has charge -1. At ncharge = 0
					// the two branches give 3.12 and 1.93.
					if (atomArray[HBT[hbtAIndex[ArN]][11]].getCharge() == -1) {
						inc = (10.65 * ncharge + 3.12);
					} else {
						inc = (-5.38 * ncharge + 1.93);
					}
				}
			}
			return inc;
		}



		private void setAzaInc(int atom,int ri){
			for (int i = 0 ; i < sphereSize; i++){
				int a = sphere[i];
				if (dist[a] == 2){
					int chg = atomArray[a].getCharge();
					if (pg.carboxy[a] == 1){
						if (!getSymbol(a).equals("C")){
							if (getSymbol(a).equals("S")){
								cyanoInc[atom] +=  -2.2;
							}
						}
					}else if ((pg.carboxy[a] == 200) || (pg.carboxy[a] == 500)){
						if (getSymbol(a).equals("C")){
							cyanoInc[atom] +=  -0.8;
						}else{
							cyanoInc[atom] +=  -1.27;
						}
					}else if ((pg.carboxy[a] == 1300
							|| (pg.carboxy[a] == 400))){
						cyanoInc[atom] +=  -2.2;
					}else if (pg.carboxy[a] == 1820) {
						cyanoInc[atom] +=  -1.6;
					}else if (pkaBasicType[a][3] == 1 && chg == 0){
						if (getSymbol(a).equals("N")) cyanoInc[atom] +=  1.7;
					}else if (pkaBasicType[a][3] == 2 && chg == 0){
						if (getSymbol(a).equals("N") && !isArA(a)){
							cyanoInc[atom] +=  0.7;
						}
					}else 	if (isNitrogen(a)  && isCrossArA(a)){
						cyanoInc[atom] +=  1.87;
					}
				}else if (dist[a] == 3){
					int chg = atomArray[a].getCharge();
					if ((pg.carboxy[a] == 1300)
							|| (pg.carboxy[a] == 400)){
						if (getSymbol(a).equals("C") || isNitrogen(a)) {
							cyanoInc[atom] +=  -0.7;
						}
					}else if (getSymbol(a).equals("N")){
						if (isArA(a)) {
							if (((pkaBasicType[a][0] == 500)
									|| (pkaBasicType[a][0] == 600)) && chg==0) {
								int ind = findSmallestAraRing(atom);
								if (isTheSameAraRing(ind,a)) cyanoInc[atom] +=  -2.7;
								else cyanoInc[atom] +=  -0.0;
							}
						}else {
							if (sAra[a] == 1
									&& pkaAcidType[a][0] < 0
									&& chg == 0) cyanoInc[atom] +=  1.0;
						}
					}



				}

				// This block runs for every sphere atom, outside the distance branches. Slot 19
				// ends up holding the last neutral acidic carbon found, and getAzaInc reads it.
				if (getSymbol(a).equals("C")){
					int chg = atomArray[a].getCharge();
					if (pkaAcidType[a][0] >= 0 && chg == 0){
						if (mpk0[a] != 0 && mpk0[a] < 11
								&& (dist[a] == 3 || dist[a] == 2)) {
							// The correction falls as mpk0 rises. mpk0 = 5 gives -(−1.13 + 3.44) =
							// -2.31, and mpk0 = 10 gives -1.18. Only nonzero mpk0 below 11 at
							// distance 2 or 3 counts.
							cyanoInc[atom] +=  -(-0.226 * mpk0[a] + 3.440);
						}
						HBT[hbtAIndex[atom]][19] = a;
					}
				}
			}
		}

		/**
		 * Returns the count of non-carbon atoms in aromatic ring ri, not a boolean.
		 */
		private int isMultiHeteroRing(int ri){
			int c = 0;
			for (int i = 0 ; i < aAtoms[ri].length; i++){
				int ra = aAtoms[ri][i];
				if (!getSymbol(ra).equals("C")) c++;
			}
			return c;
		}

		/**
		 * check if aromatic atom has 3 alternate sp3 cross aromatic connectivity
		 * @param ai atom in question
		 * @return valid return value TRUE/FALSE
		 */
		protected boolean isCrossArA(int ai){

			if (!isArA(ai)) return false;
			int c = 0;
			for (int i = 0; i < cHtab[ai].length; i ++){
				int nb = cHtab[ai][i];
				// Counts aromatic neighbours joined by bond type 4. The atom qualifies only with
				// exactly three of them and zero charge.
				if (nb < MOLATOMS && isArA(nb) && mol.getBond(bHtab[nb][ai]).getType() == 4) c++;
			}
			if (c == 3 && atomArray[ai].getCharge() == 0) {
				return true;
			}
			return false;
		}



		private double getAzaInc(int basicAtom){
			if (HBT != null) {
				if (HBT[hbtAIndex[basicAtom]][19] != -1) {
					int a = HBT[hbtAIndex[basicAtom]][19];
					// Only a charged carbon recorded in slot 19 costs -3.5. A neutral one, a
					// missing table or an unset slot gives 0.
					if (atomArray[a].getCharge() != 0) return -3.5;
				}
			}
			return 0;
		}


		private void setHaloCorrection (int atom){
			int haloCount = 0;
			for (int i = 0; i < sphereSize; i++){
				int a = sphere[i];
				// Only atoms at distance 3 or more count toward either halogen term.
				if (dist[a] >=3) {
					String symb = getSymbol(a);
					if (symb.equals("F") || symb.equals("Cl")){
						haloCount++;
					}else if (symb.equals("Br") || symb.equals("I")){
						// Bromine and iodine are weighted by 1/dist, and dist is at least 3 here,
						// so each one adds at most -0.33.
						cyanoInc[atom] +=  -1.0/ dist[a];
					}
				}
			}
			// The fluorine and chlorine term is -0.05n² + 0.45n: one halogen adds 0.4, two add
			// 0.7, four add 1.0, and nine bring it back to 0.
			cyanoInc[atom] +=  -0.05 * haloCount * haloCount + 0.45 * haloCount;


		}

		private void setCONHHaloCorrection (int atom){
			int haloCount = 0;
			double sum = 0;
			for (int i = 0; i < sphereSize; i++){
				int a = sphere[i];
				if (dist[a] == 1){
					if (pg.carboxy[a] == 1400){
						sum += -1.5;
					}else if (pg.carboxy[a] == 400){
						sum += -4.5;
					}
				}else if (dist[a] == 2){
					if (pg.carboxy[a] == 1400){
						sum += -1.8;
					}else if (pg.carboxy[a] == 400){
						sum += -3.0;
					}
				}else if (dist[a] == 3){
					if (pg.carboxy[a] == 1400){
						sum += -1.1;
					}else if (pg.carboxy[a] == 400){
						sum += -2.2;
					}
				}else if (dist[a] == 4){
					if (pg.carboxy[a] == 1400){
						sum += -0.6;
					}else if (pg.carboxy[a] == 400){
						sum += -1.5;
					}
				}else if (dist[a] > 4){
					if (pg.carboxy[a] == 1400){
						sum += -0.25;
					}else if (pg.carboxy[a] == 400){
						sum += -0.3;
					}
				}
			}
			sum +=  -0.05 * haloCount * haloCount + 0.45 * haloCount;
			// For hydrazide NH, one third of the sum is used: -4.5 becomes -1.5.
			if (isHydrazideNHAcid(atom)) cyanoInc[atom] +=  sum/3;
			else	cyanoInc[atom] +=  sum;
		}


		private boolean isHydrazideNHAcid(int ai) {
			for (int i = 0 ; i < cHtab[ai].length; i++) {
				int nb = cHtab[ai][i];
				if (nb < MOLATOMS && pg.carboxy[nb] == 1820) return true;
			}
			return false;
		}

		private int getKetoRoot(int nh){
			int gi = pg.groupIndex[nh];
			for (int i = 0 ; i < cHtab[nh].length; i++){
				int nb = cHtab[nh][i];
				if (nb < MOLATOMS && pg.groupIndex[nb] == gi){
					return nb;
				}
			}
			// Returns 0 when no neighbour shares the group, which cannot be told apart from atom
			// 0.
			return 0;
		}

		private void setAlphaAminInc(int ai){
			for (int i = 0 ; i < sphereSize; i++){
				int a = sphere[i];
				if (dist[a] == 3){
					int chg = atomArray[a].getCharge();
					if (chg == 0){
						if (((pkaBasicType[a][0] == 1000)
								|| (pkaBasicType[a][0] == 1))
								& (pkaBasicType[a][3] == 3)){
							// The increment goes to the neighbour's slot 5, not to ai. Each match
							// adds 100, which getAlphaAminInc later counts.
							HBT[hbtAIndex[a]][5] += 100;
						}else if (((pkaBasicType[a][0] == 1000)
								|| (pkaBasicType[a][0] == 1))
								& (pkaBasicType[a][3] == 2)){
							HBT[hbtAIndex[a]][5] += 100;
						}else 	if ((pkaBasicType[a][0] == 1000) & (pkaBasicType[a][3] == 1)) {
							HBT[hbtAIndex[a]][5] += 100;
						}
					}else if (chg == 1){
						// A positively charged atom at distance 3 lowers ai by 1.0.
						cyanoInc[ai] +=  -1.0;
					}
				}
			}
		}

		private double getAlphaAminInc(int basicAtom){
			double sum = 0;
			if (HBT != null) {
				// number of alpha amine contributions counted in steps of 100
				int y = (HBT[hbtAIndex[basicAtom]][5] + 1)/100;
				if (y == 1) sum = 1.8;
				else if (y == 2) sum = 4.4;
				else if (y == 3) sum = 5.4;
			}
			return sum;
		}
		/**
		 * check if given -OH group can be keto tautomer via arcoss aromatic ring bond
		 * @param beta beta atom index connected to basin -OH atom
		 * @param oh basin -OH atom
		 * @return TRUE iff tautomer is possible
		 */
		private boolean setArKetoHBond(int beta, int oh){
			if (!isInRing[beta]) return false;
			for (int i = 0 ; i < cHtab[beta].length; i++){
				int nb = cHtab[beta][i];
				if (nb <MOLATOMS && pg.carboxy[nb] == 1 && isInRing[nb]) {
					for (int j = 0; j < cHtab[nb].length; j++){
						int nnb = cHtab[nb][j];
						if (nnb < MOLATOMS && isArA(nnb)){
							int alpha = pkaAcidType[oh][3];
							// The method returns at the first match, so the 2.3 increment and the
							// slot 1 mark are applied at most once per call.
							cyanoInc[oh] += 2.3;
							HBT[hbtAIndex[alpha]][1] = ArKeto_COOH15;
							return true;
						}
					}
				}


			}
			return false;
		}
}
