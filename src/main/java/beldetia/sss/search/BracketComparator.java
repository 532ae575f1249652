package beldetia.sss.search;

import beldetia.enumeration.bracket.MixtureUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.MixtureSearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.IntVector;

/**
 * Compares the bracket (mixture and polymer) S-groups of the matched atoms: a query atom in a
 * bracket can only match a target atom in a matching bracket, and the query atoms of one
 * bracket must all match atoms of the same target bracket.
 */
public class BracketComparator extends MolComparator {

    private int[][] qSgInd = null;
    private int[][] tSgInd = null;
    private boolean dirtyQuery = true;
    private boolean dirtyTarget = true;

    /**
     * Collects, for each atom, the indexes of the S-groups of the given types that contain it,
     * the innermost S-group first.
     * @param mol the molecule
     * @param sgInd an array to reuse, or null
     * @param types the S-group types to collect, null for all
     * @return the S-group indexes for each atom (an empty array for atoms outside them)
     */
    public static int[][] initSgroupData(Molecule mol, int[][] sgInd, IntVector types) {
        int ac = mol.getAtomCount();
        if (sgInd == null || sgInd.length < ac) {
            sgInd = new int[ac][];
        }
        int sc = mol.getSgroupCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = mol.getAtom(i);
            IntVector v = new IntVector();
            for (int s = 0; s < sc; s++) {
                Sgroup sg = mol.getSgroup(s);
                if ((types == null || types.indexOf(sg.getType()) != -1) && sg.hasAtom(a)) {
                    // insertion by size: a nested S-group has fewer atoms than its parent
                    int k = 0;
                    while (k < v.size() && mol.getSgroup(v.get(k)).getAtomCount() <= sg.getAtomCount()) {
                        k++;
                    }
                    v.insertElementAt(s, k);
                }
            }
            sgInd[i] = v.toArray();
        }
        return sgInd;
    }

    /**
     * Returns the search index of an atom of the (transformed) query or target.
     * @param index the atom index in the molecule
     * @param isQuery true for the query, false for the target
     * @return the index in the search arrays, -1 if the atom is not searched
     */
    public int getSearchIndOfAtom(int index, boolean isQuery) {
        StructureSearch s = isQuery ? searcher.sub : searcher;
        if (s.idxAtomInMatomArray == null || index < 0 || index >= s.idxAtomInMatomArray.length) {
            return -1;
        }
        return s.idxAtomInMatomArray[index];
    }

    @Override
    public void setQuery(Molecule q) {
        super.setQuery(q);
        dirtyQuery = true;
    }

    @Override
    public void setTarget(Molecule t) {
        super.setTarget(t);
        dirtyTarget = true;
    }

    private IntVector relevantTypes() {
        IntVector types = new IntVector();
        if (searcher == null || searcher.searchOptions.isPolymerMatching()) {
            PolymerUtil.getRelevantTypes(types);
        }
        if (searcher == null || searcher.searchOptions.isMixSgroupMatching()) {
            MixtureUtil.getRelevantTypes(types);
        }
        return types;
    }

    private void init() {
        if (dirtyQuery) {
            qSgInd = initSgroupData(query, null, relevantTypes());
            dirtyQuery = false;
        }
        if (dirtyTarget) {
            tSgInd = initSgroupData(target, null, relevantTypes());
            dirtyTarget = false;
        }
    }

    @Override
    public int isUsefulForQuery() {
        if (query == null) {
            return MAYBE_USEFUL;
        }
        dirtyQuery = true;
        qSgInd = initSgroupData(query, null, relevantTypes());
        dirtyQuery = false;
        for (int i = 0; i < qSgInd.length; i++) {
            if (qSgInd[i].length > 0) {
                return USEFUL;
            }
        }
        return NOT_USEFUL;
    }

    @Override
    public boolean compareAtoms(int q, int t) {
        int oq = getOrigQueryAtom(q);
        int ot = getOrigTargetAtom(t);
        if (oq < 0 || ot < 0) {
            return true;
        }
        init();
        PolymerMatcher pm = searcher.polymerSU;
        if (pm != null && searcher.searchOptions.isPolymerMatching() && !pm.compareCrossings(oq, ot)) {
            return false;
        }
        int[] qs = qSgInd[oq];
        if (qs.length == 0) {
            return true;
        }
        int[] ts = tSgInd[ot];
        if (ts.length == 0) {
            return false;
        }
        Sgroup qSg = query.getSgroup(qs[0]);
        Sgroup tSg = target.getSgroup(ts[0]);
        if (PolymerUtil.isPolymerSgroup(qSg)) {
            return PolymerUtil.isPolymerSgroup(tSg)
                && PolymerMatcher.areMatching(qSg, tSg, searcher.searchOptions);
        }
        return MixtureSearchUtil.areMatching(qSg, tSg,
                MixtureUtil.getComponentNum(qSg), MixtureUtil.getComponentNum(tSg));
    }

    /**
     * Checks the last added pair of the hit: the query atoms of one bracket must match atoms of
     * one target bracket, and the polymer rules must hold.
     * @param hit target indexes plus one, by query search index
     * @param hitlength the number of matched query atoms
     */
    @Override
    public boolean compareHit(final int[] hit, int hitlength) {
        int last = hitlength - 1;
        if (last < 0) {
            return true;
        }
        init();
        int oq = getOrigQueryAtom(last);
        int ot = hit[last] > 0 ? getOrigTargetAtom(hit[last] - 1) : -1;
        if (oq >= 0 && ot >= 0 && qSgInd[oq].length > 0 && tSgInd[ot].length > 0) {
            int qSg = qSgInd[oq][0];
            int tSg = tSgInd[ot][0];
            for (int i = 0; i < last; i++) {
                int oqi = getOrigQueryAtom(i);
                int oti = hit[i] > 0 ? getOrigTargetAtom(hit[i] - 1) : -1;
                if (oqi < 0 || oti < 0 || qSgInd[oqi].length == 0 || qSgInd[oqi][0] != qSg) {
                    continue;
                }
                if (tSgInd[oti].length == 0 || tSgInd[oti][0] != tSg) {
                    return false;
                }
            }
        }
        PolymerMatcher pm = searcher.polymerSU;
        if (pm != null && searcher.searchOptions.isPolymerMatching()) {
            return pm.checkHit(hit, hitlength);
        }
        return true;
    }
}
