package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Tautomerization {


Molecule mol;
Molecule oMol;
Interaction HBDA;
Ionizer ionizer;
CanonicTautomer canT;
int[][] cHtab;
int[][] bHtab;
int dCount, aCount;
protected int tAtoms[][];
protected int tPath[][];
int atomCount, tautomerCount;
int di[][];
int delocAble[];
int tCharge[][];
int tHCount[][];
int tECount[][];
int tLPCount[][];
int tRCount[][];
int implicitRCount[][];
int initCharge[], initHCount[], initLPCount[], initRCount[];
int gn[];
int protonC[];
double pH = Double.NaN;
boolean chargeFlag, falseTautomer, radicalExist;
boolean methylDonor;
int ActDonorType;
boolean getResStructures = false;
boolean dominantTautomerization = false;
int parentT1, parentT2;
int tautomerType;
int tCount;
double tauRatio[];
int tauND[][];
double tauDist[];
int tauDistOrder[];
boolean majorTautomericFormAvailable, pHTauDistAvailable;
boolean dominantTauDistCalc = false;
int shortTauIndex[];
protected boolean protectExpH = true;
int[] scIndx;
double[] tauScore;
boolean canonicType = false;
boolean genericCalc;
int[] initExpHCount;

/**
 * Packs the nine explicit-hydrogen type counts of each atom into one decimal code, digit j holding
 * type j. Example: h = {1,0,2,...} gives 201. This only holds while each count stays at most 9.
 */
private void setInitHDTCount(int exph){ // exph jelen van e egyaltalan
	int y = oMol.getAtomCount();
	initExpHCount = new int[y];
	int h[]= new int[9];
	if(exph != 0 &&protectExpH){
		for(int i=0;i<y;i++){
			h = getExplicitHydrogenType(i);
			int m = 1;
			for(int j=0;j<9;j++){
				initExpHCount[i]+=h[j]*m;
				m = 10*m;
			}
		}
	}
}

/**
 * The priority of digits 2, 3, 1, 0, then 4 to 8 is read from the donor code in both cases. lg -1
 * takes one hydrogen from the donor, lg 1 gives one to the acceptor, and any other lg returns -1.
 */
private int setExpHDTCount(int dHType, int aHType, int lg){
	int h[] = new int[9];
	h = getExpHTypes(dHType);
	switch(lg){
	case -1:
		if(h[2] != 0) dHType -=100;
		else if(h[3] != 0) dHType -=1000;
		else if(h[1] != 0) dHType -=10;
		else if(h[0] != 0) dHType -=1;
		else if(h[4] != 0) dHType -=10000;
		else if(h[5] != 0) dHType -=100000;
		else if(h[6] != 0) dHType -=1000000;
		else if(h[7] != 0) dHType -=10000000;
		else if(h[8] != 0) dHType -=100000000;
		return dHType;
	case 1:
		if(h[2] != 0) aHType +=100;
		else if(h[3] != 0) aHType +=1000;
		else if(h[1] != 0) aHType +=10;
		else if(h[0] != 0) aHType +=1;
		else if(h[4] != 0) aHType +=10000;
		else if(h[5] != 0) aHType +=100000;
		else if(h[6] != 0) aHType +=1000000;
		else if(h[7] != 0) aHType +=10000000;
		else if(h[8] != 0) aHType +=100000000;
		return aHType;
	default:
		return -1;
	}
}

private int[] getExpHDTCountTypes(int hType){
	int[] h = new int[9];
	if(hType == 0) return h;
	h = getExpHTypes(hType);
	// For generic calculation, types 2 and 3 are cleared.
	if(genericCalc){
		h[2] = 0;
		h[3] =0;
	}
	return h;
}


private int getChildHcount(int a, int tnew){
	if(getResStructures) return initHCount[a];
	if(ActDonorType == 1 ||
			ActDonorType == 6 ||
			ActDonorType == 8 ||
			ActDonorType == 2 ||
			ActDonorType == 7)
	return getParentHCount(a);

	int aind = getDonAccIndex(a);
	if(aind == -1) return initHCount[a];
	// Type 1 moves one hydrogen starting from the initial counts, type 3 starting from parentT1's
	// counts, and type 2 merges the two parents.
	if(tautomerType == 1){
		int don = tPath[tnew][tPath[tnew].length-1];
		int acc = tPath[tnew][0];
		if(!isHSender(don)) return getParentHCount(a);
		if(initCharge[don] == 0 && initCharge[acc] == 0){
			int dHc = initHCount[don]-1;
			int aHc = initHCount[acc]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		else if(initCharge[don] == 0 && initCharge[acc]<0 && methylDonor){
			int dHc = initHCount[don]-1;
			int aHc = initHCount[acc]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		return initHCount[a];
	}
	else if(tautomerType == 2){
		int a1, a2;
		a1 = tAtoms[parentT1][aind]; a2 = tAtoms[parentT2][aind];
		if(a1 !=0) return tHCount[parentT1][aind];
		else if(a2 !=0) return tHCount[parentT2][aind];
		else if(tHCount[parentT1][aind] != 0) return tHCount[parentT1][aind];
		else if(tHCount[parentT2][aind] != 0) return tHCount[parentT2][aind];
	}
	else if(tautomerType == 3){
		int don = tPath[tnew][tPath[tnew].length-1];
		int acc = tPath[tnew][0];
		if(!isHSender(don)) return getParentHCount(a);
		int di = getDonAccIndex(don); int ai = getDonAccIndex(acc);
		int donChg = initCharge[don];
		int accChg = initCharge[acc];

		if(chargeFlag){donChg = tCharge[parentT1][di]; accChg = tCharge[parentT1][ai];}

		if(donChg == 0 && accChg == 0){
			int dHc = tHCount[parentT1][di]-1;
			int aHc = tHCount[parentT1][ai]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		else if(donChg == 0 && accChg<0 && methylDonor){
			int dHc = tHCount[parentT1][di]-1;
			int aHc = tHCount[parentT1][ai]+1;
			if(a == don) return dHc;
			if(a == acc) return aHc;
		}
		return tHCount[parentT1][aind];
	}
	// Type 2 reaches this line when neither parent has a nonzero count, so 0 is returned.
	return 0;
}		

private void addRCounts(int t1, int t2, int tnew){
	int size = dCount+aCount;
	tRCount[tnew] = new int[size];
	if(radicalExist) for(int i=0;i<size;i++){
		int a1, a2;
		a1 = tAtoms[t1][i]; a2 = tAtoms[t2][i];
		// Merge rule: take t1's value where t1 marks the atom, else t2's, else whichever value is
		// nonzero. Without radicals, the row stays all zero.
		if(a1 != 0) tRCount[tnew][i] = tRCount[t1][i];
		else if(a2 != 0) tRCount[tnew][i] = tRCount[t2][i];
		else if(tRCount[t1][i] != 0) tRCount[tnew][i] = tRCount[t1][i];
		else if(tRCount[t2][i] != 0) tRCount[tnew][i] = tRCount[t2][i];
	}
}

private void setTauLPCount(int tnew){
	falseTautomer = false;
	int size = dCount+aCount;
	// The path ends at the donor and starts at the acceptor. Only these two atoms are recomputed.
	// All others are copied, either from the initial state or from parentT1.
	int don = tPath[tnew][tPath[tnew].length-1];
	int acc = tPath[tnew][0];
	tLPCount[tnew] = new int[size]; tRCount[tnew] = new int[size]; implicitRCount[tnew] = new int[size];
	for(int i=0;i<size;i++){
		int ai = getDonAccAtom(i);
		if(ai != don && ai != acc){
			if(tautomerType == 1){
				tLPCount[tnew][i] = initLPCount[ai];
				tRCount[tnew][i] = initRCount[ai];
				implicitRCount[tnew][i] = 0;
			}
			else{
				tLPCount[tnew][i] = tLPCount[parentT1][i];
				tRCount[tnew][i] = tRCount[parentT1][i];
				implicitRCount[tnew][i] = implicitRCount[parentT1][i];
			}
		}
	}

	setShell(don, tnew);
	// The acceptor is skipped once the donor has already made the form false.
	if(!falseTautomer) setShell(acc, tnew);
}

private void addLPCount(int t1, int t2, int tnew){
	int size = dCount+aCount;
	tLPCount[tnew] = new int[size]; implicitRCount[tnew] = new int[size];
	for(int i=0;i<size;i++){
		int a1, a2;
		a1 = tAtoms[t1][i]; a2 = tAtoms[t2][i];
		if(a1 != 0) tLPCount[tnew][i] = tLPCount[t1][i];
		else if(a2 != 0) tLPCount[tnew][i] = tLPCount[t2][i];
		else if(tLPCount[t1][i] != 0) tLPCount[tnew][i] = tLPCount[t1][i];
		else if(tLPCount[t2][i] != 0) tLPCount[tnew][i] = tLPCount[t2][i];
	}
	if(chargeFlag || radicalExist) for(int i=0;i<size;i++){
		int a1, a2;
		a1 = tAtoms[t1][i]; a2 = tAtoms[t2][i];
		if(a1 != 0) implicitRCount[tnew][i] = implicitRCount[t1][i];
		else if(a2 != 0) implicitRCount[tnew][i] = implicitRCount[t2][i];
		else if(implicitRCount[t1][i] != 0) implicitRCount[tnew][i] = implicitRCount[t1][i];
		else if(implicitRCount[t2][i] != 0) implicitRCount[tnew][i] = implicitRCount[t2][i];
	}
}

private void setShell(int a, int ti){
	int ai = getDonAccIndex(a);
	int bc = getBECount(a, ai, ti);
	// Atoms with proton count above 10 retry with 5 and then 6 cells while the 4-cell octet fails.
	// Each setCells call resets falseTautomer.
	if(protonC[a] <= 10) setCells(4,a, ai, bc, ti);
	else if(protonC[a] > 10){
		setCells(4, a, ai, bc, ti);
		if(falseTautomer){
			setCells(5, a, ai, bc, ti);
			if(falseTautomer) setCells(6, a, ai, bc, ti);
		}
	}
}		

private boolean isNO2TypeForm(int a, int bc, int ti){
	if(protonC[a] == 7 && bc == 5){
		int chg = getResonantCharge(a, ti);
		if(chg == 0){
			boolean cond1 = false;
			boolean cond2 = false;
			boolean cond3 = false;
			for(int i=0;i<cHtab[a].length;i++){ 
				int nb = cHtab[a][i];
				if(nb < atomCount){
					int bt = getResonantBondType(nb, a, ti);
					if(bt == 2 && protonC[nb] == 8){
						if(cHtab[nb].length != 2) cond1 = true;
					}
					else if(bt == 3) cond2 = true;
					else if(bt == 2) cond3 = true;
				}
			}
			if(cond1) return true;
			if(cond2 && cond3) return true;
		}
	}
	return false;
}
			


// Spreads the valence electrons of atom a over cellCount cells and stores its lone pair and radical counts.
private void setCells(int cellCount, int a, int ai, int bc, int ti){
	int ck = cellCount;
	falseTautomer = false;
	int chg = getResonantCharge(a,ti);
	int chgC = chg;
	if(chg<0) chgC = -chgC;
	int pc = protonC[a];
	int i, rc, lp, k;
	rc = 0; lp = 0;
	int extraChg =0;
	int maxECount = gn[pc];
	if(maxECount==0) {falseTautomer = true; return;}
	int s[] = new int[ck];

	i=0; k=0;
	while(i<maxECount){ s[k]++; i++; k++; if(k==ck)k=0;}

	if(chg<0){
		i=0;
		// Negative charge first fills empty cells from the end, then pairs up single cells from
		// the start. Charge that cannot be placed marks the form false.
		for(k=ck-1; i<chgC && k>=0; k--){if(s[k]==0) {s[k]++; i++;} }
		if(i!=chgC) for(k=0; i<chgC && k<ck; k++){if(s[k]==1) {s[k]++; i++;} }
		if(i!=chgC) falseTautomer = true;
	}

	i=0; int sum = 0;
	for(; i<ck;i++) sum += s[i];
	// More than two electrons per cell cannot fit, so the form is false.
	if(sum>2*ck) falseTautomer = true;
	k=ck-1;
	while(s[k]==0) k--;
	i=0;
	// Each bond takes one electron from the last occupied cell, moving backwards. Taking from a
	// full pair counts one extra charge, which only a positive charge may absorb.
	while(i<bc){
		if(k>=0){
			if(s[k]==1){ s[k]--;}
			else if(s[k]==2){ s[k]-=2; extraChg++;}
		}
		else falseTautomer =true;
		i++; k--;
	}
	i=0; k=0;
	if(chg>0){
		if(extraChg > chg) falseTautomer =true;
		chgC-= extraChg;
		int c = 0;
		for(; i<chgC && k<ck; k++) if(s[k]==2){	s[k]--; i++; c++;}
		if(c!=chgC) {
			i=c-1; //i-t ne nulla ertekkel indtuk, hanem c -1-gyel !
			for(k=0; i<chgC && k<ck; k++) if(s[k]==1){ s[k]--; i++; c++;}
		}
		if(c!= chgC) falseTautomer = true;
	}
	else if(extraChg != 0) falseTautomer = true;
	i=0; rc = 0; lp = 0;
	for(; i<ck; i++) if(s[i]==1) rc++; else if(s[i] == 2) lp++;

	tLPCount[ti][ai] = lp;
	if(radicalExist) tRCount[ti][ai] = rc;
	else if(rc != 0) implicitRCount[ti][ai] = rc;
}

/**
 * Bonding electrons are the stored count plus hydrogens plus the orders of bonds to
 * non-delocalizable neighbours. tECount is indexed by atom, tHCount by donor/acceptor index.
 */
private int getBECount(int a, int ai, int ti){
	int be = tECount[ti][a];
	be+= tHCount[ti][ai];
	for(int i=0;i<cHtab[a].length;i++){ 
		int nb = cHtab[a][i];
		if(nb < atomCount) if(delocAble[nb] == -1) be+= oMol.getBond(bHtab[a][nb]).getType();
	}
	return be;
}

private Molecule getMajorTautomericForm(){
	if(majorTautomericFormAvailable) return getTMolecule(0);
	else return null;
}

private double getTauScore(Molecule m){
	canT = new CanonicTautomer();
	return canT.calcTautomerScore(m);
}

public Molecule calcMostStableTautomer(){
	
	mol = calcNeutralCanonicResonantRepresentator();
	mol.aromatize(2);
	boolean pCt = canonicType;
	// canonicType is set only for this call and then restored.
	canonicType = true;
	Molecule m = createCanonicTautomer();
	canonicType = pCt;
	return m;
}

public Molecule calcMajorTautomer(Molecule m){
	// The work is done on a clone. With a single tautomer and no pH, the input molecule itself is
	// returned.
	Molecule mm = m.cloneMoleculeWithDocument();
	setMolecule(mm);
	calcDominantTautomerDistribution();
	int tc = getTCount();
	if(tc == 1){
		if(Double.isNaN(pH)) return m;
		getMajorTautomericForm();
	}
	return getMajorTautomericForm();
}

public double getTauDistribution(int ti){
	int shortInd;
	// A single tautomer holds 100 percent.
	if(getTCount() == 1) return 100;
	if(dominantTautomerization && !Double.isNaN(pH)) 
		if(pHTauDistAvailable){shortInd = shortTauIndex[ti];
		return tauDist[shortInd];}
		else return tauDist[ti];
	else{
		if(majorTautomericFormAvailable){shortInd = shortTauIndex[ti];
		return tauDist[shortInd];}
		else return tauDist[ti];
	}
}

private Molecule getTauDistMolecule(int ti){
	if(getTCount() == 1) return oMol;
	if(majorTautomericFormAvailable) return getTMolecule(ti);
	else return null;
}

private Molecule calcNeutralCanonicResonantRepresentator(){
	CanonicResonant cr = new CanonicResonant();
	cr.setMolecule(mol);
	cr.setParentOfCanonicalStructureConserved(true);
	cr.calcCanonicalResonant();
	Molecule r = cr.getCanonicResonant();
	neutralize(r);
	return r;
}


public void calcDominantTautomerDistribution(){
	
	mol = calcNeutralCanonicResonantRepresentator();
	mol.aromatize(2);
	
	setTakeDominantTautomers(true);
	setSymmetryFiltering(true);
	dominantTauDistCalc = true;
	createDACouples();
	dominantTauDistCalc = false;
}

private void calcTautomerDistr(){
	// Explicit hydrogens are not protected while the distribution is computed.
	boolean pexpH, ready; pexpH = protectExpH; protectExpH = false; ready = false;
	majorTautomericFormAvailable = false; pHTauDistAvailable = false;
	// With no tautomers the form is already available, and without a pH there is nothing more to
	// compute.
	if((dominantTauDistCalc && tautomerCount == 0) || tautomerCount == 0){
		majorTautomericFormAvailable = true; 
		if(Double.isNaN(pH)) ready = true;
	}
	if(HBDA.charge.criticalError) return;
	if(!ready){
		int tc = getTCount();
		tauScore = new double[tc];
		scIndx = new int[tc];
		for(int i=0;i <tc; i++) {tauScore[i] = getTauScore(getTMolecule(i)); scIndx[i] = i;}
		sortTauScore(tc);
		calcTauDistr(); // @ tauDist tomb
		if(HBDA.charge.criticalError) return;
		if(!Double.isNaN(pH)){
			calTaupHDistribution(pH);
		}
		else setShortIndex(tautomerCount+1);
	}
	protectExpH = pexpH;
}

private void sortTauScore(int tc){
	int w1 = 0;
	// Selection sort by descending score that moves scIndx along with the scores. Among equal
	// scores, the later entry is picked.
	for(int i=0;i<tc;i++){
		int kk = i;
		double p = tauScore[i];
		for(int jj = i+1; jj<tc; jj++) 
			if(tauScore[jj] >= p){kk = jj; p = tauScore[jj]; w1 = scIndx[jj];}
		if(kk != i){
			tauScore[kk] = tauScore[i]; 
			tauScore[i] = p;
			scIndx[kk] = scIndx[i];
			scIndx[i] = w1;
		}
	}
}

private void calcTauDistr(){
	int tauCount = getTCount();	
	// One ratio per unordered pair, for example 4 tautomers give 6.
	int ratioCount = tauCount*(tauCount-1)/2;
	tauRatio = new double[ratioCount]; tauND = new int[ratioCount][2];
	int[] at = new int[3]; at[0] = -1; at[1] = -1; at[2] = -1;
	int acc = 0, don = 0;
	int y = 0, x = 0;
	boolean missingRatio = false;
	for(int i=0;i<tauCount;i++){
		int ii = scIndx[i];
		Molecule parentM = getTMolecule(ii);
		int pInd = ii;
		// The copies are taken before aromatize(1), so the couple search uses the forms before
		// that call.
		Molecule dpM = parentM.cloneMoleculeWithDocument();
		parentM.aromatize(1);
		for(int j=i+1;j<tauCount;j++){
			int jj = scIndx[j];
			Molecule childM = getTMolecule(jj);
			int cInd = jj; //indexek lesznek !!!
			Molecule dcM = childM.cloneMoleculeWithDocument();
			childM.aromatize(1);
			at = getActADCouple(dpM, dcM);
			// A pair with no donor-acceptor couple is stored with ratio 0 and ordered parent,
			// child, to be filled in after the loop.
			if(at == null){
				tauRatio[x] = 0;
				tauND[x][0] = pInd; tauND[x][1] = cInd; 
				x++; missingRatio = true;
			}
			else if(at[0] != -1 && at[1] != -1){
				acc = at[0]; don = at[1];
				double pka1, pka2;
			 	double R = 1.0;
			 	calcpKa(parentM, true, false, 20.0,-10.0);
				pka1 = ionizer.getpKa(don, -1);
				// When no pKa is found, 30 is used instead.
				if(Double.isNaN(pka1)) pka1 = 30.0;
				calcpKa(childM, true, false, 20.0,-10.0);
				pka2 = ionizer.getpKa(acc, -1);
				if(Double.isNaN(pka2)) pka2 = 30.0;
				double ka_enol, ka_keto;
				ka_enol = Math.pow(10, -pka1);
				ka_keto = Math.pow(10, -pka2);
				// R = 10^(pka2 - pka1). Example: pka1 = 10 and pka2 = 12 give R = 100. Entries
				// stored here are ordered child, parent.
				R = ka_enol/ka_keto;
				tauND[x][0] = cInd; tauND[x][1] = pInd;
				double corr = 1.0;
				int D1 = getDist(acc, don, tCount);
				if(D1 != 0){
					if(D1 >= 4){
						MolAtom a = childM.getAtom(acc);
						if(a.getCharge() == 0 && isCacc(acc)) corr = (double)0.0001;
					}
					else{
						// Example: D1 = 2 gives 1.0206*e^(-0.0632), about 0.96. D1 of 4 or more
						// only changes R for a neutral carbon acceptor, dividing it by 10^4.
						corr = (double)1.0206* (double)Math.pow(2.718282, (double)-0.0316*D1);
					}
				}
				R *= corr;
				tauRatio[x] = R;
				x++;
				y++;
			}
		}
	}
	tauDist = new double[tauCount]; tauDistOrder = new int[tauCount];
	if(missingRatio){
		boolean stop = false;
		int maxCycle = 10;
		for(int cc=0; !stop && cc<maxCycle; cc++){ // bounded number of passes to fill in the missing ratios
			sortTauRatio(ratioCount);
			setMissingTauRatio(ratioCount, y);
			y = getExistingTauRatioCount(ratioCount);
			if(y == ratioCount) stop = true;
		}
	}
	if(x != 0){
		sortTauRatio(ratioCount);
		for(int i=0;i<tauCount;i++) tauDistOrder[i] = getTauOrder(i, ratioCount);
		setTauOrder(tauCount, ratioCount);
		setTauDist(tauCount, ratioCount);
	}
	majorTautomericFormAvailable = true;
}

private boolean isCacc(int acc){ //@ csak szenre igaz
	if(protonC[acc] == 6) return true;
	else return false;
}

/**
 * Counts the pairs in which ti is first with a ratio below 1, or second with a ratio above 1. A
 * ratio of exactly 1 never counts.
 */
private int getTauOrder(int ti, int rc){
	int c = 0;
	for(int i=0; i < rc; i++){
		if(tauND[i][0] == ti){
			if(tauRatio[i] < 1.0) c++;
		}
		else if(tauND[i][1] == ti)
			if(tauRatio[i] > 1.0) c++;
	}
	return c;
}

private int getExistingTauRatioCount(int ratioCount){
	int c = 0;
	// A ratio of 0 marks a missing pair.
	for(int i=0;i<ratioCount;i++) if(tauRatio[i] != 0.0) c++;
	return c;
}


}
