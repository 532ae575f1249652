package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Hashtable;

/**
 * Reaction search: the reactants of the query are searched in the reactants of the target, the
 * products in the products and the agents in the agents, and atoms mapped together in the query
 * must be matched by atoms mapped together in the target. A hit holds the target atom index of
 * each query atom, with the atoms of the reactions numbered through all components.
 */
public class ReactionSearch extends Search {

    private final StructureSearch searcher = new StructureSearch();
    private final ReactionComparator comparator = new ReactionComparator();
    private Molecule query;
    private Molecule target;

    public ReactionSearch() {
        searcher.addComparator(comparator);
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public void setQuery(Molecule mol) {
        query = mol;
        searcher.setQuery(mol);
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        query = mol;
        searcher.setQuery(mol, exclude);
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public void setTarget(Molecule mol) {
        target = mol;
        searcher.setTarget(mol);
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        searcher.setTarget(mol, exclude);
    }

    /** Hands the options and the pre-match on to the structure search. */
    private void prepare() {
        if (searchOptions.isDirty()) {
            searcher.setSearchOptions(searchOptions);
            searchOptions.setDirty(false);
        }
        searcher.clearMatch();
        if (preMatchLength > 0) {
            searcher.addMatch(preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength);
        }
    }

    @Override
    public int[] findFirst() throws SearchException {
        prepare();
        return searcher.findFirst();
    }

    @Override
    public int[] findNext() throws SearchException {
        return searcher.findNext();
    }

    @Override
    public int[][] findAll() throws SearchException {
        prepare();
        return searcher.findAll();
    }

    @Override
    public boolean isMatching() throws SearchException {
        prepare();
        return searcher.isMatching();
    }

    @Override
    public void stop() {
        searcher.stop();
    }

    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
        return searcher.getStereoMatchingDirections(hit);
    }

    /**
     * Keeps the component types and the atom maps of the two reactions in step.
     */
    private class ReactionComparator extends MolComparator {
        private Molecule cq;
        private Molecule ct;
        private int[] qType;
        private int[] tType;
        private int[] qMap;
        private int[] tMap;
        private boolean[] qPaired;
        private boolean[] tPaired;

        private void init() {
            if (cq != query) {
                cq = query;
                int n = query.getAtomCount();
                qType = new int[n];
                qMap = new int[n];
                qPaired = new boolean[n];
                fill(query, qType, qMap, qPaired);
            }
            if (ct != target) {
                ct = target;
                int n = target.getAtomCount();
                tType = new int[n];
                tMap = new int[n];
                tPaired = new boolean[n];
                fill(target, tType, tMap, tPaired);
            }
        }

        /** Component type, map number and whether the map is on both sides, for each atom. */
        private void fill(Molecule mol, int[] type, int[] map, boolean[] paired) {
            RxnMolecule rxn = mol instanceof RxnMolecule ? (RxnMolecule) mol : null;
            for (int i = 0; i < type.length; i++) {
                MolAtom a = mol.getAtom(i);
                type[i] = rxn != null ? rxn.getComponentType(rxn.getComponentID(a)) : RxnMolecule.REACTANTS;
                map[i] = a.getAtomMap();
            }
            for (int i = 0; i < type.length; i++) {
                for (int j = 0; j < type.length && map[i] > 0 && !paired[i]; j++) {
                    paired[i] = map[j] == map[i] && type[j] != type[i]
                        && type[i] != RxnMolecule.AGENTS && type[j] != RxnMolecule.AGENTS;
                }
            }
        }

        @Override
        public int isUsefulForQuery() {
            return USEFUL;
        }

        @Override
        public boolean compareAtoms(int a1, int a2) {
            int oq = getOrigQueryAtom(a1);
            int ot = getOrigTargetAtom(a2);
            if (oq < 0 || ot < 0) {
                return true;
            }
            init();
            if (qType[oq] != tType[ot]) {
                return false;
            }
            // an unpaired query map matches only unpaired target atoms if so set
            return searcher.searchOptions.isReactionUnpairedMapMatching()
                || qMap[oq] <= 0 || qPaired[oq] || !tPaired[ot];
        }

        @Override
        public boolean compareHit(final int[] hit, int hitlength) {
            int last = hitlength - 1;
            if (last < 0 || hit[last] <= 0) {
                return true;
            }
            init();
            int oq = getOrigQueryAtom(last);
            int ot = getOrigTargetAtom(hit[last] - 1);
            if (oq < 0 || ot < 0) {
                return true;
            }
            for (int i = 0; i < last; i++) {
                if (hit[i] <= 0) {
                    continue;
                }
                int oqi = getOrigQueryAtom(i);
                int oti = getOrigTargetAtom(hit[i] - 1);
                if (oqi < 0 || oti < 0 || qType[oqi] == qType[oq]) {
                    continue;
                }
                boolean qPair = qMap[oq] > 0 && qMap[oqi] == qMap[oq];
                boolean tPair = tMap[ot] > 0 && tMap[oti] == tMap[ot];
                // query atoms mapped together need target atoms mapped together, and the reverse
                // holds among mapped query atoms
                if (qPair && !tPair) {
                    return false;
                }
                if (tPair && !qPair && qMap[oq] > 0 && qMap[oqi] > 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
