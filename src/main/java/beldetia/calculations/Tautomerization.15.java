package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Tautomerization {
    Molecule mol;
    Molecule oMol;
    MolAtom[] atomArray;
    Interaction HBDA;	// object holding the charge and ring data
    
    int[][] cHtab;		//connection table
    int[][] bHtab;
    
    protected int[][] tPath;	//tautomer core paths
    
    int atomCount;		// number of atoms (all atoms)
    int[] nbCount;		// neighbour count of each atom
    int[] protonC;		// proton count of each atom
    int[][][] tBtab;	// new bond types in tautomer molecule
    
    boolean falseTautomer;	// a false tautomer (no tautomer memeber)
    boolean radicalExist;	// a tautomer has radical atom
    
    int tautomerType;		// type of the tautomer
    int AraOx;			// neighbour found by the last exocyclic double bond test
    int actRInd;		// non-aromatic ring index excluded by the exocyclic tests
    
    int actAraCount;
    int[] lAra;
    
    /*
	 * * * * * * AROMATICITY TEST  * * * * * * * * * * * * * * * * * * * * * * * *
	 */
	
	private void isAromaticityBreaked(int ti){
		//testing aromaticity of all atoms
		int crad=0;
		int prad=0;
		
		int cr=0;		//radical on child
		int pr=0;		//radical on parent
		
		int c=0;			//children aromaticity score
		int p=0;			//parent aromaticity score
		// For other tautomer types nothing is summed, so c, p, crad and prad all stay 0 and
		// falseTautomer is left unchanged.
		if(tautomerType==1 || tautomerType==3 ) {
			for(int i=0;i<tPath[ti].length;i++){
				int ai = tPath[ti][i];			//atomindex
				
				// When radicalExist is false, cr and pr stay 0, so the radical checks below and
				// the crad/prad comparison have no effect.
				if(radicalExist==true) {
					cr = getResonantRCount(ai,ti);
					pr = getParentRCount(ai);
					
					crad+=cr;
					prad+=pr;
				}
				
				
				if(isArA(ai)==true) {
					//a radical on an aromatic atom other than nitrogen
					if( protonC[ai] != 7 && cr!=0 ) {
						falseTautomer=true;
						return;
					}
					int chg = getResonantCharge(ai, ti);
					int L = nbCount[ai] + getResonantHCount(ai, ti);
					c += getPiECount(ai, chg, L, 0, ti, cr);
					
					chg = getParentCharge(ai);
					L = nbCount[ai] + getParentHCount(ai);
					p += getPiECount(ai, chg, L, 1, ti, pr);
					
				}
			}
		}
		
		// The tautomer is rejected when the summed pi electrons of its aromatic path atoms differ
		// from the parent's.
		if(c!=p) {
			falseTautomer=true;
		}
		// The tautomer is also rejected when the total radical count along the path differs.
		if(crad!=prad) falseTautomer=true;
	}
	
	/**
	 * Checks the first set of branches, then the second; a state matched by neither gives 0. L
	 * counts heavy neighbours plus hydrogens, and s selects parent (1) or child (0) bonds for the
	 * exocyclic test.
	 */
	private int getPiECount(int i,int chg,int L,int s,int ti,int radc) {
		
		//if s==1 then it is the parent's version
		//if s==0 then it is the child's version
		int pc = protonC[i];
		
		int piEcount=0;
		if(pc == 6 || pc == 14) {
			// Four connections on carbon or silicon leave no pi electrons.
			if(L==4) return piEcount;
			else if(chg==-1) {
				if(L==3) {
					if(getAraNbCount(i)==3) {
						piEcount=2;return piEcount;
					}
					else {
						piEcount=2;return piEcount;
					}
				}
			} else if(chg==1) {
				if(L==3) {
					if(getAraNbCount(i)==3) {
						piEcount=0; return piEcount;
					}
					else {
						piEcount=0;return piEcount;
					}
				}
			} else if(chg==0) {
				if(L==3) {
					// This call stores the double-bonded neighbour in AraOx, so it must run before
					// protonC[AraOx] is read on the next line.
					if(isArAOxideLike(i,s,ti)) {
						if(protonC[AraOx]==6) {piEcount=1;}
						else {piEcount=0;}
						int ac = getAraNbCount(i);
						if(ac==2) return piEcount;
						else return piEcount;
					}
				}
			}
		} else if(pc == 8) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==2) {piEcount=2;return piEcount;}
					else {piEcount=0;return piEcount;}
				}
			}
		} else if(pc == 16) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==2) {piEcount=2;return piEcount;}
					else {piEcount=0;return piEcount;}
				}
			}
		}else if(pc == 7) {
			if(chg==0) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
					else if(!isArAOxideLike(i,s,ti)) {piEcount=2;return piEcount;}
				} else if(L==2) {
					if(radc!=0) { piEcount=2;return piEcount; }
				} else if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
				}
			} else if(chg==-1) {
				if(L==2) {
					if(radc==0) {piEcount=2;return piEcount;}
				}
			} else if(chg==1) {
				if(isArAOxideLike(i,s,ti)) {
					piEcount=0;return piEcount;
				}
			}
		} else if(pc == 34 || pc == 52) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==2) {piEcount=2;return piEcount;}
					else {piEcount=0;return piEcount;}
				}
				else if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
					else if (ac==4) {piEcount=2;return piEcount;}
				}
			}
		}else if(pc == 5) {
			if(chg==0) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {
						piEcount=0;return piEcount;
					}
					else {
						piEcount=0;return piEcount;
						}
				}
			}
		} else if(pc == 15) {
			if(L==5) {
				piEcount=0;return piEcount;
			}
		}else if(pc == 33) {
			if(chg==0) {
				if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=2;return piEcount;}
					else {piEcount=2;return piEcount;}
				}
			}
		}
			
		if(pc == 6 || pc == 14 || pc == 112 ) {
			if(chg==-1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==0) {
				int ac = getAraNbCount(i);
				if(ac==3) {
					piEcount=1;return piEcount;
				} else if(ac==1) {
					if(isArAOxideLike(i,s,ti)) {piEcount=0;return piEcount;}
					else if(L==4) {
						piEcount=0;return piEcount;
					}  else {
						piEcount=1;return piEcount;
					}
				} else if(ac<3) {
					if(!isArAOxideLike(i,s,ti)) {
						piEcount=1;return piEcount;
					}
				}
			}
		} else if(pc == 16) {
			if(chg==1) {
				int ac = getAraNbCount(i);
				if(L==2) {
					piEcount=1;return piEcount;
				} else if(L==3 && ac==2) {
					piEcount=2;return piEcount;
				} else if(L==3 && ac==3) {
					piEcount=0;return piEcount;
				}
			} else if(chg==0) {
				int ac = getAraNbCount(i);
				if(ac==3) {
					piEcount=1;return piEcount;
				} else if(L==3 && isArAOxideLike(i,s,ti)) {
					piEcount=2;return piEcount;
				} else if(L==4 && isArAOxideLike(i,s,ti)) {
					piEcount=0;return piEcount;
				} else if(ac==2 && L==3) {
					piEcount=1;return piEcount;
				} else if(radc!=0 && ac==2 && L==2) {
					piEcount=1;return piEcount;
				}
			}
		} else if(pc == 8) {
			if(chg==1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			}
		} else if(pc == 7) {
			if(chg==0) {
				if(L==2) {
					int ac = getAraNbCount(i);
					if(ac==1) {
						piEcount=1;return piEcount;
					} else {
						piEcount=1;return piEcount;
					}
				} else if(L==3) {
					if(isArAOxideLike(i,s,ti)) {
						piEcount=1;return piEcount;
					}
				} else if(L==4) {
					int ac = getAraNbCount(i);
					if(ac==3) {
						piEcount=1;return piEcount;
					}
					else if(ac<3) {
						piEcount=1;return piEcount;
					}
				}
			} else if(chg==1) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==1) {
						piEcount=1;return piEcount;
					} else if(ac==3) {
						piEcount=1;return piEcount;
					} else {
						piEcount=1;return piEcount;
					}
				}
			} else if(chg==-1) {
				if(L==2) {
					if(radc!=0) {
						piEcount=1;return piEcount;
					}
				}
			}
		} else if(pc == 34 || pc == 52 ) {
			if(chg==1) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==0) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=1;return piEcount;}
					else {piEcount=1;return piEcount;}
				}
			}
		} else if(pc == 5) {
			if(chg==0) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==-1) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=1;return piEcount;}
					else {piEcount=1;return piEcount;}
				}
			}
		} else if(pc == 33) {
			if(chg==0) {
				if(L==2) {
					piEcount=1;return piEcount;
				}
			} else if(chg==1) {
				if(L==3) {
					int ac = getAraNbCount(i);
					if(ac==3) {piEcount=1;return piEcount;}
					else {piEcount=1;return piEcount;}
				}
			}
		} else if(pc == 15) {
			if(chg==0) {
				if(L==2) {
					piEcount=1;return piEcount;
				} else if(L==4) {
					piEcount=1;return piEcount;
				}
			}
		}
		return piEcount;
	}
	
	/**
	 * Counts only neighbours that are aromatic atoms and are joined to ai by an aromatic bond
	 * (type 4).
	 */
	private int getAraNbCount(int ai) {
		int c=0;
		for(int i=0;i<cHtab[ai].length;i++) {
			int nb = cHtab[ai][i];
			if(isArA(nb)) {
				int bt = mol.getBond(bHtab[ai][nb]).getType();
				if(bt == 4) c++;	//aromatic bond
			}
		}
		return c;
	}

	/**
	 * An exocyclic double bond counts only when the partner is carbon or is outside any ring.
	 */
	private boolean isArAOxideLike(int ai,int type, int ti) {
		if(type == 0) {	//child's state
			if(isChildExocylic(ai,ti)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		} else if(type == 1) {	//parent's state
			if(isParentExocylic(ai)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		}
		return false;
	}
	
	private boolean isRadical(int ai) {
		if(atomArray[ai].getRadical()!=0) return true;
		else return false;
	}
	
	private boolean isParentExocylic(int a) {
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			// Neighbours with an index of atomCount or above are skipped, and so are aromatic
			// neighbours; the first non-aromatic neighbour with a parent double bond wins.
			if(nb < atomCount && isArA(nb) == false) {
				int bt = getParentBType(nb,a);
				if(bt == 2) {AraOx=nb;return true;}
			}
		}
		return false;
	}
	
	private boolean isChildExocylic(int a,int tChild) {
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			if(nb < atomCount && isArA(nb) == false) {
				int bt = getResonantBondType(a, nb, tChild);
				if(bt == 2) {AraOx=nb;return true;}
			}
		}
		return false;
	}
	
	/*
	 * * * * * * ANTI-AROMATICITY TEST  * * * * * * * * * * * * * * * * * * * * * * * *
	 */
	
	private void isAntiAromatic(int ti) {
		
		//testing antiaromaticity of all atoms
		int c=0;			//children aromaticity score
		int p=0;			//parent aromaticity score
		
		int ac = tPath[ti].length;
		
		
		int[] w = new int[ac];	//ring indices already tested
		for(int i=0;i<ac;i++) w[i]=-1;
		
		if(tautomerType==1 || tautomerType==3 ) {
			for(int i=0;i<ac;i++){
				int ai = tPath[ti][i];			//atomindex
				if(isArA(ai)==false) {
					if(HBDA.charge.isInRing[ai]) {
						
						// actRInd must be set before getNonAraPieCount runs, because the
						// non-aromatic exocyclic tests skip neighbours in this same ring.
						actRInd=HBDA.charge.getNonARingIndex(ai);
						boolean stop=false;
						for(int k=0;k<ac;k++) {
							if(w[k] == actRInd) stop=true;
						}
						if(!stop) {
							// Scores are reset per ring, so c and p describe only the current
							// atom, not a running total.
							c=0;p=0;
							//child state
							int chg = getResonantCharge(ai, ti);
							int L = nbCount[ai] + getResonantHCount(ai, ti);
							
							c = getNonAraPieCount(ai, chg, L,ti,0);
							
							//parent state
							if(c!=-1) {
								chg = getParentCharge(ai);
								L = nbCount[ai] + getParentHCount(ai);
								p = getNonAraPieCount(ai, chg, L,ti,1);
								if(c!=p) {		//pi electron count changed
									int y=0;
									stop=false;
									int LL = HBDA.charge.nonAring[actRInd].length;
									// Sums the child-state pi electrons over the whole ring; any
									// atom returning -1 stops the sum, and the ring then skips the
									// 4n test.
									for(int j=0;j<LL&&!stop;j++) {
										int ri = HBDA.charge.nonAring[actRInd][j];
										//child state
										chg = getResonantCharge(ri, ti);
										L = nbCount[ri] + getResonantHCount(ri, ti);
										int z = getNonAraPieCount(ri, chg, L,ti,0);
										if(z==-1) stop=true;
										y+=z;
									}
									
									// The ring is marked as tested only when the pi count changed,
									// and only at position i of w.
									w[i] = actRInd;
									
									if(!stop) {
										if(isAntic(y)==true) { 
											falseTautomer = true; return; }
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
	 * True only for a positive multiple of four: y=8 gives d=2, c=0, so true; y=6 leaves c=2, so
	 * false; y=0 is rejected by the y<4 check.
	 */
	private boolean isAntic(int y) {
		if(y<4) return false;
		int d = y/4;
		int c = y - (4*d);
		if(c==0) return true;
		else return false;
	}
	
	/**
	 * Returns -1 for any element, charge and connection count not listed, including a neutral
	 * four-connected carbon; callers treat -1 as "ring cannot be conjugated".
	 */
	private int getNonAraPieCount(int ai,int chg,int L,int ti,int type) {
		int pc = protonC[ai];
		
		if(pc == 6 || pc == 14) {
			if(chg==-1) {
				if(L==3) return 2;
				else if(L==2) return 1;
			} else if(chg==1) {
				if(L==3) return 0;
				else if(L==2) return 1;
			} else if(chg==0) {
				if(L==4) return -1;
				else if(L==3) {
					if(isExocyclic(ai,ti,type)) {
						if( protonC[AraOx] == 6 ) return 1;
						else return 0;
					} else {
						return 1;
					}
				} else if(L==2) return 1;
			}
		} else if(pc == 7) {
			if(chg==0) {
				if(L==3) return 2;
				else if(L==2) return 1;
			} else if(chg==1) {
				if(L==3) return 1;
				else if(L==4) return -1;
			} else if(chg==-1) {
				if(L==2) return 2;
			}
		} else if(pc == 8) {
			if(chg==0) {
				if(L==2) return 2;
			} else if(chg==1) {
				if(L==2) return 1;
				else if(L==3) return 2;
			}
		}
		
		if(pc == 16) {
			if(chg==0) {
				if(L==2) return 2;
				else if(L==3) return 1;
			} else if(chg==1) {
				if(L==2) return 1;
				else if(L==3) return 0;
			}
		}
		return -1;
	}
	
	
	private boolean isExocyclic(int ai,int ti,int type) {
		if(type == 0) {	//child's state
			if(isNonAraChildExocylic(ai,ti)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		} else if(type == 1) {	//parent's state
			if(isNonAraParentExocylic(ai)) {
				if(protonC[AraOx] == 6) return true;
				if(HBDA.charge.isInRing[AraOx]==false) return true;
			}
		}
		return false;
	}
	
	private boolean isNonAraChildExocylic(int a,int tChild) {
		//not the same ring that the origine has
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			if(nb < atomCount && isArA(nb) == false) {
				// A ring partner counts only when it belongs to a different non-aromatic ring than
				// actRInd.
				if(HBDA.charge.isInRing[nb]==false) {
					int bt = getResonantBondType(a, nb, tChild);
					if(bt == 2) {AraOx=nb;return true;}
				} else if(HBDA.charge.isInRing[nb]==true) {
					int ri = HBDA.charge.getNonARingIndex(nb);
					if(ri!=actRInd) {
						int bt = getResonantBondType(a, nb, tChild);
						if(bt == 2) {AraOx=nb;return true;}
					}
				}
			}
		}
		return false;
	}
	
	private boolean isNonAraParentExocylic(int a) {
		for(int i=0;i<cHtab[a].length;i++) {
			int nb = cHtab[a][i];
			if(nb < atomCount && isArA(nb) == false) {
				if(HBDA.charge.isInRing[nb]==false) {
					int bt = getParentBType(nb,a);
					if(bt == 2) {AraOx=nb;return true;}
				}
				else if(HBDA.charge.isInRing[nb]==true) {
					int ri = HBDA.charge.getNonARingIndex(nb);
					if(ri!=actRInd) {
						int bt = getParentBType(nb,a);
						if(bt == 2) {AraOx=nb;return true;}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Entries in lAra are only set to 1 here; marks from earlier calls are kept.
	 */
	private void setLatentAromaticAtom(int parent) {
		Molecule m = getLatentTMolecule(parent);
		m.aromatize(2);
		actAraCount=0;
		for(int i=0;i<atomCount;i++) {
			MolAtom a = m.getAtom(i);
			if(a.hasAromaticBond()) {
				lAra[i]=1;
				actAraCount++;
			}
		}
	}
	
	/**
	 * Counts atoms that have an aromatic bond after the tautomer copy is aromatized.
	 */
	private int getAromaticAtomCount(int ti) {
		Molecule m = getLatentTMolecule(ti);
		m.aromatize(2);
		int c=0;
		for(int i=0;i<atomCount;i++) {
			MolAtom a = m.getAtom(i);
			if(a.hasAromaticBond()) {
				c++;
			}
		}
		return c;
	}
	
	private boolean isLatentAraAtom(int ai) {
		if(lAra[ai]==1) return true;
		else return false;
	}
	
	/**
	 * Works on a clone of oMol, so the bond flags, charges, radicals and hydrogens set here leave
	 * oMol unchanged.
	 */
	private Molecule getLatentTMolecule(int ti) {
		Molecule m=null;
		m  = oMol.cloneMoleculeWithDocument();
		for(int i=0;i<atomCount;i++) {
			// Rows of tBtab that are null keep the bond types of the clone.
			if(tBtab[ti][i]!=null) {
				for(int j=0;j<tBtab[ti][i].length;j++) {
					int bt = tBtab[ti][i][j];
					int nb = getTCtabAtomIndex(i,j,ti);
					MolBond actBond = m.getBond(bHtab[i][nb]);
					actBond.setFlags(bt);
				}
			}
		}
		// Charges, radicals and hydrogens are applied only after all bond types have been set.
		setTauCharge(m,ti);
		setTauRadical(m,ti);
		setTauH(m,ti);
		return m;
	}
		
}
