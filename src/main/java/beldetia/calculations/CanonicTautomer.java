/*
 * Picks one representative tautomer of a molecule by generating its tautomers with
 * Tautomerization, scoring each and keeping the best. setMolecule keeps the caller's object and
 * clones it for the search. calcCanonicalTautomer configures a Tautomerization through initCalc or
 * initDomCalc and generates candidates. setScoreOfTautomers fills per-tautomer score arrays from
 * the per-atom tables of a shared Charge object. getLargestFitIndex and isMoreFit rank the
 * candidates by comparing seven scores in a fixed order, and getCanonicalTautomer returns the
 * winner. setAtomSphere fills the shared sphere and sAtom arrays that setDelocProxyScore reads
 * next, so the two must be called in that order for the same atom.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Calculates the canonical tautomer of a molecule
 *
 *
 *
 * This class is used through the constructor without parameters and the <i>set</i> and <i>calc</i> methods.
 *
 *
 * In this example we calculate the canonical tautomer of a molecule:<br>
 * <tt><pre>
 *     CanonicTautomer canTauInstance = new CanonicTautomer();
 *     canTauInstance.setMolecule(mol);
 *     canTauInstance.calcCanonicalTautomer();
 *     Molecule canonicMol = canTauInstance.getCanonicalTautomer();
 * </pre></tt>
 *
 */

public class CanonicTautomer {
     
    /**
     * mol is the working structure: a clone of the input at first, then replaced by each accepted
     * tautomer. molCopy is the caller's object, returned or overwritten at the end. canTau stays
     * null until some tautomer beats the starting scores.
     */
    Molecule mol;
    Molecule molCopy;
    Molecule canTau;
    /**
     * Number of tautomers from the latest createDACouples call; the last index is the input
     * structure.
     */
    int tCount;
    Tautomerization canonicStruc;
    Charge charge;
    /**
     * sphere lists the atoms reached by setAtomSphere in visiting order, padded with UNKNOWN.
     * sAtom holds each atom's bond distance from the start atom, where 0 means not reached.
     */
    int[] sphere;
    /**
     * usedAtom marks atoms already counted in a delocalization island, so each island is scored
     * once per tautomer.
     */
    int[] usedAtom;    
    int[] sAtom;
    /**
     * Per-tautomer score arrays, indexed by tautomer index and reallocated for each scoring pass.
     */
    double[] polarScore;
    double[] aromScore;
    int[] delocRScore;
    double[] fgScore;
    double[] delocScore;

    double[] radicalScore;
    int[] delocProxyScore;
    /**
     * act* fields hold the scores of the best candidate from the current round, as set by
     * getLargestFitIndex.
     */
    double actPolarScore;
    double actAromScore;
    int actDRScore;
    double actFGScore;

    double actRadicalScore;
    double actDelocScore;
    int actDelocProxyScore;
    /**
     * b* fields hold the best scores over all rounds. The radical and proxy scores start at MAXi
     * because lower values win for them, and the other scores start at 0.
     */
    double bPolarScore;
    double bAromScore;
    int bDelocRScore;
    double bFGScore;

    double bRadicalScore;
    double bDelocScore;
    int bDelocProxyScore;
    /**
     * Tautomerization path length passed on by initCalc and initDomCalc; default 4.
     */
    int pL = 4;
    int sphereSize;
    int atomCount;
    final int KNOWN = 1;
    final int UNKNOWN = -1;
    /**
     * Start value for lower-is-better scores, so any real count beats it.
     */
    final int MAXi = 10000000;
    boolean structureError;
    Molecule[] taurus;
    boolean CanonicalParentConserved = true;    
    boolean calcDominantCanonic = false;  
    boolean itAllowed = false;
    boolean expH = false;
    boolean protectAromAtomCount = true;
    boolean protectAntiAromAtomCount = true;          
    boolean exclChgAtoms = true;
    boolean protectCTInfo = false;
    boolean excludeSCC = false;
    boolean excludeCC = false;
    /**
     * Index of the chosen tautomer in the last Tautomerization result, or -1 when none was chosen
     * or the input itself won; used to restore explicit hydrogens.
     */
    int bTauIndx;    

    
    public CanonicTautomer() {
        
    }
    /**
     * Sets whether the canonical tautomer is returned in the molecule object given to
     * {@link #setMolecule(Molecule)} (its content replaced) or as a separate molecule.<br>
     * <br>
     * Default: true
     * @param pcsc
     */
    public void setParentOfCanonicalStructureConserved(boolean pcsc) {
        this.CanonicalParentConserved = pcsc;  
    }
    
    public boolean isParentOfCanonicalStructureConserved() {
        return CanonicalParentConserved;
    }            
    /**
     * Sets whether a tautomerization is performed for all tautomers (without tautomer similarity consideration) than the canonical tautomer<br>
     * (determined by its pharmaceutical relevance) is selected out of the dominant tautomers group.
     * If this flag is switched off only limited number tautomerization steps are used to reach the most representative (&quot;most canonical&quot;)
     * tautomeric form of the parent compound in the tautomer space.<br>
     * Using this option results in the detection of the dominant tautomer group.<br>
     * The most dominant tautomer according to them is calculated based on their pharmaceutical relevance.<br>
     *      
     * Default: false.
     * 
     * @param Ctype
     */
    public void setCanonicType(boolean Ctype) {
        this.calcDominantCanonic = Ctype;  
    }  
    
