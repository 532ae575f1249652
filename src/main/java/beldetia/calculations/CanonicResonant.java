/*
 * Finds a preferred resonance structure for a molecule that carries charges or radicals.
 * setMolecule keeps the caller's molecule and works on a clone of it. calcCanonicalResonant runs
 * up to ten rounds: Tautomerization generates resonance forms from the current structure, each
 * form is scored, and the best one found by a fixed order of tie-breaks is kept if it beats the
 * best so far; the next round then starts from it. getCanonicResonant should be called after the
 * calculation to hand back the result.
 */
package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/** 
 * Class for the calculation of energetically preferred resonant structure
 */
public class CanonicResonant {
    // molecule
    Molecule mol;
    Molecule molCopy; //the input molecule
    Molecule canRes; //the preferred resonant stucture
    
	/**
	 * Generates the resonance forms; it is rebuilt by initCalc for each round's starting
	 * structure.
	 */
	Tautomerization canonicStruc;
	LonePairCounter LPc;
	Charge charge;
	
	int atomCount; // atom count in the molecule
	
	/**
	 * Best scores kept across rounds; minimized scores start at upperB and maximized ones at 0, so
	 * the first valid form always wins.
	 */
	int bChargeScore;
	int bRadicalScore;
	int bValenceScore;
	int bFGScore;
	double bPaulingNScore;
	double bPaulingPScore;
	double bPolarNScore;
	double bPolarPScore;
	
	/**
	 * Scores of the best form of the current round, written by getOptimalIndex and compared
	 * against the b* fields.
	 */
	int actChargeScore;
	int actRadicalScore;
	int actValenceScore;
	int actFGScore;
	double actPaulingNScore;
	double actPaulingPScore;
	double actPolarNScore;
	double actPolarPScore;
	
	/**
	 * Per-form score arrays, indexed by resonance form and reallocated with tCount entries on each
	 * setResonantScore call.
	 */
	double PaulingNScore[];  //negative electronegativity
	double PaulingPScore[];  //positive electronegativity
	double polarNScore[];  //negative polarizability
	double polarPScore[];  //positive polarizability

	int chargeScore[]; //score of charge separation
	int radicalScore[];	//score of radicals
    int valenceScore[];  //point for unusual valence count
	int fgScore[]; //point for charged functional group

	/**
	 * Start value for minimized scores; a form whose charge score reaches it can never be chosen.
	 */
	final int upperB = 10000000; // the initial charge&radical score
	final int UNKNOWN = -1;
	
	boolean rError; //critical error flag
    int tCount; //count of generalized resonant forms
    
	boolean	CanonicalParentConserved = true;

    /**
     * Sets whether the input molecule is overwritten with the canonical resonant structure.
     * The default is true.
     * @param $p the switch value
     */
    public void setParentOfCanonicalStructureConserved(boolean $p) {
        this.CanonicalParentConserved = $p;
    }
    
    public boolean isParentOfCanonicalStructureConserved() {
        return CanonicalParentConserved;
    }
    
    public boolean getCriticalErrorFlag(){
        return rError;
    }
	
    /**
     * When no better form was found, including when the molecule was never calculable, the
     * caller's own molecule is returned after being dearomatized.
     */
    public Molecule getCanonicResonant() {
        if (canRes == null){
            //setting the input molecule to dearomatized state by default. 
            molCopy.dearomatize();
            return molCopy;
        } else {
            //setting the input and canonical molecule to dearomatized state by default.
            canRes.dearomatize();
            if (CanonicalParentConserved){
                // overwrites the input molecule with the canonical resonant structure
                molCopy.removeAll();
                molCopy.fuse(canRes);
                return molCopy;
            } else                
                // setting to the canonic resonant structure
                return canRes;
        }
    }

    public void setMolecule(Molecule m) {
        molCopy = m;
		// Later steps replace and aromatize mol, so the clone leaves the caller's molecule
		// unchanged until getCanonicResonant runs.
		mol = m.cloneMoleculeWithDocument();
    }

    public Molecule getMolecule() {
        return molCopy;
    }

