/*
 * Works out, for a fragment, the self-matches of its original molecule and the independent groups
 * of anchor atoms, then answers queries on them. The constructor does all the work once: it keeps
 * the arrays passed in, puts frag.a and fuseAtoms into hpatoms, and collects into hpperm every
 * result of a substructure self-search that treats those atoms as high priority. It then builds
 * indepgroups from symmetry classes of Morgan labels in which each hpatoms atom has its own
 * number. findAutoisomorphs marks permutations whose rearranged coordinates geometrically match an
 * earlier one, and the other methods read the anchor groups, directors and stored permutations.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.NodeGroups;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class MultiAtomMapping {

    /**
     * Atoms of frag.a plus fuseAtoms; set only in the constructor.
     */
    IntSet hpatoms = null;
    /**
     * Each element is an int[] result of the self-search, kept in the order the search returned
     * it.
     */
    Vector hpperm = null;
    /**
     * Each element is an int[] of anchor atoms.
     */
    Vector indepgroups = null;

    /**
     * This and the two arrays below are the caller's arrays, kept by reference, so later changes
     * by the caller are seen here.
     */
    int[] fuseAtoms;

    int[] anchors;

    int[] anchorDirectors;

    /**
     * Returns one bit per hpperm index. Bit i is set when a geometry-checked search matches the
     * coordinates rearranged by permutation i against those of an earlier permutation j whose bit
     * is clear; bit 0 is never set. c must have more rows than the largest hpatoms index.
     */
    public BitSet findAutoisomorphs(final myMolecule frag, final double[][] c) {
        final BitSet b = new BitSet(getHPPermCount());
        final Substructure3DSearch ss = new Substructure3DSearch();
        ss.setQuery(frag.getOriginalMolCopy());
        ss.setTarget(frag.getOriginalMolCopy());

        final int fm[] = new int[c.length];
        for (int i = 0; i < fm.length; i++) {
            fm[i] = -1;
        }
        for (int i = 0; i < hpatoms.getWeight(); i++) {
            final int h = hpatoms.get(i);
            // Each high-priority atom is frozen onto itself; every other entry stays -1.
            fm[h] = h; // don't let to match with others
        }

        ss.setFrozenMatch(fm); // allows crossing with non frozen-match atoms - good for us
        // Geometry matching is switched on, with 0.1 passed as the second argument.
        ss.setIgnoreGeometryMatching(false, 0.1);

        final double qc[][] = new double[c.length][3];
        final double tc[][] = new double[c.length][3];

        // Each permutation is compared only with earlier ones. Once i matches, the remaining j are
        // skipped.
        for (int i = 1; i < getHPPermCount(); i++) {
            U.copyTo(c, qc, getHPPerm(i));
            ss.setQueryCoordinates(qc);
            for (int j = 0; j < i; j++) {
                // A j that is already marked is skipped, so i is only ever matched against a
                // permutation that is itself unmarked.
                if (b.get(j)) {
                    continue;
                }
                U.copyTo(c, tc, getHPPerm(j));
                ss.setTargetCoordinates(tc);
                if (ss.findFirst()) {
                    b.set(i);
                    break;
                }
            }
        }
        return b;
    }

    /** Collects the permutations of the high priority atoms and the independent anchor groups.
     * @param frag
     * @param fuseAtoms
     * @param anchors
     * @param anchorDirectors
     */
    public MultiAtomMapping(final myMolecule frag, final int[] fuseAtoms, final int[] anchors, final int[] anchorDirectors) {
        this.fuseAtoms = fuseAtoms;
        this.anchors = anchors;
        this.anchorDirectors = anchorDirectors;

        final debugPrintout debug = CleanArgs.getDebug();

        if (debug != null) {
            debug.incLevel("new MultiAtomMapping()");
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("FuseAtoms: " + U.sel(fuseAtoms));
            CleanArgs.verbose("Anchors: " + U.sel(anchors));
            CleanArgs.verbose("AnchorDirectors: " + U.sel(anchorDirectors));
        }

        // high priority atoms: the fragment atoms and the fuse atoms
        hpatoms = new IntSet(frag.a);
        hpatoms.add(fuseAtoms);

        if (debug != null) {
            frag.placeApplet("final setAtoms", U.sel(hpatoms.get()));
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("setAtoms: " + U.sel(hpatoms.get()));
        }

        final Substructure3DSearch ss = new Substructure3DSearch();

        final Molecule m = frag.getOriginalMolCopy();
        ss.setMolecules(m, m);
        ss.setIgnoreExactMatching(false);
        ss.setIgnoreGeometryConstraints(true);
        // Exact matching is on and geometry constraints are off, so each result is a topological
        // self-match in which the hpatoms atoms are the high-priority query atoms.
        ss.setHighPriorityQueryAtoms(hpatoms.get());

        hpperm = new Vector();
        // findFirst and then findNext until it fails collects every result; if there is none,
        // hpperm stays empty.
        if (ss.findFirst()) {
            do {

                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Permutation: " + U.sel(ss.getResult()));
                }
                hpperm.add(ss.getResult());
            } while (ss.findNext());
        }

        // simplify problem - fake morgan labels to get rid of symmetries

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify marked eqgroups");
        }

        // One single-atom group per high-priority atom, so getMorganLabels gives each of them a
        // virtual atomic number of its own, and no two of them fall into one symmetry class.
        final int[][] mark = new int[hpatoms.getWeight()][1];
        for (int i = 0; i < mark.length; i++) {
            mark[i][0] = hpatoms.get(i);
        }

        final NodeGroups eq0 = new NodeGroups(Equivalences.getMorganLabels(frag, mark));

        if (debug != null) {
            eq0.placeApplet(frag, "Eq groups");
        }
        // anchor groups which contribute to the atoms placement independently from the other anchors

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify independent anchor groups", U.toString(mark));
        }

        indepgroups = new Vector();
        final IntSet aset = new IntSet(anchors);
        // When aset.contains(g) holds and g has no high-priority atom, the whole group is added.
        // When aset.contains(g) holds but g has one, nothing is added. Otherwise, when
        // aset.containsAny(g) holds, the U.and result of g and the anchors is added.
        for (int i = 0; i < eq0.getGroupCount(); i++) {
            final int[] g = eq0.getGroup(i);
            if (aset.contains(g)) {
                if (!hpatoms.containsAny(g)) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Group " + i + " found: " + U.sel(g));
                    }
                    if (debug != null) {
                        frag.placeApplet("Group " + i, U.sel(g));
                    }
                    indepgroups.add(g);

                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Added.");
                    }
                }
            } else {
                if (aset.containsAny(g)) {
                    final int[] idg = U.and(g, aset.get());
                    indepgroups.add(idg);
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Parial anchor group match added: " + U.sel(idg));
                    }
                }
            }
        }

        if (debug != null) {
            debug.decLevel();
        }
    }

    /** get anchor directors for a selection g
     * @param g a group of anchors as preselected from the whole anchor set
     * @return related anchor director atoms
     */
    public int[] getAnchorDirectors(final int[] g) {

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("getAnchorDirectors()", "g: " + U.sel(g) + "<BR>" + "anchorDirectos: " + U.sel(anchorDirectors));
        }

        // An empty g returns a new empty array without calling U.and.
        if (g.length == 0) { return new int[0]; }

        final int[] ret = U.and(g, anchorDirectors);
        return ret;

    }

    /** Returns the independent anchor group or the single anchor overlapping g, or an empty array.
     * Throws if g overlaps more than one group or single anchor.
     * @param g
     * @return
     */
    public int[] getOverlappingAnchorGroup(final int[] g) {
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("getOverlappingAnchorGroup( " + U.sel(g) + ")");
            for (int i = 0; i < getIndepgroupCount(); i++) {
                CleanArgs.verbose("IndepGroup " + i + ": " + U.sel(getIndepGroup(i)));
            }
            CleanArgs.verbose("Anchors: " + U.sel(anchors));
        }

        // ret holds the one hit allowed and groupIndex the independent group it came from, or -1
        // when no group was hit.
        int[] ret = null;
        int groupIndex = -1;

        for (int i = 0; i < getIndepgroupCount(); i++) {
            final int[] gi = getIndepGroup(i);
            if (U.hasCommon(g, gi)) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("IndepGroup hit. i=" + i + " gi=" + U.sel(gi));
                }
                // A second independent group for which U.hasCommon holds throws, so at most one
                // group can be returned.
                if (ret != null) {
                    throw new IndexOutOfBoundsException("Multiple independent group overlap error");
                }
                ret = gi;
                groupIndex = i;
            }
        }

        // single anchors overlapping g
        for (int i = 0; i < anchors.length; i++) {
            if (U.contains(g, anchors[i])) {

                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Single anchor overlap hit. a[" + i + "]=" + anchors[i]);
                }

                // With no group hit, the first anchor contained in g becomes a one-atom result,
                // and a second such anchor throws.
                if (groupIndex == -1) {
                    if (ret != null) {
                        throw new IndexOutOfBoundsException("Multiple single anchor overlap error");
                    }
                    ret = new int[] {
                            anchors[i]
                    };
                } else {
                    // With a group hit, each anchor contained in g must lie in that group,
                    // otherwise this throws. Anchors inside it leave ret as the whole group.
                    if (!U.contains(getIndepGroup(groupIndex), anchors[i])) { throw new IndexOutOfBoundsException(
                            "Multiple single anchor/independent group overlap error"); }
                }
            }
        }

        // With neither a group nor an anchor hit, the result is an empty array, never null.
        if (ret == null) {
            ret = new int[0];
        }
        return ret;
    }

    public int getIndepgroupCount() {
        return indepgroups.size();
    }

    public int[] getIndepGroup(final int n) {
        return (int[]) indepgroups.get(n);
    }

    public int getHPPermCount() {
        return hpperm.size();
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getHPPerm(final int i) {
        return (int[]) hpperm.get(i);
    }

    public int getHPAtomCount() {
        return hpatoms.getWeight();
    }

    /**
     * Filled on the first getHPAtoms call and then returned as the same array each time, so all
     * callers share it.
     */
    int[] hparr = null;

    public int[] getHPAtoms() {
        if (hparr == null) {
            hparr = hpatoms.get();
        }
        return hparr;
    }

}