    /**
     * Call setMolecule first. If no tautomer beat the starting scores, the caller's own molecule
     * is dearomatized in place and returned. Otherwise the winner is dearomatized and its explicit
     * hydrogens are restored if needed; it is then either copied into the caller's object or
     * returned as a separate molecule.
     */
    public Molecule getCanonicalTautomer() {
        if (canTau == null) {
            this.molCopy.dearomatize();
            return molCopy;
        }        
        this.canTau.dearomatize();
        // Explicit-hydrogen protection is switched off during the search and its original state is
        // put back by finishCalc; here the hydrogens are re-added using the chosen tautomer's
        // index.
        if (canonicStruc.protectExpH) {
            canonicStruc.setExplicitHydrogens(this.canTau,bTauIndx);
        }                
        
        if (CanonicalParentConserved) {

           // Emptying the caller's object and fusing in the result lets existing references to the
           // input see the canonical tautomer.
           this.molCopy.removeAll();
           this.molCopy.fuse(this.canTau);
           return this.molCopy;
        }
                      
        
        return this.canTau;
    }
    
    /**
     * The search runs on the clone, while the original reference is kept so getCanonicalTautomer
     * can return or overwrite it.
     */
    public void setMolecule(Molecule m) {
        this.molCopy = m;
        this.mol = m.cloneMoleculeWithDocument();        
        
    }
    
    public Molecule getMolecule() {
        return molCopy;
    }

    /**
     * 
     * @return critical error flag of the tautomerization
     */
    public boolean getCriticalErrorFlag() {
        // Needs canonicStruc, which only exists after calcCanonicalTautomer has run.
        return this.canonicStruc.getCriticalErrorFlag();
    } 
    
    /**
     * Sets the number of tautomerization steps which is performed in the tautomerization algorithm.
     * @param pathLength
     */
    public void setTautomerPathLengthCriteria(int pathLength) {
        // Read only when calcCanonicalTautomer builds its Tautomerization, so call this before the
        // calculation.
        this.pL = pathLength;
    }
    
    /**
     * Sets if aromatic rings have the same number of atoms in the resulting tautomers
     * during the tautomer search algorithm.<br>
     * Default: true
     * @param protA
     */
    public void protectAromaticAtomCount(boolean protA){
        this.protectAromAtomCount = protA;
    }
    
    
    /**
     * Sets if non-aromatic rings have the same number of atoms in the resulting tautomers
     * during the tautomer search algorithm.<br>
     * Default: true
     * @param protA
     */
    public void protectAntiAromaticAtomCount(boolean protA){
        this.protectAntiAromAtomCount = protA;
    }     
    
    
    
    /**
     * Stored flag, passed to setProtectDoubleBondStereo on the next calculation.
     */
    public void protectCT(boolean delct) {
        this.protectCTInfo = delct;
    }
    
    /**
     * Stored flag, passed to setProtectLabeledTetrahedralStereoCenters on the next calculation.
     */
    public void excludeStrictChiralCenter(boolean escc) {
        this.excludeSCC = escc;
    }
    
    /**
     * Stored flag, passed to setProtectAllTetrahedralStereoCenters on the next calculation.
     */
    public void excludeChiralCenter(boolean ecc) {
        this.excludeCC = ecc;
    }
    
    /** 
     * Sets whether charged atoms are protected during the tautomer search.
     * @param exclChg
     */
    public void excludeChargedAtoms(boolean exclChg){
        this.exclChgAtoms = exclChg;
    }    
    
    /**
     * Builds a new Tautomerization for the default mode: dominant-tautomer selection off and
     * residual charge calculation off, with this object's protection flags applied. A new Charge
     * object in CanTaur mode is also created for scoring.
     */
    private void initCalc(Molecule mm) {
        canonicStruc = new Tautomerization();
        canonicStruc.setMolecule(mm);
        canonicStruc.setTakeDominantTautomers(false);  
        canonicStruc.setTautomerPathLengthCriteria(pL);  
        canonicStruc.setSymmetryFiltering(false);
        canonicStruc.setResChargeCalc(false);
        canonicStruc.setCanTaur(true);
        canonicStruc.protectAromaticity(this.protectAromAtomCount);        
        canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
        canonicStruc.protectCharge(exclChgAtoms);
        this.canonicStruc.setProtectDoubleBondStereo(this.protectCTInfo);    
        this.canonicStruc.setProtectLabeledTetrahedralStereoCenters(this.excludeSCC);
        this.canonicStruc.setProtectAllTetrahedralStereoCenters(this.excludeCC);                                
        
        // Caps the species count at 100 only in iterative mode; initDomCalc uses 200.
        if (this.itAllowed) {
            canonicStruc.setMaxSpeciesCount(100);  
            
        }
        this.charge = new Charge();
        charge.setCanTaurFlag(true);
    }
    
