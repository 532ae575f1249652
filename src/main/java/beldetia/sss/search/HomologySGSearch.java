/*
 * Extends a Markush search with homology-group support on the target side: each target pseudo atom
 * for which HomologyMatcher.createMatcher returns a matcher becomes a homology atom, and for such
 * atoms the type, aromaticity, hydrogen and chirality checks are relaxed, while testNode checks
 * bonds per ligand count instead. createHomologyMatchers runs on the target-side search; it links
 * the query-side search (sub) through other and copies sub's bond arrays into the H-suffixed
 * fields. initHomology then builds the query ring classification and lets each matcher build its
 * structures. testNode, clearRowColumn, addToHit and removeFromHit keep the match map and the
 * matchers in step, so each matcher knows which query atoms it holds and which it can no longer
 * take.
 */
package beldetia.sss.search;

import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.homology.HomologyRingClassifier;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.RingClassifier;

import java.util.Arrays;

public class HomologySGSearch extends MarkushSGSearch {

    /** Ring bond classifier of the query molecule, created on first use.
     */
    public RingClassifier queryRingClassifier = null;
    /**
     * Ring bond count per query matom index, where -1 means not counted yet; filled lazily by
     * countRingBonds.
     */
    protected int[] queryRingBondCount;
    /**
     * Built in initHomology from the query molecule and read by getRingIndex and getRing.
     */
    public HomologyRingClassifier homologyRingClassifier = null;
    /** Matchers for atoms that (markush-)match to homology group atoms
     */
    protected HomologyMatcher[] homologyMatchers = null;
    /**
     * The opposite-side search: on the target it becomes sub in createHomologyMatchers, and on a
     * query-side HomologySGSearch it is set to the target through setOther.
     */
    private StructureSearch other;
    /** Implicit H count of query atoms.
     * used to get implicit H count of attached substituent.
     */
    protected int[] implHCountQ = null;
    /**
     * These three arrays are filled in createHomologyMatchers with other's bto, btyp and bondidx,
     * giving public access to the query's bonds.
     */
    public int[] btoH = null;
    public int[] btypH = null;
    public int[] bondidxH = null;
    /**
     * Start out as this search's own arrays and are replaced by other's abonds and matom in
     * createHomologyMatchers.
     */
    public int[] abondsH = this.abonds;
    public int[] matomH = matom;
    /**
     * Set only when the query-side search is itself a HomologySGSearch; initHomology requires it
     * to stay null.
     */
    protected HomologySGSearch homologySub = null;
    
    
    @Override
    protected void createHomologyMatchers() {
        // On the target side, a query-side HomologySGSearch gets its own matchers built first and
        // is linked back to this search.
        if (!_IAmTheQuery) {
            if (this.sub instanceof HomologySGSearch) {
                homologySub = (HomologySGSearch) sub;
                homologySub.createHomologyMatchers();
                homologySub.setOther(this);
            }
        }
        // Indexed by matom index; only pseudo atoms that have a matom index get a matcher, and a
        // null result from createMatcher leaves the atom non-homology.
        homologyMatchers = new HomologyMatcher[atomIdxInAtomsArrayLength];
        for (int i = 0; i < atomsLength; i++) {
            if (idxAtomInMatomArray[i] >= 0 & atoms[i].isPseudo()) {
                String pseudoStr = atoms[i].getAliasstr();
                int hgIndex = idxAtomInMatomArray[i];
                homologyMatchers[hgIndex] = HomologyMatcher.createMatcher(pseudoStr, hgIndex, this);
                if (homologyMatchers[hgIndex] != null) {
                    homologyMatchers[hgIndex].setCompleteHG(searchOptions.getCompleteHG());
                }
            }
        }
        if (!_IAmTheQuery) {
            other = sub;
            btoH = other.bto;
            bondidxH = other.bondidx;
            abondsH = other.abonds;
            btypH = other.btyp;
            matomH = other.matom;
        } else {
            throw new IllegalArgumentException("Not defined for query HG.");
        }

    }
    
    /**
     * Sets the search of the other side.
     * @param other
     */
    private void setOther(HomologySGSearch other) {
        this.other = other;
    }

