package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Additional atom, bond and hit comparison used by a structure search.
 */
public class MolComparator {
    protected Molecule query;
    protected Molecule target;
    protected StructureSearch searcher;

    /**
     * Default constructor
     */
    public MolComparator() {
    }

    /**
     * Sets query.
     */
    public void setQuery(Molecule q) {
        query = q;
    }

    /**
     * Sets target.
     */
    public void setTarget(Molecule t) {
        target = t;
    }

    /**
     * Sets search.
     */
    public void setSearcher(StructureSearch s) {
        searcher = s;
    }

    /**
     * Order matters to subclasses whose setQuery/setTarget read state prepared by the searcher.
     */
    public void initAll(Molecule q, Molecule t, StructureSearch s) {
        setSearcher(s);
        setQuery(q);
        setTarget(t);
    }

    /**
     * Returns <code>true</code> if the internal query index <code>a1</code> (which refers to
     * <code>searcher.sub.atoms[a1]</code>) is compatible with the internal target index <code>a2</code>
     * (which refers to <code>searcher.atoms[a2]</code>).
     */
    public boolean compareAtoms(int a1, int a2) {
        return true;
    }

    /**
     * Returns <code>true</code> if the internal query bond index <code>b1</code>
     * is compatible with the internal target bond index <code>b2</code>.
     */
    public boolean compareBonds(int b1, int b2) {
        return true;
    }


    /**
     * Returns the original (and external) index of an atom in the target molecule
     * corresponding to an internal index.
     */
    public int getOrigTargetAtom(int a1) {
        // Maps the searcher's internal target index to the original atom index through
        // atomIdxInAtomsArray.
        return searcher.atomIdxInAtomsArray[a1];
    }

    /**
     * Returns the original (and external) index of an atom in the query molecule
     * corresponding to an internal index.
     */
    public int getOrigQueryAtom(int a1) {
        // Same mapping for the query through searcher.sub.
        return searcher.sub.atomIdxInAtomsArray[a1];
    }

    /**
     * Returns the original (and external) index of an atom in the target molecule
     * bonded to internal atom, or -1 if there is none.
     */
    public int getOrigTargetNeighbour(int a) {
        // bondidx of -1 means the internal atom has no bond entry, so -1 is returned.
        if( searcher.bondidx[a] == -1 )
            return -1;
        int nextAtom = searcher.bto[searcher.bondidx[a]];
        return getOrigTargetAtom(nextAtom);
    }

    /**
     * Returns the original (and external) index of an atom in the query molecule
     * bonded to internal atom, or -1 if there is none.
     */
    public int getOrigQueryNeighbour(int a) {
        if( searcher.sub.bondidx[a] == -1 )
            return -1;
        int nextAtom = searcher.sub.bto[searcher.sub.bondidx[a]];
        return getOrigQueryAtom(nextAtom);
    }

    /**
     * Allows rejection of accepted hits.
     */
    public boolean compareHit(final int[] hit, int hitlength) {
        // The default accepts every hit; subclasses return false to reject one.
        return true;
    }


    /**
     * Identifies if this comparator is useful for the query molecule for optimization purposes.
     * USEFUL == 0 : it is probably worth to use the comparator as it may help with rejecting
     * MAYBE_USEFUL == 1 : it is not certain if it is worth to use the comparator
     * NOT_USEFUL == 2 : it is surely a waste of time to use the comparator as it does not reject (in most of the cases)
     * This method must not depend 'direct'ly on the atom/bond maps as they change during the search
     * @return one of USEFUL, MAYBE_USEFUL, NOT_USEFUL
     */
    public int isUsefulForQuery() {
        // The default claims usefulness so the comparator is always consulted.
        return USEFUL;
    }

    /**
     * Identifies if this comparator is useful for the target molecule for optimization purposes.
     * USEFUL == 0 : it is probably worth to use the comparator as it may help with rejecting
     * MAYBE_USEFUL == 1 : it is not certain if it is worth to use the comparator
     * NOT_USEFUL == 2 : it is surely a waste of time to use the comparator as it does not reject (in most of the cases)
     * This method must not depend 'direct'ly on the atom/bond maps as they change during the search
     * @return one of USEFUL, MAYBE_USEFUL, NOT_USEFUL
     */
    public int isUsefulForTarget() {
        return USEFUL;
    }

    /**
     * Returns the index of a query atom determined by the bond id of the queryDiagram
     */
    public int getOrigQueryAtom1(int bi) {
        return getOrigQueryAtom(searcher.sub.bFrom[bi]);
    }
    /**
     * Returns the index of a query atom determined by the bond id of the query diagram
     */
    public int getOrigQueryAtom2(int bi) {
        return getOrigQueryAtom(searcher.sub.bto[bi]);
    }
    /**
     * Returns the index of a target atom determined by the bond id of the target diagram
     */
    public int getOrigTargetAtom1(int bi) {
        return getOrigTargetAtom(searcher.bFrom[bi]);
    }
    /**
     * Returns the index of a target atom determined by the bond id of the target diagram
     */
    public int getOrigTargetAtom2(int bi) {
        return getOrigTargetAtom(searcher.bto[bi]);
    }

    /**
     * Returns the index of a query bond determined by the bond id of the query diagram
     */
    public int getOrigQueryBond(int bi) {
        int a1 = getOrigQueryAtom1(bi);
        int a2 = getOrigQueryAtom2(bi);
        // The btab lookup by two original atom indices gives the bond index; -1 from either
        // endpoint returns -1.
        if (a1 != -1 && a2 != -1)
            return query.getBtab()[a1][a2];
        else return -1;
    }

    /**
     * Returns the index of a target bond determined by the bond id of the target diagram
     */
    public int getOrigTargetBond(int bi) {
        int a1 = getOrigTargetAtom1(bi);
        int a2 = getOrigTargetAtom2(bi);
        if (a1 != -1 && a2 != -1)
            return target.getBtab()[a1][a2];
        else return -1;
    }
    

    /**
     * Return codes for isUsefulForQuery and isUsefulForTarget.
     */
    public static final int USEFUL = 0;
    public static final int MAYBE_USEFUL = 1;
    public static final int NOT_USEFUL = 2;

}