    /**
     * Same setup as initCalc, but asks for dominant tautomers, does not call setResChargeCalc and
     * uses a larger species cap.
     */
    private void initDomCalc(Molecule mm) {
        this.canonicStruc = new Tautomerization();        
        this.canonicStruc.setMolecule(mm);
        this.canonicStruc.setTakeDominantTautomers(true); 
        this.canonicStruc.setSymmetryFiltering(false);
        this.canonicStruc.setCanTaur(true);                   
        this.canonicStruc.setTautomerPathLengthCriteria(pL);                
        
        this.canonicStruc.protectAromaticity(this.protectAromAtomCount); 
        this.canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
        this.canonicStruc.protectCharge(exclChgAtoms);
                
        this.canonicStruc.setProtectDoubleBondStereo(this.protectCTInfo);   
        this.canonicStruc.setProtectLabeledTetrahedralStereoCenters(this.excludeSCC);
        this.canonicStruc.setProtectAllTetrahedralStereoCenters(this.excludeCC);

        if (this.itAllowed) {
            canonicStruc.setMaxSpeciesCount(200);            
        }  
        
        this.charge = new Charge();
        charge.setCanTaurFlag(true);        
    }    
    
    /**
     * Called on every exit from calcCanonicalTautomer, including error returns. It switches the
     * CanTaur and dominant flags back off and restores the explicit-hydrogen setting saved in the
     * first round.
     */
    private void finishCalc(){
        this.canonicStruc.setResChargeCalc(false);
        this.canonicStruc.setCanTaur(false);
        this.charge.setCanTaurFlag(false);
        this.canonicStruc.setTakeDominantTautomers(false);
        this.canonicStruc.protectExplicitHydrogens(this.expH);  
        
        
    }
    
    /** 
     * 
     * Calculates canonical tautomer of a molecule.
     * 
     */    
    public void calcCanonicalTautomer() {        
        int cycle;
        int maxCycle;
        boolean find;
        int tauInd = 0;
        // Starting bests. A candidate with aromScore 0, fgScore 0 and radicalScore 0 already wins,
        // because 0 < MAXi decides at the radical step.
        bPolarScore = 0;
        bAromScore = 0;
        bDelocRScore = 0;
        bFGScore = 0;
        bRadicalScore = MAXi;     
        bDelocScore = 0;
        bDelocProxyScore = MAXi;
        find = true;     
        cycle = 0; 
        this.canTau = null;
        // Both modes do one round unless itAllowed is set, which allows up to 10 rounds.
        if (calcDominantCanonic) {            
            initDomCalc(this.mol);  
            if (this.itAllowed) {
               maxCycle = 10; 
            } else {
               maxCycle = 1;
            }      
        } else {
            initCalc(this.mol);
            if (this.itAllowed) {
               maxCycle = 10; 
            } else {
               maxCycle = 1;
            }
        }
        bTauIndx = -1;
        // Another round runs only if the previous one accepted a better tautomer and the round
        // limit is not reached.
        while ((find) & (cycle < maxCycle)) {  
            this.canonicStruc.createDACouples();
            // The first round records whether the input has explicit hydrogens and turns their
            // protection off for the search. It also fixes atomCount, which sizes every per-atom
            // array used in scoring.
            if (cycle == 0) {
                this.expH = canonicStruc.getExplicitHFlag();
                this.canonicStruc.protectExplicitHydrogens(false);
                this.atomCount = canonicStruc.getImplicitizedAtomCount();
            }
            if (this.canonicStruc.getCriticalErrorFlag()) {
                this.finishCalc();
                return;
            }            
           
            tCount = this.canonicStruc.getTCount();
            // Reset so the loop ends unless this round accepts a strictly better tautomer.
            find = false;    
            // With one tautomer, the input itself, there is nothing to choose, and canTau stays
            // null.
            if (tCount > 1) {
                setScoreOfTautomers();
                if (this.canonicStruc.getCriticalErrorFlag()) {
                    this.finishCalc();
                    return;
                }    
                // Ranks the candidates within this round; isMoreFit then compares the round winner
                // with the best found so far.
                tauInd = getLargestFitIndex();
                if (isMoreFit(this.bAromScore, this.bPolarScore, this.bFGScore, this.bDelocScore, this.bDelocProxyScore, this.bDelocRScore, this.bRadicalScore,tauInd)) {
                    this.bPolarScore = this.actPolarScore;
                    this.bAromScore = this.actAromScore;
                    this.bDelocRScore = this.actDRScore;
                    this.bFGScore = this.actFGScore;
                    this.bRadicalScore = this.actRadicalScore;
                    this.bDelocScore = this.actDelocScore;
                    this.bDelocProxyScore = this.actDelocProxyScore;
                    // The winner becomes the new working structure. canTau is a separate clone, so
                    // later changes to mol do not alter the result.
                    this.mol = this.canonicStruc.getTMolecule(tauInd);
                    this.mol.aromatize(MoleculeGraph.AROM_GENERAL);
                    this.canTau = mol.cloneMoleculeWithDocument();    
                    find = true;    
                    
                    // In iterative mode the search is rebuilt from the new structure so the next
                    // round explores its tautomers; otherwise canonicStruc is kept for later index
                    // lookups.
                    if (!calcDominantCanonic) {     
                        if (itAllowed) {
                            initCalc(mol);                       
                        }
                    } else {
                        if (itAllowed) {
                            initDomCalc(mol);    
                            
                        }
                    }   
                    // the last tautomer is the input structure itself
                    if (tauInd == this.tCount - 1) {  
                        bTauIndx = -1;
                    }else {
                        bTauIndx = tauInd;                    
                    }
                    
                }      
            }

            cycle++;        
        }
        this.finishCalc();

    }
    