    /**
     * Compares the atom types at query and target indices
     * @param qIndex
     * @return is a proper match
     */
    @Override
    protected boolean compareAtomTypes(int qIndex, int targetAtom) {
        if (!isHomologyAtom(targetAtom)) {
            return super.compareAtomTypes(qIndex, targetAtom);
        }
        if (searchOptions.isExactQueryAtomMatching()) {
            return super.compareAtomTypes(qIndex, targetAtom);
        }
        // Dispatch on the query atom's matom code: codes 110, 117 and 238 use the base comparison,
        // 115 accepts any homology target, and any other code passes if it equals the target code
        // or the matcher accepts it as an initial atom for qIndex.
        switch (sub.matom[qIndex]) {
            case 110:
                return super.compareAtomTypes(qIndex, targetAtom);
            case 115:
                return true;
            case 117:
                return super.compareAtomTypes(qIndex, targetAtom);
            case 238:
                return super.compareAtomTypes(qIndex, targetAtom);
            default:
                if (sub.matom[qIndex] != matom[targetAtom]) {
                    if (!isHomologyAtom(targetAtom)) {
                        return false;
                    }
                    if (!homologyMatchers[targetAtom].isInitialAtom(sub.matom[qIndex], qIndex)) {
                        return false;
                    }
                }
        }
        return true;
    }