	private void initCalc(Molecule mm) {
		// Configures generation to start from mm with symmetry filtering and at most 200 species,
		// and clears the error flag.
		canonicStruc = new Tautomerization();
		canonicStruc.setMolecule(mm);
		canonicStruc.setSymmetryFiltering(true);
		canonicStruc.setResChargeCalc(false);
		canonicStruc.setResonantCalc(true);
		canonicStruc.setCanReso(true);
		canonicStruc.setMaxSpeciesCount(200);
		
		charge = new Charge();
		rError = false;
	}

	public void calcCanonicalResonant() {
        canRes = null;
        // Only the first atomCount atoms are scored and walked anywhere in this class.
        atomCount = mol.getAtomCount() - mol.getExplicitHcount();
		// A molecule with no charged or radical atom among those counted is left as it is, with
		// canRes null.
		if ( !isCalcable() )
        	return;

		initCalc(mol);
		tCount = 0;

        bChargeScore = upperB; // the best charge score
        bRadicalScore = upperB; // the best radical score
        bValenceScore = upperB; // the best valence score
        bPaulingNScore = 0; // the best negative electronegativity score
        bPaulingPScore = upperB; // the best positive electronegativity score
        bPolarNScore = upperB; // the best negative polarizability score
        bPolarPScore = 0; // the best positive polarizability score
        bFGScore = 0; // the best fg score

        boolean find = true;
        
        int c = 0;
        // The c++ < 10 guard allows at most ten rounds; find stays true only while each round
        // accepts a better form.
        while(find && c++ < 10) {
        	
			canonicStruc.createDACouples();
        		        
			if ( canonicStruc.getCriticalErrorFlag()){
				// canRes keeps any form accepted in an earlier round, so a later error does not
				// discard it.
				rError = true;
				finishCalc();
				return;
			}

			tCount = canonicStruc.getTCount(); // the number of canonicStructure
			find = false;
			
			// With one form or none there is nothing to compare, and find stays false, which ends
			// the loop.
			if (tCount > 1) {                    
				setResonantScore();
				int resInd = getOptimalIndex();
					
				if(isDarwinistic(bChargeScore, bRadicalScore, bPaulingNScore, bPaulingPScore, bPolarNScore, bPolarPScore, bValenceScore, bFGScore, resInd)){
					
					bChargeScore = actChargeScore;
					bRadicalScore = actRadicalScore;
					bValenceScore = actValenceScore;
					bPaulingNScore = actPaulingNScore;
					bPaulingPScore = actPaulingPScore;
					bPolarNScore = actPolarNScore;
					bPolarPScore = actPolarPScore;
					bFGScore = actFGScore;
					mol = canonicStruc.getTMolecule(resInd);
					
					// The accepted form becomes the next starting point; canRes holds an
					// aromatized copy, and getCanonicResonant dearomatizes it.
					mol.aromatize(MoleculeGraph.AROM_GENERAL);
					canRes = mol.cloneMoleculeWithDocument();
									
					find = true;
					// All-zero best scores cannot be beaten by any later form, so the search stops
					// early.
					if(isGlobalMin()) {
						finishCalc();
						return;
					}
					initCalc(mol);
				}
			}    		
		} 
        finishCalc();
    }
    
    private void finishCalc() {
		canonicStruc.setResonantCalc(false);
		canonicStruc.setCanReso(false);    	
    }
    
	private boolean isGlobalMin(){
		// This holds only when the chosen form has no charges and no radicals, because every other
		// score here is summed over charged atoms.
		if(bChargeScore == 0 && bRadicalScore==0 && bFGScore == 0 &&
			 bPaulingNScore == 0 && bPaulingPScore == 0 && bPolarNScore==0 && bPolarPScore==0 && 
			 bValenceScore == 0 ) 
			return true;
		else
			return false;
	}
	
