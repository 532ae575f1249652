package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Tautomerization {

    Molecule mol;
    Molecule oMol;
    MolAtom[] atomArray;
    int[] atomIndexMap;
    Ionizer ionizer;
    /*
     * cHtab[i][j] is the index of the j. neighbour atom of atom i
     * bHtab[i][k] is the index of the bond between atom i and atom k
     */
    int[][] cHtab;
    int[][] bHtab;
    int dCount;
    int aCount;
    /*
     * tAtoms[i][k] represents the k atom of the donor-acceptor atom set in the i. tautomer
     *  tPath[i][] is  a list of atoms which are related to the i. tautomer
     */
    protected int[][] tAtoms;
    protected int[][] tPath;
    int atomCount;
    int[][] di;
    int[] delocAble;
    int[][] tCharge;
    int[][] tHCount;
    // explicit hydrogen counts by hydrogen type, one decimal digit per type
    int[][] tExpHCount;
//  electrons on the level of the structures
    int[][] tECount;
    //lone pair electrons in the atoms
    int[][] tLPCount;
//  only for radicalized atoms
    int[][] implicitRCount;
    String[] tSmiles;
    int[] initCharge;
    int[] initHCount;
    int[] protonC;
    int[][][] tBtab;
    double pH = Double.NaN;
    boolean chargeFlag;
    boolean radicalExist;
    boolean methylDonor;
    int ActDonorType;
    boolean getResStructures = false;
    int parentT1;
    int parentT2;
    int tautomerType;
    protected boolean protectExpH = true;
    boolean genericCalc;
    int[] CAtIndx;
    int[] initExpHCount;

    /**
     * Adds up radical counts, not radicalized atoms. It is 0 when neither chargeFlag nor
     * radicalExist is set.
     */
    private int countRadicalizedAtoms(int ti){
    	int c = 0;
    	if (chargeFlag||radicalExist) {
    		int size = dCount+aCount;
            for (int i=0;i<size;i++) {
            	int ai = getDonAccAtom(i);
            	int rc = getResonantRCount(ai,ti)+implicitRCount[ti][i];
            	c +=rc; 
            }
        }
    	return c;
    }
    
    /**
     * Sums protonC over positively charged donor/acceptor atoms of the tautomer. It is 0 when
     * neither flag is set.
     */
    private int protonCountOfPosChg(int ti){
    	int c = 0;
    	if (chargeFlag||radicalExist) {
    		int size = dCount+aCount;
            for (int i=0;i<size;i++) {
            	int ai = getDonAccAtom(i);
            	int tc = getResonantCharge(ai,ti);
            	if (tc>0){
                	c +=protonC[ai]; 
            	}
            }
        }
    	return c;
    }
    
    private int protonCountOfNegChg(int ti){
    	int c = 0;
    	if (chargeFlag||radicalExist) {
    		int size = dCount+aCount;
            for (int i=0;i<size;i++) {
            	int ai = getDonAccAtom(i);
            	int tc = getResonantCharge(ai,ti);
            	if (tc<0){
                	c +=protonC[ai]; 
            	}
            }
        }
    	return c;
    }
    
    /**
     * Sums the electronegativity of donor/acceptor atoms that have lone pairs and an unsaturated
     * bond in tautomer ti.
     */
    private double getActEnSum(int ti){
    	int size = dCount+aCount;
            double c = 0d;
            int lpc=0;
            for (int i=0;i<size;i++) {
            	lpc = tLPCount[ti][i];
            	if (lpc!=0){
            		int ai = getDonAccAtom(i);
            		if (isUnsaturatedBondExist(ai,ti)) {
            			MolAtom atom = atomArray[ai];
            			c += (double)MolAtom.electronegOf(protonC[ai]);
                	}
            	}
            }
    	return c;
    }    
    /*
     * this routine returns the index of an earlier tautomer with the same smiles
     * else returns -1
     */
    private int isExistYet(String smiles, int actInd) {
        for (int i = 0; i < actInd; i++) {
            if (tSmiles[i].equals(smiles)) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Builds the molecule of the ti. tautomer, either on a clone (p) or by 
     * overwriting the input molecule 
     */
    private Molecule createTMolecule(int ti,boolean p) {
        Molecule m = null;
        if (p) {
        	m = oMol.cloneMoleculeWithDocument();
        } else {
        	m = oMol;
        }
        for (int i = 0; i < atomCount; i++) {
            // A null row means atom i has no bonds to rewrite in this tautomer. Each entry
            // replaces the whole flag word of the bond.
            if (tBtab[ti][i] != null) {
                for (int j = 0; j < tBtab[ti][i].length; j++) {
                    int bt = tBtab[ti][i][j];
                    int nb = getTCtabAtomIndex(i, j,ti);
                    MolBond actBond = m.getBond(bHtab[i][nb]);
                    actBond.setFlags(bt);
                }

            }
        }
        setTauCharge(m,ti);
        setTauRadical(m,ti);
        setTauH(m,ti);
        if (protectExpH){
        	setExplicitHydrogens(m,ti);
        }
        return setWigglyBond(m);
    }
    
    /**
     * m itself is aromatized, because mm is the same object. pH stays NaN unless it has been set.
     */
    private Molecule setDominantIonicForm(Molecule m,int ti){
    	ionizer = new Ionizer();
    	ionizer.setpKaPrefixType(1);
    	Molecule mm = m;
    	mm.aromatize(1);
    	m = ionizer.getMajorMicroSpecies(pH, mm);
    	m.dearomatize();
    	return m;
    }
    /*
     *  Sets the resonance charge of the i. tautomer on every donor/acceptor atom
     *  where it differs from the actual charge
     */
    private void setTauCharge(Molecule m,int ti) {
    	if (chargeFlag||radicalExist){
    		int size = dCount+aCount;
	    	for (int i=0;i<size;i++){
	    		int ai = getDonAccAtom(i);
	    		MolAtom a = m.getAtom(ai);
		        int actualCharge = a.getCharge();
	    		int tc = getResonantCharge(ai,ti); 
	            if (actualCharge!=tc){
	                a.setCharge(tc);
	            }
	    	}
    	}
    }

    private void setTauRadical(Molecule m,int ti) {
    	int size = dCount+aCount;
    	for (int i=0;i<size;i++){
    		int ai = getDonAccAtom(i);
    		MolAtom a = m.getAtom(ai);
    		int rc = getResonantRCount(ai,ti)+implicitRCount[ti][i]; 
            // Maps the resonant plus implicit radical count to a setRadical code. With 3, the code
            // depends on lone pairs. With 4 or 5, a positive resonant charge gives 6, and zero or
            // negative gives 0 or 1. 6 and above gives 3.
            switch (rc){
	            case 0 :a.setRadical(0);
	            break;
	            case 1 :a.setRadical(1);
	            break;
	            case 2 :a.setRadical(6);
	            break;
	            case 3 :
	            	if (tLPCount[ti][i]!=0){
	            		a.setRadical(1);
	            	} else {
	            		a.setRadical(3);
	            	}
	            break;
	            case 4 :
	            	int rchg = getResonantCharge(ai,ti);
	            	if (rchg!=0&&rchg>=0){
	            		if (rchg>0){
	                		a.setRadical(6);
	            		}
	            	} else {
	                    a.setRadical(0);
	            	}
                break;
	            case 5 :
	            	rchg = getResonantCharge(ai,ti);
	            	if (rchg!=0&&rchg>=0){
	            		if (rchg>0){
	                		a.setRadical(6);
	            		}
	            	} else {
	                    a.setRadical(1);
	            	}
                    break;
	            default:
	            		a.setRadical(3);
                break;	            	
			}
    		
    	}
    }

    private void setTauH(Molecule m,int ti) {
    	int size = dCount+aCount;
        for (int i = 0; i < size; i++) {
    		int ai = getDonAccAtom(i);
    		MolAtom a = m.getAtom(ai);
            int actualHCount = a.getImplicitHcount();
            int hc;
            if (getResStructures){
            	hc = initHCount[ai];
            } else {
                hc = tHCount[ti][i];
            }
            // Only writes when the count differs. With getResStructures the input hydrogen counts
            // are restored rather than the tautomer's.
            if (actualHCount!=hc) {
                a.setImplicitHcount(hc);
            }
            if (!getResStructures){
            	// The valence property is set only on atoms that keep hydrogens and whose protonC
            	// is not 6, 7 or 8.
            	if ((hc!=0)&&(protonC[ai]!=6)&&(protonC[ai]!=7)&&(protonC[ai]!=8)){
            		int vc = getBEC(ti,ai);
            		a.setValenceProp(vc);
            	}
            }
        }
    }

    /**
     * a is an atom index. Sums the tautomer electron count, the hydrogen count and the bond
     * orders, taken from oMol, to neighbours below atomCount whose delocAble entry is -1.
     */
    private int getBEC(int ti,int a) {
    	int ai = getDonAccIndex(a);
    	int be = tECount[ti][a];
		be+=tHCount[ti][ai];
		MolBond actBond;
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if(nb<atomCount&&delocAble[nb]==-1){
				actBond = oMol.getBond(bHtab[a][nb]);
				be+=actBond.getType();
			}
		}
    	return be;
    }

    private int[] getExplicitHydrogenType(int idx){
        int oidx = getExpAtomIdx(idx);
        MolAtom a = mol.getAtom(oidx);
        /*
         * 0 T
         * 1 D
         * 2 H
         * 3 1H
         * 4 2H
         * 5 3H
         * 6 4H
         * 7 5H
         * 8 6H
         */
        int[] htype = new int[]{0,0,0,0,0,0,0,0,0};
        // Counts neighbours by symbol and mass number. An H with a mass number above 6 falls in no
        // slot and is not counted.
        int bc = a.getEdgeCount();
        for (int j = 0;j<bc;j++){
        	MolBond b = a.getBond(j);
        	MolAtom aa = b.getOtherAtom(a);
    		if (aa.getSymbol().equals("H")){
    			int m = aa.getMassno();
    			switch (m){
    			case 0: htype[2]++;break;
    			case 1: htype[3]++;break;
    			case 2: htype[4]++;break;
    			case 3: htype[5]++;break;
    			case 4: htype[6]++;break;
    			case 5: htype[7]++;break;
    			case 6: htype[8]++;break;
				}
    		} else if (aa.getSymbol().equals("D")){
    			htype[1]++;
    		} else if (aa.getSymbol().equals("T")){
    			htype[0]++;
    		}
        }
        return htype;
    }
    public void setExplicitHydrogens(Molecule m,int ti){
    	addExplicitHydrogens(m,ti);
    }

    private int getExpHCount(int ai) {
        int oidx = getExpAtomIdx(ai);
        MolAtom a = mol.getAtom(oidx);
        int ohc = a.getExplicitHcount();
        return ohc;
    }

    /**
     * When protectExpH is set, ai must occur in atomIndexMap, or the search runs off the end and
     * throws. Without protectExpH it returns 0 without searching.
     */
    private int getExpAtomIdx(int ai){
    	int i=0;
    	if (protectExpH) {
    		for (;atomIndexMap[i]!=ai;i++){}
    	}
    	return i;
    }

    private void addExplicitHydrogens(Molecule m,int ti){
    	// The atom count is read once, before any hydrogen is added, so the hydrogens added here
    	// are never visited by this loop.
    	int ac = m.getAtomCount();
    	int y=0; //number of H atoms 
    	int[] htype = new int[9];
    	for (int i=0;i<ac;i++){
    		// ti == -1 means no tautomer, so every atom takes its input explicit hydrogens.
    		// Otherwise only donor/acceptor atoms take the tautomer's counts.
    		if (ti!=-1){
    			int indx = getDonAccIndex(i);
    			if (indx!=-1){
            		y = getExpHDTCount(tExpHCount[ti][indx]);
            		htype = getExpHDTCountTypes(tExpHCount[ti][indx]);
    			} else {
            		y = getExpHDTCount(initExpHCount[i]);
            		htype = getExpHDTCountTypes(initExpHCount[i]);
    			}
    		} else {
        		y = getExpHDTCount(initExpHCount[i]);
        		htype = getExpHDTCountTypes(initExpHCount[i]);
    		}
    		/*
    		 * 0 T
			 * 1 D
			 * 2 H
			 * 3 1H
			 * 4 2H
			 * 5 3H
			 * 6 4H
			 * 7 5H
			 * 8 6H 
			 */
    		int t=0;
    		MolAtom g = m.getAtom(i);
    		for (int j=0;j<y;j++){
    			MolAtom a = new MolAtom(1);
    			m.add(a);
    			MolBond b = new MolBond(a,g);
    			m.add(b);
    			boolean find=false;
    			String ht = "H";
    			while (!find&&t<9){
    				if (htype[t]!=0){
    		   			if (t==2){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   			} else if (t==3){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(1);
    		   			} else if (t==1){
    		   				ht = "D";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   			} else if (t==0){
    		   				ht = "T";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   			} else if (t==4){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(2);
    		   			} else if (t==5){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(3);
    		   			} else if (t==6){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(4);
    		   			} else if (t==7){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(5);
    		   			} else if (t==8){
    		   				ht = "H";
    		   				a.setForSpecIsotopeSymbol(ht);
    		   				a.setMassno(6);
    		   			}
    					htype[t]--;
    					find = true;
    				}else{
    					t++;
    				}
    			}
    			

    		}
    	}
    }
    
    /**
     * Decodes a packed count where the decimal digit at 10^i is the number of hydrogens of type i
     * (0 T, 1 D, 2 H, 3 1H, up to 8 6H). For example 120 gives one type-2 and two type-1
     * hydrogens, a sum of 3, or 2 in generic mode. Zero returns 0 at once.
     */
    private int getExpHDTCount(int hType){
      	if (hType == 0){
      		return 0;
      	}
      	int[] y = new int[9];
    	int m = 100000000;
    	int s = 0;
    	int sum=0;
 
    	for(int i=8; i>=0; i--){
    		y[i] = (hType-s)/m;
    		s += (y[i]*m);
    		m  = m/10;
    		sum+=y[i];
    	}
    	if (genericCalc){
    		sum=sum-y[2]-y[3];// types 2 and 3 are not counted in generic mode
    	}
    	return sum;
    }
    
    /**
     * Same digit decoding as getExpHDTCount, but returns the per-type counts. Zero gives an
     * all-zero array.
     */
    private int[] getExpHTypes(int hType){
    	int[] y = new int[9];
    	if (hType == 0){
    		return y;
    	}
    	int m = 100000000;
    	int s = 0;
    	for(int i=8; i>=0; i--){
    		y[i] = (hType-s)/m;
    		s += (y[i]*m);
    		m  = m/10;
    	}
    	return y;
    }

	public int[] getFixedAtomIndexesForPartialClean(){
		return CAtIndx;
	}
	
	/**
	 * Atoms outside the donor/acceptor set, or any atom when chargeFlag is off, keep the input
	 * charge. Type 1 builds on the input charges, type 2 merges two parents and type 3 builds on
	 * parentT1.
	 */
	private int getChildCharge(int a,int tnew){
		if (!chargeFlag){
			return initCharge[a];
		}
        int aind = getDonAccIndex(a);
        if (aind==-1){
        	return initCharge[a];
        }
        int don,acc;
        if ((ActDonorType==1)||(ActDonorType==6)){
        	return getParentCharge(a);
        }
        if (tautomerType == 1){
            don = tPath[tnew][tPath[tnew].length-1];
            acc = tPath[tnew][0];
            // if the molatom is a H sender we have to use different routine
            if (isHSender(don)){
            	return getParentCharge(a);
            }
            // The proton move changes charge only when the donor is negative or the acceptor is
            // positive, or always with getResStructures. The donor gains 1 and the acceptor loses
            // 1. For example, donor -1 and acceptor 0 become 0 and -1.
            if (initCharge[don]<0||initCharge[acc]>0){
            	int dchg = initCharge[don]+1;
            	int achg = initCharge[acc]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
            }
    		if (getResStructures){
            	int dchg = initCharge[don]+1;
            	int achg = initCharge[acc]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
    		}
        	return initCharge[a];
        } else if (tautomerType == 2){
            int a1 = tAtoms[parentT1][aind];
            int a2 = tAtoms[parentT2][aind];
            if (a1!=0){
            	return tCharge[parentT1][aind];
            } else if (a2!=0){
            	return tCharge[parentT2][aind];
            } else {
                if (tCharge[parentT1][aind]!=0){
                	return tCharge[parentT1][aind];
                } else if (tCharge[parentT2][aind]!=0){
                	return tCharge[parentT2][aind];
                }	
            }
        } else if (tautomerType == 3){
            don = tPath[tnew][tPath[tnew].length-1];
            acc = tPath[tnew][0];
            // if the molatom is a H sender we have to use different routine
            if (isHSender(don)){
            	return getParentCharge(a);
            }
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
            if (tCharge[parentT1][di]<0||tCharge[parentT1][ai]>0){
            	int dchg = tCharge[parentT1][di]+1;
            	int achg = tCharge[parentT1][ai]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
            }
    		if (getResStructures){
            	int dchg = tCharge[parentT1][di]+1;
            	int achg = tCharge[parentT1][ai]-1;
                if (a==don){
                	return dchg;
                } else if (a==acc){
                	return achg;
                }
    		}
        	return tCharge[parentT1][aind];
        }
		// Reached by type 2 when neither parent holds the atom or a nonzero charge, and by any
		// other type.
		return initCharge[a];
	}

	private void setBaseTauCharge(int ti){
    	int size = dCount+aCount;
		tCharge[ti] = new int[size];
            for (int i=0;i<size;i++) {
    			tCharge[ti][i] = initCharge[getDonAccAtom(i)];
            }	
			boolean change = true;
			int don,acc;
			// tPath rows end with the donor and start with the acceptor.
			don = tPath[ti][tPath[ti].length-1];
			acc = tPath[ti][0];
			if ((ActDonorType==1) || (ActDonorType==6) || (ActDonorType==7)){
	    		change = false;
			}
			// A hydrogen-sending donor keeps its charges. Only the hydrogen counts move, see
			// setBaseHCount.
			if(isHSender(don)){
		    	change = false;
		    }
			if (change) {
				if (getResStructures){
		            int di = getDonAccIndex(don);
		            int ai = getDonAccIndex(acc);
	                tCharge[ti][ai] = initCharge[acc]-1;
	                tCharge[ti][di] = initCharge[don]+1;	
				} else {
					if (initCharge[don]<0||initCharge[acc]>0){
			            int di = getDonAccIndex(don);
			            int ai = getDonAccIndex(acc);
		                tCharge[ti][ai] = initCharge[acc]-1;
		                tCharge[ti][di] = initCharge[don]+1;
					}
				}
			}
	}

    /**
     * Copies the existing tautomer's charges and then applies the same proton move rule, measured
     * against that tautomer.
     */
    private void setLTauCharge(int texist,int tnew) {
		int size = dCount+aCount;
		tCharge[tnew] = new int[size];
		for (int i=0;i<size;i++){
			tCharge[tnew][i] = tCharge[texist][i];
				
		}
		boolean change = true;
		int don,acc;
		don = tPath[tnew][tPath[tnew].length-1];
		acc = tPath[tnew][0];
		if ((ActDonorType==1)||(ActDonorType==6)||(ActDonorType==7)){
    		change = false;
		}
    	if(isHSender(don)){
    		change = false;
    	}
		if (change) {
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
    		if (getResStructures){
	            tCharge[tnew][di] = tCharge[texist][di]+1;
	            tCharge[tnew][ai] = tCharge[texist][ai]-1;
    		} else {
				if (tCharge[texist][di]<0||tCharge[texist][ai]>0){
		            tCharge[tnew][di] = tCharge[texist][di]+1;
		            tCharge[tnew][ai] = tCharge[texist][ai]-1;
				}
    		}
		}
	}
	
	/**
	 * Each atom takes its charge from the parent whose tAtoms entry is nonzero, t1 first.
	 * Otherwise it takes the first nonzero parent charge, or 0.
	 */
	private void addCharges(int t1, int t2, int tnew) {
		int size = dCount+aCount;
		tCharge[tnew] = new int[size];
		for (int i=0;i<size;i++){
		    int a1=tAtoms[t1][i];
		    int a2=tAtoms[t2][i];
		    if (a1!=0){
		    	tCharge[tnew][i] = tCharge[t1][i];	
		    } else if (a2!=0){
		    	tCharge[tnew][i] = tCharge[t2][i];
		    } else {
		        if (tCharge[t1][i]!=0){
			        tCharge[tnew][i] = tCharge[t1][i];
		        } else if (tCharge[t2][i]!=0){
			        tCharge[tnew][i] = tCharge[t2][i];
			    }
		    }
		}
	}
	
	private void setBaseHCount(int ti){
    	int size = dCount+aCount;
		tHCount[ti] = new int[size];
		tExpHCount[ti] = new int[size];
		for (int i=0;i<size;i++){
	    	int indx = getDonAccAtom(i);
			tHCount[ti][i] = initHCount[indx];
			tExpHCount[ti][i]= initExpHCount[indx];
		}
		boolean Change = true;
		int don,acc;
		don = tPath[ti][tPath[ti].length-1];
		acc = tPath[ti][0];
		if (ActDonorType==1||
			ActDonorType==2||
			ActDonorType==6||
			ActDonorType==8||
			ActDonorType==7
		){
    		Change = false;
		}
		if(getResStructures){
    		Change = false;
		}
    	// Hydrogens move only for hydrogen-sending donors, the complement of the charge rule in
    	// setBaseTauCharge.
    	if(!isHSender(don)){
    		Change = false;
    	}
    	if (Change){
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
            // A hydrogen moves from donor to acceptor only when both are neutral, or when the
            // donor is neutral and methylDonor is set. Explicit hydrogen digits move only when the
            // donor has some.
            if (initCharge[don]==0&&initCharge[acc]==0){
	                tHCount[ti][ai] = initHCount[acc]+1;
	                tHCount[ti][di] = initHCount[don]-1;
		            if (initExpHCount[don]!=0){
		                tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],-1);
	                	tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],1);
		            }
            } else if (initCharge[don]==0&&initCharge[acc]!=0&&methylDonor){
                tHCount[ti][ai] = initHCount[acc]+1;
                tHCount[ti][di] = initHCount[don]-1;
	            if (initExpHCount[don]!=0){
	                tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],-1);
                	tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don],initExpHCount[acc],1);
	            }
            }
    	}
	}

    private void setLTauHCount(int texist,int tnew) {
    	int size = dCount+aCount;
    	tHCount[tnew] = new int[size];
    	tExpHCount[tnew] = new int[size];
		for (int i=0;i<size;i++){
			tHCount[tnew][i] = tHCount[texist][i];
			tExpHCount[tnew][i] = tExpHCount[texist][i];
		}
		boolean Change = true;
		int don,acc;
		don = tPath[tnew][tPath[tnew].length-1];
		acc = tPath[tnew][0];
		if (ActDonorType==1||
			ActDonorType==2||
			ActDonorType==6||	
			ActDonorType==8||	
			ActDonorType==7){
    		Change = false;
		}
		if(getResStructures){
    		Change = false;
		}
    	if(!isHSender(don)){
    		Change = false;
    	}
    	if (Change) {
            int di = getDonAccIndex(don);
            int ai = getDonAccIndex(acc);
            int donChg = initCharge[don];
            int accChg = initCharge[acc];
    		// With chargeFlag the neutrality test uses the existing tautomer's charges instead of
    		// the input ones.
    		if (chargeFlag){
    			donChg = tCharge[texist][di];
    			accChg = tCharge[texist][ai];
    		}
	        if (donChg == 0 && accChg == 0){
		            tHCount[tnew][di] = tHCount[texist][di]-1;
		            tHCount[tnew][ai] = tHCount[texist][ai]+1;
		            if (tExpHCount[texist][di]!=0){
		            	tExpHCount[tnew][di] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],-1);
		            	tExpHCount[tnew][ai] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],1);
		            }
	        } else if (donChg == 0 && accChg !=0 && methylDonor){
	            tHCount[tnew][di] = tHCount[texist][di]-1;
	            tHCount[tnew][ai] = tHCount[texist][ai]+1;
	            if (tExpHCount[texist][di]!=0){
	            	tExpHCount[tnew][di] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],-1);
	            	tExpHCount[tnew][ai] = setExpHDTCount(tExpHCount[texist][di],tExpHCount[texist][ai],1);
	            }
	        }
        }
	}
	
	/**
	 * Same merge rule as addCharges. Explicit counts always come from the same parent as the
	 * hydrogen count.
	 */
	private void addHCounts(int t1, int t2, int tnew) {
		int size = dCount+aCount;
		tHCount[tnew] = new int[size];
		tExpHCount[tnew] = new int[size];
		boolean Change = true;
		for (int i=0;i<size;i++){
		    int a1=tAtoms[t1][i];
		    int a2=tAtoms[t2][i];
		    if (a1!=0){
		    	tHCount[tnew][i] = tHCount[t1][i];
	            tExpHCount[tnew][i] = tExpHCount[t1][i];
		    } else if (a2!=0){
		    	tHCount[tnew][i] = tHCount[t2][i];
	            tExpHCount[tnew][i] = tExpHCount[t2][i];
		    } else {
		        if (tHCount[t1][i]!=0){
		        	tHCount[tnew][i] = tHCount[t1][i];
		            tExpHCount[tnew][i] = tExpHCount[t1][i];
		        } else if (tHCount[t2][i]!=0){
		        	tHCount[tnew][i] = tHCount[t2][i];
		            tExpHCount[tnew][i] = tExpHCount[t2][i];
		        }
		    }
		}
	}
}