    /**
     * Scores every tautomer. For each one it gets the radical count, aromatizes the tautomer and
     * runs Charge to refresh the per-atom tables, then removes hconj atoms from the delocalizable
     * set. Each delocalizable atom then adds its polarity, proxy distance, island and ring
     * double-bond contributions; every atom adds its functional-group weight, and the aromatic
     * score comes last.
     */
    private void setScoreOfTautomers() {
        Molecule m0;
        int ti;
        int j;
        
        polarScore = new double[tCount];
        fgScore = new double[tCount];
        delocScore = new double[tCount];
        delocProxyScore = new int[tCount];
        aromScore = new double[tCount];
        delocRScore = new int[tCount];    
        radicalScore = new double[tCount];

        // Allocated once and reset to UNKNOWN for each tautomer below, so islands from one
        // tautomer do not block scoring of the next.
        usedAtom = new int[atomCount];
        for (ti=0; ti< tCount;ti++) {
            m0 = this.canonicStruc.getTMolecule(ti);
            this.radicalScore[ti] = 0+this.canonicStruc.getRadCount(ti);
            m0.aromatize(MoleculeGraph.AROM_GENERAL); 
                        
            charge.setMolecule(m0);
            charge.calcCharges();
            // Must run after calcCharges and before the atom loop, because it changes delocAble,
            // which the loop reads.
            this.excludeHConjAtoms();
            // On error the remaining tautomers keep zero scores; the caller checks the same flag
            // and stops.
            if (canonicStruc.getCriticalErrorFlag()) {
                this.finishCalc();
                return;
            }
            polarScore[ti] = 0.0;
            delocScore[ti] = 0.0;
            delocRScore[ti] = 0;
            fgScore[ti] = 0.0;
            delocProxyScore[ti] = 0;
            for (j=0; j<atomCount;j++)
                usedAtom[j] = UNKNOWN;
            for(j = 0; j< atomCount; j++) {
                if(charge.delocAble[j] == 1){
                    // setAtomSphere has to come before setDelocProxyScore, which reads the sphere
                    // and distances it just built for atom j.
                    polarScore[ti] += setAtomSphere(j,this.atomCount,0.75);     
                    delocProxyScore[ti]+=setDelocProxyScore(j);                    
                    setDelocScore(m0, j,this.atomCount,ti);
                    if ((charge.isInRing[j]) && isDBonded(m0,j)) 
                        delocRScore[ti]++;
                    
                }
                setFGScore(m0, j,ti);
            }  
            setAromCountScore(m0, ti);            
        }            
    }

   
    /**
     * True if the atom has a double bond (type 2) to any neighbour with index below atomCount.
     * Neighbour indices at or above atomCount are counted as hydrogens by setAtomSphere. bHtab
     * gives the bond index for an atom pair.
     */
    private boolean isDBonded(Molecule m0, int ai) {
        for (int i=0; i<charge.cHtab[ai].length; i++) {
            int nb = charge.cHtab[ai][i];
            if (nb<this.atomCount) {
                if (m0.getBond(charge.bHtab[ai][nb]).getType() == 2) {
                    return true;                
                }                
            }
        }   
        return false;        
    }
    
    
    /**
     * Marks atoms with hconj set to 1 as not delocalizable. If Charge produced no hconj table, it
     * flags a critical error through canonicStruc.HBDA.charge and stops.
     */
    private void excludeHConjAtoms() {
        for (int i = 0; i< this.atomCount;i++) {
            if (charge.hconj == null) {
                canonicStruc.HBDA.charge.criticalError = true;
                return;
            }
            if (charge.hconj[i] == 1) {
                charge.delocAble[i] = UNKNOWN;
            }
        }
    }
    
    /**
     * Sums weights over atoms with an aromatic bond: 0.5 or 1.5 for the listed group codes,
     * otherwise 0.5 for an atom with a double bond to a non-aromatic neighbour and 1 for the rest.
     * Example: six ring atoms, one with an exocyclic double bond, give 5 × 1 + 0.5 = 5.5.
     */
    private void setAromCountScore(Molecule m0, int ti) {
        m0.aromatize(MoleculeGraph.AROM_GENERAL); 
        aromScore[ti] = 0.0;
        for (int j=0; j<this.atomCount;j++) {
            MolAtom a = m0.getAtom(j);
            if (a.hasAromaticBond()) {    
                // group type codes as assigned by Charge
                if (charge.pg.carboxy[j] == 1) {
                    aromScore[ti] += 0.5;
                }else if ((charge.pg.carboxy[j] == 200)||(charge.pg.carboxy[j] == 500)) {     
                    aromScore[ti] += 1.5;
                } else {
                    if (isExocyclicBond(m0,j)) 
                        aromScore[ti] += 0.5;   
                    else
                        aromScore[ti] += 1;   
                }                
            }
        }        
    }    
    