	private boolean isDarwinistic(int bestCharge, int bestRadical, double bestPaulingN, double bestPaulingP, 
		 double bestPolarN, double bestPolarP, int bestValence, int bestFG, int resInd){
		
		// A new form is accepted only if it is strictly better under the order: lower charge,
		// lower radical, higher FG, lower valence, higher PaulingN, lower PaulingP, lower PolarN,
		// higher PolarP; a full tie returns false.
		if(resInd==UNKNOWN)
			return false;
		
		if (actChargeScore < bestCharge)
			return true;
		else if (actChargeScore == bestCharge) {
			if (actRadicalScore < bestRadical)
				return true;
			else if (actRadicalScore == bestRadical) {
				if(actFGScore > bestFG) 
					return true;
				else if(actFGScore == bestFG) {
					if(actValenceScore < bestValence)
						return true;
					else if(actValenceScore == bestValence) {
						if(actPaulingNScore > bestPaulingN)
							return true;  
						else if(actPaulingNScore == bestPaulingN) {
							if(actPaulingPScore < bestPaulingP)
								return true;
							else if(actPaulingPScore == bestPaulingP) {
								if(actPolarNScore < bestPolarN) 
									return true;
								else if(actPolarNScore == bestPolarN ) {
									if(actPolarPScore > bestPolarP)
										return true;
								}
							}
						}
					}
				}
			}
		}
		return false;		
	}
	 
	private boolean isCalcable() {
		// Returns true as soon as any counted atom has a nonzero charge or a radical.
		for (int i = 0; i < atomCount; i++) {
			MolAtom a = mol.getAtom(i);
			if (a.getCharge() != 0)
				return true;
			if (a.getRadicalCount() != 0)
				return true;
		}
		return false;
	}

