package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ArrayTools;

/**
 * HRegistry HomologyMatcher extension class for cycles and ring systems.
 * 
 *
 *
 */
public abstract class HomologyRingMatcher extends HomologyMatcher {
    
    /**
     * Determines whether fused ring systems are treated as individual
     * rings (when false), or whether they are unseparated monocyclic
     * rings, or whether they are unseparated fused ring systems (when true).
     */
    boolean fused = true;
    
    /**
     * Defines whether this matcher describes an aromatic ring.
     */
    boolean aromatic = false;

    
    /**
     * Constructor
     * @param hgIdx The top component of the homology group
     * @param searchObj The search object of the current search
     */
    protected HomologyRingMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }
    
    /**
     * Adds the rings' atoms (that are suspicious for being part of a homologous
     * group) to the newly initialized parts. After the complete intialization
     * it expands the homologous groups on the introduced new critical atoms.
     */
    protected void findCriticals() {
        // In lazy mode, rings are not collected up front.
        if (lazyInit) {
            return;
        }

        // Marks the atoms of accepted ring systems so each system is added as a critical part
        // once. Atoms of rejected systems stay unmarked.
        boolean[] checkedAtoms = null;
        checkedAtoms = ArrayTools.initBooleanArrayAndFill(checkedAtoms,
                                              searcher.abondsH.length, false);

        for (int i = 0; i < searcher.abondsH.length; i++) {
            if (checkedAtoms[i] || !isMappable(i)) {
                continue;
            }

            // -1 means the atom is in no ring, and such atoms are left to the base matcher.
            int ringIndex = searcher.getRingIndex(i);
            if (ringIndex >= 0) {
                boolean removeRingAtoms = !isRingTypeOK(ringIndex);
                // look for hg atoms in ring atoms

                int[] ringAtoms = searcher.getRing(ringIndex);

                // Mappability is checked only when the type test passed.
                if (!removeRingAtoms) {
                    removeRingAtoms = !isRingHGMappable(ringAtoms);
                }

                // One unfit atom, or a wrong ring type, takes the whole system out of HG mapping.
                if (removeRingAtoms) {
                    for (int j = 0; j < ringAtoms.length; j++) {
                        clearHGMap(ringAtoms[j]);
                    }
                } else {
                    // The whole ring system becomes one critical part.
                    addNewCritical(ringAtoms);
                    for (int j = 0; j < ringAtoms.length; j++) {
                        checkedAtoms[ringAtoms[j]] = true;
                    }
                }
            }
        } //end for
    }
    
    /**
     * Determines if the ring is HG mappable, which means that
     * any query atom it contains can be mapped to a HG atom
     * @param ringAtoms the query ring
     * @return false if any query atom is known to be not HG mappable in it,
     * true otherwise 
     */
    protected boolean isRingHGMappable(int[] ringAtoms) {
        // An empty ring counts as mappable.
        for (int j = 0; j < ringAtoms.length; j++) {
            if (!isMappable(ringAtoms[j])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Determines if the ring is of the HG ring type, that is
     * if the type matches according to the actual matching type
     * of the search.
     * @param ringIndex The index of the ring in the query
     * @return true, if the ring type is appropriate, false if not
     */
    protected boolean isRingTypeOK(int ringIndex) {
        // Does the user want to cope with ring systems fused together?
        if (!fused &
            searcher.homologyRingClassifier.getMonocyclic(ringIndex)) {
            // Returns false only when fused is off and the system is monocyclic. The single &
            // evaluates getMonocyclic even when fused is true, so ring types must already be
            // computed.
            return false;
        }
        return true;
    }
    
    /**
     * If the total mapping has not been propagated, adds a query atom to the current matching.
     * In case of cycle/ring system homology groups, it determines whether the ring is suitable 
     * as an individual or it has to be treated en bloc together with the fused system.
     * For an unsuitable ring it clears the HG mapping of the atom and refuses
     * the further processing of the ring's "branch". For the remaining ring
     * atoms it allows only HG mapping.
     * Otherwise calls the standard <code>HomologyMatcher.add</code> method.
     * @param q The query atom to be added
     */
    public void add(int q) {
        
        // Once the complete mapping exists, the ring checks are skipped.
        if (completeHG) {
            super.add(q);
            return;
        }

        // Is the actual atom a member of a ring?
        int ringIdx = searcher.getRingIndex(q);
        if (ringIdx >= 0) {
            
            int[] ringAtoms = searcher.getRing(ringIdx);
            boolean needToStepBack = !isRingTypeOK(ringIdx) ||
                    !isRingHGMappable(ringAtoms);
            // The atom is counted as added without calling super.add, so the search moves on while
            // q stays outside the HG.
            if (needToStepBack) {
                // set this query atom out of HG
                clearHGMap(q);
                atomsAdded++;
                return;
            }
            
            // Allow HG mapping only for remaining atoms of the ring
            for (int i = 0;
                 i < ringAtoms.length; i++) {
                // Applies to every ring atom with an index not below q. ringAtoms is not sorted.
                if (ringAtoms[i] >= q) {
                    allowOnlyHGMap(ringAtoms[i]);
                }
            }     
        }
        
        super.add(q);
    }
    
    /**
     * Overrides the default method in that it allows only critical atoms being
     * part of a certain ring as outward connections when only connections 
     * within the ring are necessary to check.
     *
     * @param parent The parent atom index of the currently expanding critical atom.
     * @param currAtom The actual atom index of the atom on the "border" of the critical part
     * @param c The returned NO match of its parent
     * @return true, if its an outward connection
     */
    protected boolean isOutWardConnection(int parent, int currAtom, int c) {
        if (completeHG) {
            return super.isOutWardConnection(parent, currAtom, c);
        }

        //First and foremost, a match connection is never outward.
        int critInd = getCritical(currAtom);
        // An atom in the same critical part as the parent's match is always inward.
        if (critInd == c) {
            return false;
        }

        //Not map-supported and non-expansion bonds are treated outward
        boolean res = !isMappable(currAtom) ||
                !isExpansionBond(parent, currAtom);
        //Expand unvisited atoms only - specified in notation
        res = res || critInd != c && critInd > -1;

        // Because critInd == c has already returned, the last test reduces to critInd > -1: an
        // atom in another critical part is outward. Before completeHG, isExpansionBond is always
        // true, so only mappability adds to that.
        return res;
    }
    
    /**
     * Determines if an atom of a ring could seem to be correct regarding its bonds.
     * In ring built homology groups substituents other than -H should be -C,
     * but depending on their bond attributes they could also be -O, -S or Hal-.
     *
     * @param atomIdx The query atom index
     * @param atomNum The query atom code
     * @return True, if there is any chance for this atom to be a ring atom.
     */
    protected boolean isPossibleRingAtom(int atomIdx, int atomNum) {
        // bondidxH gives the offset of this atom's entries in btoH and btypH.
        int bondNum = searcher.abondsH[atomIdx];
        int bondPos = searcher.bondidxH[atomIdx];
        int heavyConnNum = 0; //Number of non-hydrogen connections.
        int bindingElectrons = 0; //Number of covalently binding electrons.
        boolean dontCheck = false;

        // Checking bonds one-by-one.
        for (int i = 0; i < bondNum; i++) {
            int otherAtomNum = searcher.matomH[searcher.btoH[bondPos + i]];
            int bondType = searcher.btypH[bondPos + i];
            // Types above 3 are not summed, and one such bond skips the valence test entirely.
            if (bondType > 3) {
                dontCheck = true;
            } else {
                bindingElectrons += bondType;
            }
            // Bonds to hydrogen count toward bindingElectrons but not toward heavyConnNum.
            if (otherAtomNum != 1) {
                heavyConnNum++;
            }
        }

        /*
         * We don't want false checking, so if the atom has more than
         * one heavy connection or a bond of other type, it is accepted.
         */
        if (heavyConnNum > 1 || dontCheck) {
            return true;
        }

        int columnNum = PeriodicSystem.getColumn(atomNum);

        // Atom can't have more bonds than its (octet complete)
        // periodic column suggest.
        if (columnNum + bindingElectrons > 17) {
            // Example: column 16 with bond values summing to 2 gives 18, which is above 17, so the
            // result is false. Summing to 1 gives 17 and passes.
            return false;
        }

        return true;
    }
    
    /**
     * Determines if this bond is an expansion bond. In rings all bonds are.
     * Before the complete mapping made, it overrides the default method
     * and allows every bond, because only the atoms not the bonds
     * connect the ring atoms.
     *
     * @param parent Index of the parent atom.
     * @param currAtom The actual examined neighbor.
     * @return True before the complete mapping, otherwise the result of the
     * default method.
     */
    protected boolean isExpansionBond(int parent, int currAtom) {
        if (completeHG) {
            return super.isExpansionBond(parent, currAtom);
        }
        return true;
    }
    
    /**
     * Tells if the given (query) atom can be a first mapped one of the graph.
     * In case of single ring situations this method is used to determine
     * whether fused rings can be treated as a cycle or even as a ring system.
     *
     * @param atomNum PeriodicSystem code of the observed atom.
     * @param atomIdx The index of the observed candidate atom
     * @return True, if this atom is allowed to be mapped first.
     */
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        // If cycles in the homology group can't be fused,
        // atoms with more than 2 ring bonds can't be mapped first.
        if (!fused) {
            // More than two ring bonds means the atom is shared by fused rings. With fused off,
            // such an atom may not start the mapping.
            int ringBNum = searcher.countRingBonds(atomIdx);
            if (ringBNum > 2) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * If the current HRegistry ring (cycle, ring system) is aromatic,
     * it is examined if its neighbor atoms can be mapped, 
     * which means they also have an aromatic bond unless it is H. 
     * Overrides the default one because of the border atoms in complete 
     * mapping situation
     */
    public void buildUpStructures() {
        // super runs first so that borderAtoms exists when the aryl check reads it.
        super.buildUpStructures();
        if (aromatic) {
            checkArylSubstitution();
        }
    }
    
    /**
     * If the added atom was a border atom of the HRegistry component,
     * it is examined if its neighbor atoms can be mapped, 
     * which means they also have an aromatic bond unless it is H. 
     * If this match attempt is not prepared to succeed, the border atom is discarded
     * It overrides the default one because of the border atoms are different
     * in complete mapping situation
     * @param i the atom added the last to the expansion
     */
    protected void expandCritical(int i) {
        super.expandCritical(i);
        // Only in lazy mode is the check repeated after every expansion.
        if (aromatic && lazyInit) {
            checkArylSubstitution();
        }
    }
    
    private void checkArylSubstitution() {
        // borderAtoms is null until the base class builds it.
        if (!aromatic || borderAtoms == null) {
            return;
        }

        for (int crit = 0; crit < borderAtoms.length; crit++) {
            for (int a : borderAtoms[crit]) {
                if (completeHG) {
                    // Negative entries encode atom index -a-1, so -1 is atom 0. A non-negative entry,
                    // or a decoded atom without an aromatic bond, clears the whole critical part.
                    // The break leaves that part's remaining border atoms unchecked.
                    if (a >= 0 ||
                        !hasAromaticBond(-a - 1)) {
                        clearCriticalAndOptional(crit);
                        break;
                    }
                } else {
                    // Decoded the same way whatever the sign.
                    a = a >= 0 ? a : -a - 1;
                    // Evading H atoms
                    if (searcher.abondsH[a] > 1) {
                        if (!hasAromaticBond(a)) {
                            // as the arylic carbon is not HG mapped
                            // mark the atoms of the ring as if no possible match exists
                            prohibitMatching(a);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Modifies the default method in that it also propagates the information
     * about the arylic ring being ill-fitted for matching as if a substituent
     * atom is not H but also neither C;
     * so it is not aromatic.
     * 
     * @param q index of the arylic carbon that can't be matched
     */
    public void prohibitMatching(int q) {
        super.prohibitMatching(q);

        if (aromatic) {
            // Only the first optional part of q is followed.
            int[] opts = getAllOptional(q);

            if (opts.length > 0) {
                int critPart = opts[0];
                int[] pathToCrit = getPathToCrit(critPart, q);
                if (completeHG) {
                    // The last path element is the critical atom, stored as -index-1.
                    int critAtom = -pathToCrit[pathToCrit.length - 1] - 1;
                    if (!hasAromaticBond(critAtom)) {
                        clearCriticalAndOptional(critPart);
                    }
                } else if (pathToCrit.length > 1) {
                    // pathToCrit[1] is q's neighbour toward the critical part. The recursion
                    // repeats the check one step further along that path.
                    int neighIdx = pathToCrit[1]>=0? pathToCrit[1] : 
                        -pathToCrit[1]-1;
                    // Evading H atoms
                    if (searcher.abondsH[neighIdx] > 1) {
                        if (!hasAromaticBond(neighIdx)) {
                            // as the arylic carbon is not HG mapped
                            // mark the atoms of the ring as if no possible match exists
                            prohibitMatching(neighIdx);
                        }
                    }
                }
            }
        }
    }
}