    /**
     * Ranks by aromScore (higher), then fgScore (higher), radicalScore (lower), delocRScore
     * (higher), delocProxyScore (lower), delocScore (higher) and polarScore (higher). Each later
     * key only breaks ties on the earlier ones, and a full tie keeps the earlier index. Example:
     * two tautomers with aromScore 6 and fgScore 1 and 2 give the second. Returns -1 when none
     * beats the start values, for instance when every aromScore is 0 and every fgScore is
     * negative.
     */
    private int getLargestFitIndex() {
        int largest = -1;
        actAromScore = 0;
        actFGScore = 0.0;  
        actRadicalScore = MAXi;
        actPolarScore = 0.0;
        actDelocScore = 0.0;
        actDelocProxyScore = MAXi;
        for (int ti=0; ti< tCount;ti++) {
            if (aromScore[ti] > actAromScore) {
                actAromScore = aromScore[ti];
                actDRScore = delocRScore[ti];
                actFGScore = fgScore[ti];  
                actRadicalScore = radicalScore[ti];
                actDelocScore = delocScore[ti];
                actDelocProxyScore = delocProxyScore[ti];
                actPolarScore = polarScore[ti];
                largest = ti;
            } else {
                if (aromScore[ti] == actAromScore) {
                    if (fgScore[ti] > actFGScore) {
                        actFGScore = fgScore[ti];
                        actRadicalScore = radicalScore[ti];
                        actDRScore = delocRScore[ti];      
                        actDelocScore = delocScore[ti];
                        actDelocProxyScore = delocProxyScore[ti];
                        actPolarScore = polarScore[ti];
                        largest = ti;
                    } else {
                        if (fgScore[ti] == actFGScore) {
                            if (radicalScore[ti] < actRadicalScore ) {
                                actRadicalScore = radicalScore[ti];
                                actDRScore = delocRScore[ti];      
                                actDelocScore = delocScore[ti];
                                actDelocProxyScore = delocProxyScore[ti];
                                actPolarScore = polarScore[ti];                                
                                largest = ti;                            
                            } else {
                                if (radicalScore[ti] == actRadicalScore ) {
                                    if (delocRScore[ti] > actDRScore) {
                                        actDRScore = delocRScore[ti];      
                                        actDelocScore = delocScore[ti];
                                        actDelocProxyScore = delocProxyScore[ti];
                                        actPolarScore = polarScore[ti];                                
                                        largest = ti;          
                                    } else {
                                        if (delocRScore[ti] == actDRScore) {
                                            if (delocProxyScore[ti] < actDelocProxyScore) {
                                                actDelocScore = delocScore[ti];
                                                actDelocProxyScore = delocProxyScore[ti];
                                                actPolarScore = polarScore[ti];                                
                                                largest = ti;      
                                            } else {
                                                if (delocProxyScore[ti] == actDelocProxyScore) {                                          
                                                    if (delocScore[ti] > actDelocScore) {
                                                        actDelocScore = delocScore[ti];                                    
                                                        actPolarScore = polarScore[ti];   
                                                        largest = ti;      
                                                    } else {
                                                        if (delocScore[ti] == actDelocScore) {
                                                            if (polarScore[ti] > actPolarScore) {
                                                                actPolarScore = polarScore[ti]; 
                                                                largest = ti;              
                                                            }
                                                        }                                
                                                    }     
                                            
                                                }
                                            }
                                        }
                                    }
                                    
                                }
                            }                                    
                        }
                    }
                }
            }
        }        
        return largest;
    }