	// gets the "best" resonant form considering the charge, pauling and polarization
	private int getOptimalIndex() {
        // Scans all forms with the same tie-break order as isDarwinistic; a later form replaces
        // the current pick only when strictly better, so the lowest index wins ties, and when a
        // key improves, all lower-priority keys are copied from that form.
        actChargeScore = upperB; // the score of charge separation
        actRadicalScore = upperB; // the score of radicals
		actValenceScore = upperB; //the score of unusual valence counts
        actPaulingNScore = 0; // the sum of electronegativity
        actPaulingPScore = upperB; // the sum of electronegativity
        actPolarNScore = upperB; // the sum of polarizability
        actPolarPScore = 0; // the sum of polarizability
		actFGScore = 0; // the score of functional group

		// Remains UNKNOWN only if every charge score is at least upperB.
		int maxIndex = UNKNOWN;
		for (int i = 0; i < tCount; i++) {
			if(chargeScore[i] < actChargeScore) {
                actChargeScore = chargeScore[i];
				actRadicalScore = radicalScore[i];
				actFGScore = fgScore[i];
				actValenceScore = valenceScore[i];
                actPaulingNScore = PaulingNScore[i];
                actPaulingPScore = PaulingPScore[i];
                actPolarNScore = polarNScore[i];
                actPolarPScore = polarPScore[i];
				maxIndex = i;
			} else if(chargeScore[i] == actChargeScore) {
				if(radicalScore[i] < actRadicalScore) {
					actRadicalScore = radicalScore[i];
					actFGScore = fgScore[i];
					actValenceScore = valenceScore[i];
                    actPaulingNScore = PaulingNScore[i];
                    actPaulingPScore = PaulingPScore[i];
                    actPolarNScore = polarNScore[i];
                    actPolarPScore = polarPScore[i];
					maxIndex = i;
				} else if(radicalScore[i] == actRadicalScore) {
					if(fgScore[i] > actFGScore){
						actFGScore = fgScore[i];
						actValenceScore = valenceScore[i];
                        actPaulingNScore = PaulingNScore[i];
                        actPaulingPScore = PaulingPScore[i];
                        actPolarNScore = polarNScore[i];
                        actPolarPScore = polarPScore[i];
						maxIndex = i;
					} else if(fgScore[i] == actFGScore) {
						if(valenceScore[i] < actValenceScore) {
							actValenceScore = valenceScore[i];
							actPaulingNScore = PaulingNScore[i];
							actPaulingPScore = PaulingPScore[i];
							actPolarNScore = polarNScore[i];
							actPolarPScore = polarPScore[i];
							maxIndex = i;
						} else if(valenceScore[i] == actValenceScore) {
							if(PaulingNScore[i] > actPaulingNScore) {
								actPaulingNScore = PaulingNScore[i];
								actPaulingPScore = PaulingPScore[i];
								actPolarNScore = polarNScore[i];
								actPolarPScore = polarPScore[i];
								maxIndex = i;
							} else if(PaulingNScore[i] == actPaulingNScore) {
								if(PaulingPScore[i] < actPaulingPScore) {
									actPaulingPScore = PaulingPScore[i];
									actPolarNScore = polarNScore[i];
									actPolarPScore = polarPScore[i];
									maxIndex = i;
								} else if(PaulingPScore[i] == actPaulingPScore) {
									if(polarNScore[i] < actPolarNScore) {
										actPolarNScore = polarNScore[i];
										actPolarPScore = polarPScore[i];
										maxIndex = i;
									} else if(polarNScore[i] == actPolarNScore) {
										if(polarPScore[i] > actPolarPScore){
											actPolarPScore = polarPScore[i];
											maxIndex = i;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return maxIndex;		 
	}
	
	private void setResonantScore() {
		PaulingNScore = new double[tCount];
		PaulingPScore = new double[tCount];
		
		chargeScore = new int[tCount];
		radicalScore = new int[tCount];
		valenceScore = new int[tCount];
		polarNScore = new double[tCount];
		polarPScore = new double[tCount];
		fgScore = new int[tCount];

		// Charges are recalculated for each form before scoring, and setPolSize and setFGScore
		// read that calculation's tables.
		for (int i = 0; i < tCount; i++) {
			Molecule m0 = canonicStruc.getTMolecule(i);
			charge.setMolecule(m0);
			charge.setChargeCalcType(true);
			charge.calcCharges();
	
			for (int j = 0; j < atomCount; j++) {
				MolAtom a = m0.getAtom(j);
				int chg = a.getCharge();
				// Adds the absolute charge: a form with +1 and -1 atoms scores 2, and a neutral
				// form scores 0.
				chargeScore[i] += chg < 0 ? -chg : chg;
				int rad = a.getRadicalCount();
				radicalScore[i] += rad;
				// Electronegativity and polarizability are summed separately for negative and
				// positive atoms, and uncharged atoms add nothing to them.
				if (chg != 0){
					int pc = a.getAtno();
					int en = MolAtom.electronegOf(pc);
					if (chg < 0) {
						PaulingNScore[i] += en;
						polarNScore[i] += setPolSize(j, atomCount, 0.75); // the size of negative charge				
					} else if (chg > 0) {
						PaulingPScore[i] += en;
						polarPScore[i] += setPolSize(j, atomCount, 0.75);
					}
				}
				setFGScore(j, i);
			}
			setOpenValenceCount(m0, i);
		}
	}	
	
	/**
	 * Walks outward breadth-first from the charged atom through charge.cHtab; neighbour indexes
	 * below atomCount are queued with their distance, and larger ones are counted as hydrogens.
	 * Each atom's first term is weighted by dFact^(distance-1); with 0.75 that gives 1, 0.75 and
	 * 0.5625 at distances 1 to 3. The result is 4·(weighted sum + hydrogen term)² divided by the
	 * sum of second terms plus the hydrogen count.
	 */
	private double setPolSize(int atom, int count, double dFact) {
		int MAXSPHERE = count;
		int actAtom = atom;
		int sphereSize = 0;
		int hCount = 0;
		
		double res[] = {0,0,0};
		int sAtom[] = new int[atomCount];
		int sphere[] = new int[atomCount];
		for (int i = 0; i < atomCount; i++)
			sphere[i] = -1;
		int distance = 1;
		boolean sChange = true;
		double hInc = 0;
		int i = 0;
		while (distance < MAXSPHERE+1 & sChange) {
			sChange = false;
			if (actAtom != -1) {
				int length = charge.cHtab[actAtom].length;
				for (int j = 0; j < length; j++) {
					int sphereAtom = charge.cHtab[actAtom][j];
					if (sphereAtom < atomCount){
						// A zero distance marks an unvisited atom, and the start atom is excluded
						// so it never enters its own sphere.
						if (sAtom[sphereAtom] == 0 && sphereAtom != atom) {
							sAtom[sphereAtom] = distance;
							sphere[sphereSize++] = sphereAtom;
						}
					} else {
						hCount += 1;
						hInc+=0.314*Math.pow(dFact,distance-1);	
					}
				}
			}
			// Moves to the next queued atom; an entry of -1 means the queue is used up and the
			// walk ends.
			if (sphere[i] != -1) {
				actAtom = sphere[i];
				distance = sAtom[actAtom] + 1;
				sChange = true;
			} else{
				sChange = false;
			}
			// i counts the queue position, so the walk also ends after atomCount atoms have been
			// taken.
			if (++i == atomCount)
				sChange = false;
		}


		double sum1=0;
		double sum2=0;
		double apol=0;
		for (i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			distance = sAtom[a];
			res = charge.getAtomPol_CanTaur(a);
			sum1+=Math.pow(dFact , distance-1 )*res[0];
			sum2+=res[1];
		}		

		sum2 += hCount;	
		sum1 = Math.pow( (sum1 + hInc) , 2);
		apol = 4.0 * sum1 / sum2;		
        		
		return apol;			
	}

	// counts the charged atoms with unusual valence electron counts
	private void setOpenValenceCount(Molecule molecule, int tIndex) {
		// Electron counts per atom are taken from LonePairCounter for this form.
		LPc = new LonePairCounter();		
		LPc.callback("nothing", molecule);
		int[] veC = LPc.getAllEC();

		for (int i = 0; i < atomCount; i++) {
			MolAtom a = molecule.getAtom(i);
			int pc = a.getAtno();
			int gn = canonicStruc.getGroupNumber(pc); //periodic system main group number
			int chg = a.getCharge();
				// Only charged atoms of nonzero main group are checked, and each failing check
				// adds one point.
				if (gn != 0 && chg != 0) {
					// Atoms up to atomic number 10 are penalized for anything other than 8
					// electrons, for example 6 electrons gives one point.
					if (pc <= 10) {
						if (veC[i] != 8) { //no octet
							valenceScore[tIndex]++;
						}
					} else if (gn > 5) {  // group 6-8 elements beyond Ne
						if (veC[i] <= 12) {
							if (canonicStruc.isOddNumber(veC[i])) { //odd electron count
								valenceScore[tIndex]++;
							}
						}
					} else if (gn <= 5) { // group 1-5 elements beyond Ne
						// For groups up to 5 beyond atomic number 10, an odd count up to 10
						// scores, and any count above 10 scores.
						if (veC[i] <= 10) {
							if (canonicStruc.isOddNumber(veC[i])) { //odd electron count
								valenceScore[tIndex]++;
							}
						} else { // more than 10 electrons
							valenceScore[tIndex]++;
						}       
					}
				}
		}
	}


	// assigns certain charged functional groups a point, the sum of points is the score for one resonance structure
	private void setFGScore(int atomIndex, int tIndex) {
		// Atoms whose carboxy entry is -1 are skipped; other atoms gain one point only for the
		// type and property codes listed below, and type 300 is excluded when its property is 600
		// or 800.
		if (charge.pg.carboxy[atomIndex] != -1) {
 			int type = charge.pg.carboxy[atomIndex];
			int prop = charge.pg.groupProperty[atomIndex];
				
			if (type == 2)
				fgScore[tIndex]++;			
			else if (type == 100 || type == 1300)
				fgScore[tIndex]++;
			else if (type == 300) {
				if (prop != 600 && prop != 800)
					fgScore[tIndex]++;
			} else if (type == 1000 || type == 400 || type == 800) {
				fgScore[tIndex]++;
			} else if (type == 200 && prop == 409) {
				fgScore[tIndex]++;
			} else if (type == 600 || type == 700) {
				fgScore[tIndex]++;
			} else if (type == 500 && prop == 409) {
				fgScore[tIndex]++;
			} else if (type == 200 && prop == 410) {
				fgScore[tIndex]++;
			} else if (type == 500 && prop == 410) {
				fgScore[tIndex]++;
			} else if (type == 200 && prop == 411) {
				fgScore[tIndex]++;
			} else if (type == 500 && prop == 411) {
				fgScore[tIndex]++;
			} else if (prop == 700) {
				fgScore[tIndex]++;
			} else if (type == 1 && prop != 1100) {
				fgScore[tIndex]++;
			} else if (prop == 422) {
				fgScore[tIndex]++;
			} else if (type == 1600) {
				fgScore[tIndex]++;
			} else if (type == 1500) {
				fgScore[tIndex]++;
			} else if (type == 1200) {
				fgScore[tIndex]++;
			}
		}
	}
}