    @Override
    protected boolean compareAtoms(int q, int t) throws SearchException {
        // For homology targets only the type, aromaticity and query-property checks below are
        // applied, and the aromaticity check always passes for them.
        if (!isHomologyAtom(t)) {
            return super.compareAtoms(q, t);
        }
        if (!compareAtomTypes(q, t)) {
            return false;
        }
        if (!compareAromaticity(q, t)) {
            return false;
        }
        if (!compareAtomQueryProperties(q, t)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean compareAromaticity(int q, int t) {
        if (!isHomologyAtom(t)) {
            return super.compareAromaticity(q, t);
        }
        return true;
    }

    /**
     * atom is a query matom index; on the first call the query bonds are classified once and the
     * count cache is reset to -1, so an atom with three ligands of which two lie in rings is
     * counted once as 2 and then served from the cache.
     */
    public int countRingBonds(int atom) {
        if (queryRingClassifier == null) {
            queryRingClassifier = new BondClassifier();
            queryRingClassifier.classify(sub.molecule);
            queryRingBondCount = ArrayTools.initArrayAndFill(queryRingBondCount, qryAtoms, -1);
        }
        if (queryRingBondCount[atom] == -1) {
            queryRingBondCount[atom] = 0;
            for (int l2 = 0; l2 < sub.abonds[atom]; l2++) {
                // The classifier takes atom-array indices, so both ends of the ligand bond are
                // translated from matom indices.
                int atomidx = sub.atomIdxInAtomsArray[atom];
                int neighidx = sub.atomIdxInAtomsArray[sub.bto[sub.bondidx[atom] + l2]];
                if (queryRingClassifier.isRingBond(atomidx, neighidx)) {
                    queryRingBondCount[atom]++;
                }
            }
        }
        return queryRingBondCount[atom];
    }

    @Override
    protected boolean compareHydrogens(int q, int t) {
        // Hydrogen counts are not compared when either the target or the query atom is a homology
        // atom.
        if (this.isHomologyAtom(t)) {
            return true;
        }
        if (homologySub != null && homologySub.isHomologyAtom(q)) {
            return true;
        }
        return super.compareHydrogens(q, t);
    }
    
    @Override
    protected boolean compareChiralities(int q, int t) {
       if(!isHomologyAtom(t)) {
           // Non-homology target atoms use the base chirality comparison.
           return super.compareChiralities(q, t);
       }
       return true;
    };

    @Override
    protected boolean isBondWithHomology(int t2, int t3) {
        return this.isHomologyAtom(t2) || isHomologyAtom(t3);
    }

    @Override
    protected boolean statCheck() {
        // statistics check is skipped for homology search
        return true;
    }

	@Override
    protected boolean testNode(int qAtom, int tAtom) throws SearchException {
		
		if (homologySub != null && homologySub.isHomologyAtom(qAtom)) {
			throw new SearchException("Homology is not handled on the query side in HomologySGSearch.testNode");
		}
		// everything is the same as in SGSearch, except:
		//		- we have to check bonds for compatibility, not ligands
		//		- isCompatibleWithTheRest() method is different
		//			now we accept if a newAtom (target) and an oldAtom
		//			are compatible
        if (!isHomologyAtom(tAtom)) {// non homologous atom for the target
            return super.testNode(qAtom, tAtom);
        }
    	// qi and si are the starting offsets of the ligand lists of qAtom and tAtom, and pos is
    	// the map cell in the row-major query-by-target matrix, e.g. qAtom 2, tAtom 3 and 10
    	// target atoms give pos 23.
    	int qi = sub.bondidx[qAtom];
    	int si = bondidx[tAtom];
    	int pos = qAtom * strAtoms + tAtom;

        /* Encode query and target ligand counts */
    	int hashCode = abonds[tAtom] < 16 ? 16*sub.abonds[qAtom] + abonds[tAtom] : -1;
    	switch (hashCode) {
    		// A query atom with no ligands is rejected outright, with the map left unchanged.
    		case 0x00:
    		case 0x01:
    		case 0x02:
    		case 0x03:
    		case 0x04:
    		case 0x05:
    		case 0x06:
    		case 0x07:
    		case 0x08:
    			// disable
    			return false;
    		// The cell is cleared only if the single query bond fits no target bond and its query
    		// neighbour may not itself map onto tAtom, which lets several query atoms fall inside
    		// one homology atom.
    		case 0x11:
    			// 1x1
        		if (!areCompatibleBondsAndMapped(qi, si)) {
        			if (!getMap(sub.bto[qi], tAtom)) {
            			changed = true;
            			map[pos] = false;
        			}
        		}
    			break;
    		case 0x12:
    			// 1x2
        		if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)) {
        			if (!getMap(sub.bto[qi], tAtom)) {
            			changed = true;
            			map[pos] = false;
        			}
        		}
        		break;
    		case 0x13:
    			// 1x3
        		if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
        				&& !areCompatibleBondsAndMapped(qi, si + 2)) {
        			if (!getMap(sub.bto[qi], tAtom)) {
            			changed = true;
            			map[pos] = false;
        			}
        		}
        		break;
            case 0x14:
                // 1x4
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2) && !areCompatibleBondsAndMapped(qi, si + 3)) {
                    if (!getMap(sub.bto[qi], tAtom)) {
                        changed = true;
                        map[pos] = false;
                    }
                }
                break;
    		// Kept if both query bonds fit the two target bonds in either pairing with compatible
    		// target neighbours, or one query neighbour may map onto tAtom while the other query
    		// bond fits a target bond or also maps there.
    		case 0x22:
    			// 2x2
        		if (!(areCompatibleBondsAndMapped(qi, si) && areCompatibleBondsAndMapped(qi + 1, si + 1)
        						&& areCompatibleAtoms(bto[si], bto[si + 1]))
        				&& !(areCompatibleBondsAndMapped(qi, si + 1) && areCompatibleBondsAndMapped(qi + 1, si)
        						&& areCompatibleAtoms(bto[si], bto[si + 1]))) {
        			if (!(getMap(sub.bto[qi], tAtom) && (areCompatibleBondsAndMapped(qi + 1, si)
        					|| areCompatibleBondsAndMapped(qi + 1, si + 1)))
        					&& !(getMap(sub.bto[qi + 1], tAtom) && (areCompatibleBondsAndMapped(qi, si)
                                    || areCompatibleBondsAndMapped(qi, si + 1) || getMap(sub.bto[qi], tAtom)))) {
        				changed = true;
        				map[pos] = false;
                	}
        		}
				break;
			// Backtracking gives each query ligand dep either an unused target ligand via sub.ind
			// and usd, or, when its neighbour may map onto tAtom, the marker usdLength, meaning it
			// stays inside the homology group.
			default:
			    // non-exceptional
                int dep = 0;
                boolean notFinishedBacktrack = true;
                Arrays.fill(sub.ind, 0);
                Arrays.fill(usd, 0, usdLength, false);
                while (notFinishedBacktrack) {
                    if (dep < sub.abonds[qAtom]) {
                        boolean found;
                        if (getMap(sub.bto[qi + dep], tAtom)) {
                            if (sub.ind[dep] == 0) {
                                // After the decrement below the marker becomes usdLength - 1,
                                // which isCompatibleWithTheRest skips; on retry ind is no longer
                                // 0, so this level fails and backtracks.
                                sub.ind[dep] = usdLength;
                                found = true;
                            } else {
                                found = false;
                            }
                        } else {
                            found = false;
                            while (!found && sub.ind[dep] < abonds[tAtom]) {
                                found = (!usd[sub.ind[dep]]
                                        && areCompatibleBondsAndMapped(qi + dep, si + sub.ind[dep])
                                        && isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]));
                                // ind is incremented past the tested index even on success, which
                                // the decrement after the loop undoes.
                                sub.ind[dep]++;
                            }
                        }
                        if (found) {
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            // On failure this level is reset and the previous choice is released
                            // and advanced; falling below depth 0 means no assignment exists and
                            // the cell is cleared.
                            sub.ind[dep] = 0;
                            dep--;
                            if (dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                map[pos] = false;
                                changed = true;
                                notFinishedBacktrack = false;
                            }
                        }
                    } else {
                        notFinishedBacktrack = false;
                    }
                }
        }
        // Any cleared cell, whether cleared now or earlier, is reported to the target's matcher so
        // that it stops considering qAtom.
        if (!map[pos]) {
            homologyMatchers[tAtom].prohibitMatching(qAtom);
        }
        return changed;
    }
     
	/**
	 * Takes a target-side matom index; true exactly when createHomologyMatchers stored a matcher
	 * there.
	 */
	public final boolean isHomologyAtom(int matomIndex) {
            return homologyMatchers[matomIndex] != null;
        }


        @Override
	protected void clearRowColumn(int qAtom, int tAtom) {
            // The row of qAtom is cleared unless it is a query homology atom, and the column of
            // tAtom unless it is a target homology atom, so a homology atom stays open to other
            // atoms; the original cell value is then put back.
            boolean interSect = getMap(qAtom, tAtom);
            boolean targetHg = isHomologyAtom(tAtom);
            boolean queryHg = false;
            if (homologySub != null) {
                    queryHg = homologySub.isHomologyAtom(qAtom);
            }
            if (!queryHg) {
                    for (int i = qAtom * strAtoms; i < (qAtom + 1) * strAtoms; i++) {
                            map[i] = false;
                    }
            }
            if (!targetHg) {
                    clearColumn(tAtom);
            }
            setMap(qAtom, tAtom, interSect);
	}

		/**
		 * Used in testNode().
		 * @param dep
		 * @param si
		 * @param newAtom
		 * @return is newAtom compatible with the atoms already chosen
		 */
    @Override
	protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
		// Checks the new target neighbour against every target neighbour chosen at lower depths in
		// testNode.
		int oldAtom;
		for (int i = 0; i < dep; i++) {
			if (sub.ind[i] < usdLength - 1) { // if the ind[i] is equal to usdLength-1, then oldAtom equals newAtom
				oldAtom = bto[si + sub.ind[i]];
				if(!areCompatibleAtoms(oldAtom, newAtom)) return false;
			}
		}
		return true;
	}
	
	@Override
	protected void initHomology() {
            // The ring classifier is built before the matchers build their structures.
            if (this.homologySub != null) {
                throw new IllegalArgumentException("not defined for markush on the query side ");
            }
            this.homologyRingClassifier = new HomologyRingClassifier(sub.molecule);
            for (int h = 0; h < homologyMatchers.length; h++) {
                    if (homologyMatchers[h] != null) {
                            homologyMatchers[h].buildUpStructures();
                    }
            }
	}
        
        @Override
	protected void addToHit(int qAtom,int tAtom){
            super.addToHit(qAtom, tAtom);
            // For each homology atom that qAtom may still map to, the chosen tAtom records qAtom
            // and every other one prohibits it.
            for (int h=0; h<homologyMatchers.length;h++){
                if (isHomologyAtom(h) && getMap(qAtom, h)){
                    if (h==tAtom){
                        homologyMatchers[h].add(qAtom);
                    } else {
                        homologyMatchers[h].prohibitMatching(qAtom);
                    }
                } 
            }
        }
        
        @Override
	protected void removeFromHit(int qAtom,int tAtom){
            super.removeFromHit(qAtom, tAtom);
            // Only tAtom's matcher is updated here, and prohibitions set in addToHit stay in
            // place.
            if (homologyMatchers[tAtom]!=null){
                homologyMatchers[tAtom].removeFromHit(qAtom);
            }

        }
        
        public boolean isQuerySide() {
            return super._IAmTheQuery;
         }
        
        /**
         * Ligand count of the given matom index on this search's own side.
         */
        public int getLigandNum(int qi) {
            return super.abonds[qi];
         }
        
        public int getMolAtno(){
            return this.matomLength;
        }

      /**
       * True only when the opposite-side search is a HomologySGSearch that holds a matcher at
       * qAtom.
       */
      public boolean isOtherAtomHomology(int qAtom) {
          if (other instanceof HomologySGSearch) {
              if (((HomologySGSearch)other).isHomologyAtom(qAtom)) return true;
          }
          return false;
      }

        /**
         * Returns the index of the ring the atom is in.
         * @param i matomIndex
         * @return the ring index
         */
        public int getRingIndex(int i) {
            // i is a query matom index, converted to the atom-array index the classifier uses.
            return homologyRingClassifier.getRingIndex(this.sub.atomIdxInAtomsArray[i]);
        }
        
        public int[] getRing(int ringIndex) {
            int[] atomIdx = homologyRingClassifier.getRing(ringIndex);
            int[] matomIdx = new int[atomIdx.length];
            for (int i = 0; i < atomIdx.length; i++) {
                // Ring atoms come as atom-array indices and are mapped back to query matom
                // indices.
                matomIdx[i] = sub.idxAtomInMatomArray[atomIdx[i]];
            }
            return matomIdx;
        }

        public int getImplHCountQ(int index) {
            if (implHCountQ == null) {
                // Cache sized by matomH, the query's matom array once createHomologyMatchers has
                // run, where -1 marks a count not yet read from the query atom.
                implHCountQ = ArrayTools.initArray(implHCountQ, matomH.length, -1);
            }
            if (implHCountQ[index] == -1) {
                implHCountQ[index] = sub.atoms[sub.atomIdxInAtomsArray[index]].getImplicitHcount();
            }
            return implHCountQ[index];
        }
}