    /**
     * Uses the same key order as getLargestFitIndex, comparing the round winner's act* scores with
     * the passed bests. A full tie returns false, so a later round must improve strictly before
     * the loop continues.
     */
    private boolean isMoreFit(double bAromScore, double bPolarScore, double bFGScore, double bDelocScore, int bDelocProxyScore, int bDelocRScore, double bRadicalScore, int tauInd) {
        if (tauInd == -1)
            return false;
        if (actAromScore > bAromScore) {
            return true;
        } else if (actAromScore == bAromScore) {
            if (actFGScore > bFGScore) {
                return true;
            } else if (actFGScore == bFGScore) {
                if (actRadicalScore < bRadicalScore) {
                    return true;                
                } else if (actRadicalScore == bRadicalScore) {                
                    if (actDRScore > bDelocRScore) {
                        return true;
                    } else if (actDRScore == bDelocRScore) {          
                        if (actDelocProxyScore < bDelocProxyScore) {
                            return true;
                        } else if (actDelocProxyScore == bDelocProxyScore) {
                             if (actDelocScore > bDelocScore) {
                                return true;
                            } else if (actDelocScore == bDelocScore) {
                                 if (actPolarScore > bPolarScore) {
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
    
    
    /**
     * Breadth-first walk from the atom over neighbours with index below atomCount, up to
     * shellCount bonds, recording each atom's distance in sAtom. Hydrogens seen while expanding an
     * atom at distance d add 0.314 × dFact^(d−1). The result is 4 × (Σ dFact^(d−1)·res[0] + hInc)²
     * / (Σ res[1] + hCount). Example: one neighbour at distance 1 with res {1, 2} plus one
     * hydrogen gives 4 × 1.314² / 3 ≈ 2.302.
     */
    private double setAtomSphere(int atom, int shellCount, double dFact) {
        int i;
        double[] res;
        double sum1,sum2;
        int distance;
        int MAXSPHERE = shellCount;
        int actAtom = atom;
        int hCount = 0;
        boolean sChange;
        double hInc = 0;
        double apol=0;
        
        this.sphereSize = 0;
        // Both arrays are reallocated on each call, so they always describe the atom of the latest
        // call.
        this.sAtom = new int[this.atomCount];
        this.sphere = new int[this.atomCount];
        for(i=0;i< this.atomCount;i++) {
            this.sphere[i] = UNKNOWN;
        }
        distance = 1;
        sChange = true;
        i=0;  
 
        // breadth-first walk collecting the atoms around the given atom with their distances
        while ((distance <MAXSPHERE+1) & sChange) {
            sChange = false;
            if (actAtom != UNKNOWN) {
                int length = charge.cHtab[actAtom].length;
                for (int j = 0; j < length; j++) {
                    
                    int sphereAtom = charge.cHtab[actAtom][j];
                    if (sphereAtom < this.atomCount) {            
                        // The start atom keeps distance 0 and is never queued, so it is left out
                        // of its own sphere.
                        if ((this.sAtom[sphereAtom]== 0) && (sphereAtom != atom)) {
                            this.sAtom[sphereAtom] = distance;
                            this.sphere[this.sphereSize] = sphereAtom;
                            this.sphereSize++;   
                        }
                    } else {
                        hCount++;                                
                        hInc+=0.314*Math.pow(dFact,distance-1);
                    }        
                }                                        
            }   
            // sphere also works as the queue: the next atom to expand is the next listed one, at
            // its recorded distance plus one. The walk ends when the list runs out or every slot
            // has been visited.
            if (sphere[i] != UNKNOWN) {
                actAtom = sphere[i];
                distance = this.sAtom[actAtom]+1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
            if (i == atomCount) {
                sChange = false;
            }           
        }

        sum1 = 0;
        sum2 = 0;
        res = new double[] { 0,0,0};
        apol = 0;
        for (i=0;i<this.sphereSize;i++) {
            int a = this.sphere[i];
            distance = this.sAtom[a];     
            res = charge.getAtomPol_CanTaur(a); 
            sum1 = sum1+Math.pow(dFact,distance-1)*res[0];
            sum2 = sum2 + res[1];                    
        }
        sum2 = sum2 + (double)hCount;
        sum1 = sum1+hInc;
        // Squaring happens after the hydrogen term is added, so hydrogens count inside the square.
        sum1 = Math.pow(sum1,2.0);
        
        apol = 4*sum1/sum2;
        return apol;
    }
    
    
    /**
     * Scores the delocalization island around an atom only if no earlier atom of this tautomer
     * already covered it. All island atoms are then marked KNOWN, and the tautomer keeps the
     * largest island score rather than the sum. Example: three open-chain atoms, none with three
     * delocalizable neighbours, give 3.0.
     */
    private void setDelocScore(Molecule m0, int ai, int maxDist, int ti) {        
        int j;
        double s;
        int a,delocNBCount;

        if (usedAtom[ai] == UNKNOWN) {
            charge.getDelocalizationIsland(ai,maxDist);
            s = 0;
            int size = charge.getSphereSize();
            for (j=0; j< size;j++) {
                a = charge.sAtoms[j];
                delocNBCount = isCrossAtom(m0,a);  
                // Ring atoms score 1.1 with three delocalizable neighbours. With three ring
                // neighbours they score 2, 1.2 or 1.5, depending on a double bond to such an atom
                // or two delocalizable neighbours. Other ring atoms score 1.2 with a double bond
                // to a chain atom and 2 otherwise.
                if (charge.isInRing[a]) {
                    if (delocNBCount == 3){
                        s +=1.1;
                    } else {                          
                        if (isThreeRingCentered(a)) {
                            if (isDoubleThreeCentered(m0, a)) {
                                s += 2;
                            } else {
                                if (delocNBCount == 2){
                                    s += 1.2;
                                } else {
                                    s += 1.5;
                                }                            
                            }
                        } else {
                            if (isRingAliBond(m0,a)) {
                                s += 1.2;
                            } else {
                                 s += 2;
                            }
                        }
                    }                       
                } else {
                    // An open-chain atom adds nothing when it has three delocalizable neighbours
                    // and adds 1 otherwise.
                    if (delocNBCount == 3) {
                        s += 0.0;
                    } else {
                        s+= 1.0;                            
                    }
                } 
                usedAtom[a] = KNOWN;    
            }
            if (delocScore[ti] < s) delocScore[ti] = s;            
        }           
    }

    /**
     * Returns 0 unless the atom has exactly three neighbour entries; otherwise returns how many of
     * its neighbours below atomCount are delocalizable, from 0 to 3.
     */
    private int isCrossAtom(Molecule m0, int a) {
        int c = 0;        

        if (charge.cHtab[a].length != 3) return 0;
        for (int j=0; j<charge.cHtab[a].length; j++){
            int nb = charge.cHtab[a][j];
            if (nb<this.atomCount) {
                if (charge.delocAble[nb] == 1) {
                    c++;
                }
            }
        }
        if (c == 3) {
            int c1 = 0;
            int c2 = 0;     
            for (int j=0; j<charge.cHtab[a].length; j++) {
                int nb = charge.cHtab[a][j];
                if (m0.getBond(charge.bHtab[a][nb]).getType() == 1) 
                    c1++;
                else if (m0.getBond(charge.bHtab[a][nb]).getType() == 2) 
                    c2++;
            }        
            if ((c1 == 2) && (c2 == 1)) {
                return 3;
            } 
        }
        return c;
    }
    
    /**
     * True when exactly three neighbours with index below atomCount are ring atoms.
     */
    private boolean isThreeRingCentered(int a) {
       int c;

       c = 0;

       for (int j=0; j<charge.cHtab[a].length; j++) {
           int nb = charge.cHtab[a][j];
           if (nb<this.atomCount) {
            if (charge.isInRing[nb]) c++;
           }
       }
       if (c == 3) {
           return true;
       }
       return false;      
    }

    
    /**
     * True when the atom has a double bond to a delocalizable ring neighbour that itself has three
     * ring neighbours.
     */
    private boolean isDoubleThreeCentered(Molecule m0, int a) {
       for (int j=0; j<charge.cHtab[a].length; j++) {
           int nb = charge.cHtab[a][j];
           if (nb<this.atomCount) {              
               if ((charge.delocAble[nb] == 1) && (charge.isInRing[nb])&&(m0.getBond(charge.bHtab[a][nb]).getType() == 2)) {
                   if (isThreeRingCentered(nb)) return true;
               }    
           }
       }       
       return false;             
    }

    
    /**
     * True when the atom has a double bond to a delocalizable neighbour outside any ring.
     */
    private boolean isRingAliBond(Molecule m0, int a) {
       for (int j=0; j<charge.cHtab[a].length; j++) {
           int nb = charge.cHtab[a][j];
           if (nb<this.atomCount) {
              if ((charge.delocAble[nb] == 1) && (! charge.isInRing[nb])&&(m0.getBond(charge.bHtab[a][nb]).getType() == 2)) {
                    return true;
              }    
           }   
       }       
       return false;              
    }
    
    
    /**
     * True when the atom has a double bond to a non-aromatic neighbour.
     */
    private boolean isExocyclicBond(Molecule m0, int a) {
       for (int j=0; j<charge.cHtab[a].length; j++) {
           int nb = charge.cHtab[a][j];
           if (nb<this.atomCount) {              
               if (!charge.isArom[nb] && (m0.getBond(charge.bHtab[a][nb]).getType() == 2)) {
                   return true;    
               }
           }
       }       
       return false;              
    }
    
    /**
     * Adds this atom's functional-group weight to the tautomer total, which relies on fgScore
     * being zeroed before the atom loop. A ketene-like carbon gives −0.5 and nothing else. Atoms
     * without a group code add nothing. A pyrrole-like nitrogen adds 1 on top of the first
     * matching group rule: for example, type 2 gives 2 in total, type 1700 with property 3200
     * gives −1, and type 1200 gives 0.45.
     */
    private void setFGScore(Molecule m, int ai, int ti) {
        
        if (isKeteneCarbon(m,ai)) {
            fgScore[ti] += -0.5;  
            return;
        }
        
        if (charge.pg.carboxy[ai] == UNKNOWN)
            return;
        
        // group type and property codes as assigned by Charge
        int type = charge.pg.carboxy[ai];
        int prop = charge.pg.groupProperty[ai];
        
        if (isPyrroleLikeN(ai)) {
            fgScore[ti] += 1;  
        }
        if (type == 2) {
            fgScore[ti] += 1;  
        } else if ((type == 100) || (type == 1300)) {
            fgScore[ti] += 1;  
        } else if ((type == 600) || (type == 700)) {
            if (prop != 3500) {
                fgScore[ti] += 1;  
            }
        } else if (type == 300) {
            if ((prop != 600)&&(prop != 800)) {
                fgScore[ti] += 1;  
            }
        } else if ((type == 1000)||(type == 400) ||(type == 800)) {          
            fgScore[ti] += 1;   
        } else if ((type == 1700)&&( prop == 3200)) {
            fgScore[ti] += -1;  
        } else if (((type == 200))&&( prop == 409)) {
            fgScore[ti] += 1;  
            
        } else if (((type == 500))&&( prop == 409)) {
            fgScore[ti] += 1;  
            
        } else if (((type == 200))&&( prop == 410)) {
            fgScore[ti] += 1;  
            
        } else if (((type == 500))&&( prop == 410)) {
            fgScore[ti] += 1;  
            
        } else if (((type == 200))&&( prop == 411)) {
            fgScore[ti] += 1;  
            
        } else if (((type == 500))&&( prop == 411)) {
            fgScore[ti] += 1;  
            
        } else if (((prop == 700))) {
            fgScore[ti] += 1;          
        } else if (((type == 1))&&(prop != 1100)) {
            fgScore[ti] += 1;           
        } else if ((prop == 422)) {
            fgScore[ti] += 1;           
        } else if ((type == 1600)) {
            fgScore[ti] += 1;   
        } else if ((type == 1500)) {
            fgScore[ti] += 1;              
        } else if ((type == 1200)) {
            fgScore[ti] += 0.45; 
        }  
        return;
    }
    
    
    
    /**
     * True for a non-aromatic carbon (atomic number 6) with exactly two neighbour entries, both
     * joined by double bonds.
     */
    private boolean isKeteneCarbon(Molecule m0, int ai) {
        
        if (charge.cHtab[ai].length == 2) {
                if (charge.atomArray[ai].getAtno() == 6) {
                    if (!charge.isArom[ai]) {        
                        int c = 0;
                        for (int j = 0; j<charge.cHtab[ai].length; j++) {
                            int nb = charge.cHtab[ai][j];
                            if (nb < this.atomCount) {
                             int t = m0.getBond(charge.bHtab[ai][nb]).getType();
                             if (t == 2) {
                               c++; 
                             }
                            }
                        }
                        if (c == 2) {
                            return true;
                        }
                    }
                }
         } 
        return false;
        
    }

    
    /**
     * Only nitrogen atoms that are in a ring or aromatic can qualify. Neutral two-connected and
     * positively charged three-connected atoms are rejected first. An aromatic nitrogen whose
     * smallest aromatic ring has an odd size, such as 5 (5 & 1 = 1), qualifies.
     */
    private boolean isPyrroleLikeN(int ai) {
        
        if ((!charge.isInRing[ai])&&(!charge.isArom[ai])) {
            return false;
        }
            
        if (!charge.getSymbol(ai).equals("N")) 
                return false;      
        
        if (charge.cHtab[ai].length == 2) {
            if (charge.atomArray[ai].getCharge() == 0)    
                return false; 
        }
        
        if (charge.cHtab[ai].length == 3) {
            if (charge.atomArray[ai].getCharge() == 1)    
                return false; 
        }        
        
        if (charge.isArom[ai]) {         
            int ri = charge.findSmallestAraRing(ai);
                   
            if (ri != UNKNOWN) {
                int L = charge.aAtoms[ri].length;
                if ((L&1) == 1) {
                    return true;
                }
            }                

        }
           
        // For a non-aromatic ring that isSemiAromaticRing rates 100 or 200 and that has an odd
        // size, a neutral three-connected or negatively charged two-connected nitrogen qualifies.
        int ri = charge.getNonARingIndex(ai);
        int s = 0;
        if (ri != UNKNOWN) {
             s = charge.isSemiAromaticRing(ri);
            if ((s == 100)||(s==200)) {
                int L = charge.nonAring[ri].length;
                if ((L&1) == 1) {                   
                    if (charge.cHtab[ai].length == 3) {
                        if (charge.atomArray[ai].getCharge() == 0)    
                            return true; 
                    }
        
                    if (charge.cHtab[ai].length == 2) {
                        if (charge.atomArray[ai].getCharge() == -1)    
                            return true; 
                    }
                }
            }                  
        }               
        
        return false;        
    }

    /**
     * Sums the distances from the atom to each other delocalizable atom in the sphere built by the
     * setAtomSphere call just before. Example: delocalizable atoms at distances 1 and 2 give 3.
     * Lower totals rank better.
     */
    private int setDelocProxyScore(int ai) {
        int sumDist = 0;
        
        for (int i=0;i<this.sphereSize;i++) {
            int a = this.sphere[i];
            if ((charge.delocAble[a] == 1)&&(a != ai)) {
                sumDist = sumDist+this.sAtom[a];
            }
        } 
        return sumDist;
        
    }
    
    
    /**
     * Scores one given molecule without generating tautomers. It clones the molecule and uses its
     * own Charge object, which is reset from CanTaur mode right after calcCharges, then applies
     * the same per-atom steps as setScoreOfTautomers. The radical score is not included. It also
     * stores the molecule as molCopy, and returns 0 if Charge produced no hconj table.
     */
    public double calcTautomerScore(Molecule m) { 
        Molecule m0;
        double s;
        
        this.molCopy = m;
        m0 = m.cloneMoleculeWithDocument(); 
        tCount = 1;
        polarScore = new double[1];
        fgScore = new double[1];
        delocScore = new double[1];
        delocProxyScore = new int[1];
        aromScore = new double[1];
        delocRScore = new int[1];           
        this.atomCount = m0.getAtomCount();
        s = 0; 
        usedAtom = new int[this.atomCount];  
        charge = new Charge();
        charge.setMolecule(m0);
        charge.setCanTaurFlag(true);
        charge.calcCharges();
        charge.setCanTaurFlag(false);

       for (int k = 0; k< this.atomCount;k++) {
            if (charge.hconj == null){
                return s;
            }           
           if (charge.hconj[k] == 1) {
               
                charge.delocAble[k] = UNKNOWN;
           }
       }            
        polarScore[0] = 0;
        delocScore[0] = 0;
        delocRScore[0] = 0;
        fgScore[0] = 0;
        delocProxyScore[0] = 0;
        for (int j=0; j<atomCount;j++)
            usedAtom[j] = UNKNOWN;
        for(int j = 0; j< this.atomCount; j++) {
            if(charge.delocAble[j] == 1){
                this.polarScore[0] += setAtomSphere(j,this.atomCount,0.75);                         
                this.delocProxyScore[0]+=setDelocProxyScore(j);                
                setDelocScore(m0, j,this.atomCount,0);
                if ((charge.isInRing[j]) && isDBonded(m0,j)) 
                    this.delocRScore[0]++;
                    
            }
            setFGScore(m0, j,0);
        }                          
        setAromCountScore(m0, 0);
        // Plain sum of the six scores. Example: aromatic 6, group 1, island 6.6, ring double bonds
        // 3, proxy 9 and polarity 2.3 give 27.9.
        s =polarScore[0]+delocScore[0]+delocRScore[0]+fgScore[0]+delocProxyScore[0]+aromScore[0];
        return s;            
    }

}
