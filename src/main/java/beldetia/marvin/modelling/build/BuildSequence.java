/*
 * Builds the assembly tree for a molecule. It first splits the atoms into overlapping sets: stored
 * fragments from FragmentLookup, uncovered small rings, short pieces grown around atoms that are
 * still uncovered, and single bonds nothing else covers. Each set holds non-anchor atoms plus
 * anchor atoms on its border. Each set becomes a BuildFrag, and pairs of live builds sharing the
 * most non-anchor atoms are merged into BuildFuse nodes until one build remains. lookForProxy then
 * swaps topologically matching subtrees for ProxyBuild objects. The set arrays are indexed by set
 * id, and atomToSetsOnly lists, per atom, the ids of sets holding it as a non-anchor; every merge
 * updates both.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

/**
 * Collects atoms, fragments, anchors, and builds the building
 * sequence tree.
 */
public class BuildSequence {

    /** Final (computed) command tree */
    public Build tree;

    /** Atoms vs sets; atoms to sets only */
    IntSet[]    atomToSetsOnly;

    /** Sets of atoms */
    IntSet[]    setsAtoms;

    /** Sets of anchor atoms */
    IntSet[]    setsAnchors;

    /** Sets of non-anchor atoms */
    final IntSet[] setsNonAnchors;


    /**
     * Represents a sequence of fuses and initial fragments; internal
     * used.
     */
    public static abstract class Build {

        /** Retrieves all the atoms tied to this build */
        public abstract int[] getAtoms();

        /** Retrieves the anchor atoms */
        public abstract int[] getAnchAtoms();

        /** Retrieves the non-anchor atoms */
        public abstract int[] getNonAnchAtoms();

        /** Retrieves the atoms inverse vector. The returned vector
         *  indexed by global atom indices and results for each global
         *  molecular atoms for their index in the given build
         *  (or negative for not present).
         */
        public abstract int[] getAtomsInv();

        /** Retrieves the number of atoms involved. */
        public abstract int getAtomCount();

        /** Retrieves the original molecule. */
        public abstract myMolecule getMol();


        /** Retrieves the stereo checking list for the whole molecule. */
        public abstract StereoCriteriaList getWholeStereo();


        /** Prints out debugging data */
        public abstract void printout(debugPrintout debug, myMolecule mol);



        /**
         * Performs various consistency checks.
         */
        public boolean isConsistencyOK() {
            // The base implementation performs no check and reports every build as consistent;
            // none of the build types in this file override it.
            return true;
        }


        /**
         * For each listed atom returns the corresponding inverse.
         */
        public int[] getAtomsInv(final int[] list) {
            // Looks up each listed global atom in the cached global-to-local array; the mapping
            // itself is done by U.genInverseFromLookup.
            final int[] inv = getAtomsInv();
            return U.genInverseFromLookup(inv, list);
        }


        /** Returns the local index of a global atom, or -1 if absent. */
        public int getAtomsInv(final int a) {
            // Indexes the cached inverse directly, so a must lie inside that array; absent atoms
            // come back negative.
            return getAtomsInv()[a];
        }


        /**
         * Retrieves the global indices for the atoms
         * for each local index.
         */
        public int[] getAtoms(final int[] list) {
            // Maps local indices back to global ones through getAtoms(); for atoms {5, 9, 12} and
            // list {2, 0} the result is {12, 5}.
            final int[] ret = new int[list.length];
            final int[] a = getAtoms();
            for(int i = 0; i < ret.length; i++) {
                ret[i] = a[list[i]];
            }
            return ret;
        }

        /** Retrieves the global index for a local atom */
        public int getAtoms(final int i) {
            return getAtoms()[i];
        }




        /** Records if the object has chiral atoms */
        boolean hasChiral           = false;

        /** True iff hasChiral is set */
        boolean hasChiralDecided    = false;


        /**
            Returns true iff the fragment contains chiral centers.
        */
        public boolean hasChiralAtom() {
            // The first call marks the answer as decided and sets hasChiral to true without
            // looking at any atom, so every build reports a chiral atom from then on.
            if (!hasChiralDecided) {
                hasChiralDecided    = true;
                hasChiral           = true; // TODO HACK
            }
            return hasChiral;
        }





        /**
         * Possible disabling of the stereo check in a given
         * build element.
         */
        private boolean skipStereoCheck = false;

        /** Call to set stereo check to disabled */
        public void setSkipStereoCheck() {
            // Only takes effect if it runs before the first getFragmentStereo call, because that
            // call caches its result and never rebuilds it.
            skipStereoCheck = true;
        }


        /** Stores an already constructed stereo list; computed on
            the first call. */
        private StereoCriteriaList stereo = null;

        /** Is stereo list empty? Implies the construction is done. */
        private boolean stereoConstructed = false;


        /**
         * Returns true if the fragment stereo is modified.
         * (Useful for lookup of unmodified ones.)
         */
        public boolean isFragmentStereoSpecified(CleanSettings settings) {
            // Forces construction of the projected list on first use; a null list (stereo check
            // skipped) and an empty list both count as not specified.
            final StereoCriteriaList s = getFragmentStereo(settings);
            return (s != null) && (s.getSize() != 0);
        }


        /**
         * Stored isomorph checker id invariant for the temporary
         * fragment. The array is 0-based indexed for the fragment
         * molecule.
         */
        private int[] fragmentGrinv = null;


        /**
         * Retrieves the {@link #fragmentGrinv} invariant array.
         */
        public int[] getFragmentGrinv() {
            // Computed once from the fragment molecule and kept. Because getFragMol adds atoms in
            // getAtoms() order, entry i belongs to the build's local atom i.
            if (fragmentGrinv == null) {
                Molecule m = getFragMol();
                fragmentGrinv = new int[m.getAtomCount()];
                m.getGrinv(fragmentGrinv);
            }
            return fragmentGrinv;
        }


        /** The fragment connection table. */
        private int[][] fragmentCtab = null;

        /** Returns the local fragment connection table */
        private int[][] getFragmentCtab() {
            // Cached neighbour table of the fragment molecule; its indices are fragment-local, and
            // anchor-anchor bonds are absent because getFragMol leaves them out.
            if (fragmentCtab == null) {
                Molecule m = getFragMol();
                fragmentCtab = m.getCtab();
            }
            return fragmentCtab;
        }


        /**
         * @param   settings    Not used here; can be null.
         * @return  The whole stereo description list projected to the
         *          fragment and remapped to the fragment local atom
         *          indices. Construct when called the first time.
         */
        public StereoCriteriaList getFragmentStereo(CleanSettings settings) {
            // The flag is set before any work, so the list is built at most once per build; every
            // later call returns the cached value, null included.
            if (!stereoConstructed) {
                stereoConstructed = true;

                // Verbose output
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("getFragmentStereo()");
                }


                // Check if it has disabled stereo check
                if (skipStereoCheck) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Skip stereo check; construct empty list");
                    }
                    // A null list tells isFragmentStereoSpecified that nothing is specified, so
                    // traverseTree will collect this build for proxy matching.
                    stereo = null;
                }

                else {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Construct projected list");
                    }

                    // Step 1; get the molecule global stereo list
                    final StereoCriteriaList origs = getWholeStereo();


                    // Step 2; construct invariant / remapping for the fragment
                    final int[] perm            = U.clone(getAtomsInv());    // Permutation original --> fragment
                    // perm maps each global atom to its fragment index and is negative for atoms
                    // outside the fragment; anchors are looked up through it below.
                    final int[] anchs           = getAnchAtoms();
                    final int[][] fragctab      = getFragmentCtab();
                    final int[] fragStereoGrinv = new int[getFragmentGrinv().length];
                    // Labels start as the identity 0..n-1, so each fragment atom has its own label
                    // before anchors are relabelled.
                    for(int i = 0; i < fragStereoGrinv.length; i++) {
                        fragStereoGrinv[i] = i;
                    }

                    // Relabel each anchor from its neighbour's label
                    // shifted by length+1, so they are encoded differently
                    for(int i = 0; i < anchs.length; i++) {
                        // Every anchor must be in the fragment and have exactly one neighbour in
                        // the fragment molecule; otherwise UnsupportedOperationException is
                        // thrown. Since anchor-anchor bonds are dropped, that neighbour is its
                        // base.
                        final int aif = perm[anchs[i]];
                        if (aif < 0)                { throw new UnsupportedOperationException(); }
                        if (fragctab[aif].length != 1){ throw new UnsupportedOperationException(); }

                        // With 6 fragment atoms, an anchor at local 4 bonded to local 1 gets label
                        // 1 + 6 + 1 = 8. This lies above every identity label 0..5, and two
                        // anchors on different bases get different labels.
                        final int nei = fragctab[aif][0];
                        fragStereoGrinv[aif] = fragStereoGrinv[nei] +
                                fragStereoGrinv.length + 1;
                    }
                    // Verbose output lists the invariant array and the relabelled one side by
                    // side.
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Fragment grinv: " +
                                U.sel(getFragmentGrinv()));
                        CleanArgs.verbose("FragStereoGrinv:" +
                                U.sel(fragStereoGrinv));
                    }


                    // The whole-molecule list is projected through perm, the anchor-aware labels
                    // and the fragment neighbour table; the result is cached in stereo.
                    stereo = origs.cloneWithProjection(perm, fragStereoGrinv,
                        fragctab, CleanArgs.getDebug());


                }
            }


            // Return the current value which is either a null (no
            // stereo check) or a pre-constructed list
            return stereo;
        }




        /** Returns the anchor base for given array .*/
        public int[] getAnchorBase(int[] a) {
            // Resolves each anchor separately; any anchor without exactly one base makes the
            // single-atom overload throw.
            final int[] ret = new int[a.length];
            for(int i = 0; i < a.length; i++) {
                ret[i] = getAnchorBase(a[i]);
            }
            return ret;
        }


        /** Returns the anchor base .*/
        public int getAnchorBase(final int a) {

            // Check current resolved overlapping anchors
            int[] res = null;
            // For a fuse, resolved overlapping anchors and ghost bonds must not count as bases.
            // The two null checks below turn these filters off for other build types.
            BuildFuse bf = null;
            if (this instanceof BuildFuse) {
                bf = (BuildFuse) this;
                res = bf.getResolvedOA();
            }


            // First find the neighbour
            final int[][] ctab = getMol().ctab;

            // The atom must be one of this build's anchors, otherwise IndexOutOfBoundsException is
            // thrown before the search.
            if ( !U.contains(getAnchAtoms(), a) ) {
                throw new IndexOutOfBoundsException(
                        "Given atom is not anchor");
            }


            // Scans the neighbours of a in the whole molecule. A neighbour counts as base if it is
            // a non-anchor of this build, not a resolved overlapping anchor, and not joined to a
            // by a ghost bond. For anchor 7 with neighbours 3 (non-anchor) and 8 (outside), the
            // result is 3.
            int ret = -1;
            for(int i = 0; i < ctab[a].length; i++) {
                if (U.contains(getNonAnchAtoms(), ctab[a][i]) &&
                        ((res == null) ||
                        !U.contains(res, ctab[a][i])) &&
                        ((bf == null) ||
                        !bf.isGhostBond(a, ctab[a][i]))) {

                    // Only the first qualifying neighbour is kept; a second one means the anchor
                    // is ambiguous.
                    if (ret == -1) {
                        ret = ctab[a][i];
                    }
                    else {
                        // With debugging on, the two candidate bases and the whole build are
                        // printed before the exception.
                        final debugPrintout debug =
                            CleanArgs.getDebug();

                        if (debug != null) {
                            debug.printBC("ERROR: Multiple anchor bases");
                            debug.println("Anchor: " + a);
                            debug.println("Found bases: " +
                                    ret + ", " + ctab[a][i]);
                            debug.printHR();
                            debug.printHR();
                            printout(debug, getMol());
                        }

                        System.err.println("Multiple anchor bases");
                        throw new IndexOutOfBoundsException();
                    }
                }
            }
            // Exactly one base was found, which is the normal result.
            if (ret != -1) {
                return ret;
            }


            // Invalid atom
            System.err.println("Disconnected " +
                "anchor");
                    // Reached when no neighbour qualified, for example when every neighbour of the
                    // anchor is another anchor or lies across a ghost bond.
                    throw new IndexOutOfBoundsException(
                            "Disconnected anchor");
        }


        /**
         * @see #getFragMol()
         */
        private Molecule cxnmolecule = null;


        /**
         * Constructs and retrieves a fragment molecule.
         * The fragment holds all atoms and bonds of the build;
         * anchors become Hydrogen atoms, and bonds between two
         * anchors are left out.
         */
        public Molecule getFragMol() {
            // Built on first call and cached. Atom i of the fragment molecule is getAtoms()[i],
            // which keeps it in step with getAtomsInv, getFragmentGrinv and getFragmentCtab.
            if (cxnmolecule == null) {
                final debugPrintout debug = CleanArgs.getDebug();
                if (debug != null) {
                    debug.printBC("Constructing fragment molecule");
                }

                cxnmolecule = new Molecule();
                final int[] selAtoms        = getAtoms();
                final myMolecule origmol    = getMol();
                final int[] atomToSel       = getAtomsInv();
                // Marks anchors by global index so each atom and bond can be tested in constant
                // time.
                final BitSet atomIsAnchor   = U.createSets(getAnchAtoms(), origmol.a);

                for(int i = 0; i < selAtoms.length; i++) {
                    final int aid           = selAtoms[i];
                    // Anchors enter with atomic number 1, so substructure matching and the
                    // topology check see them as hydrogens whatever their real element.
                    final int anum          = atomIsAnchor.get(aid) ? 1 : origmol.anum[aid];
                    final MolAtom a         = new MolAtom(anum);
                    cxnmolecule.add(a);
                }


                // bat holds the bond list in two parallel rows: bat[0][i] and bat[1][i] are the
                // two ends of bond i of the whole molecule.
                for(int i = 0; i < origmol.bat[0].length; i++) {
                    final int oa1   = origmol.bat[0][i];
                    final int oa2   = origmol.bat[1][i];
                    final int fa1   = atomToSel[oa1];
                    final int fa2   = atomToSel[oa2];
                    // Bonds with an end outside the build are skipped; the inverse array gives -1
                    // for such atoms.
                    if ((fa1 == -1) || (fa2 == -1)) {
                        continue;
                    }

                    // Leaving out anchor-anchor bonds means each anchor keeps only its bonds to
                    // non-anchors, which getFragmentStereo relies on when it demands a single
                    // neighbour.
                    if (atomIsAnchor.get(oa1) && atomIsAnchor.get(oa2)) {
                        continue;
                    }

                    final MolAtom a1        = cxnmolecule.getAtom(fa1);
                    final MolAtom a2        = cxnmolecule.getAtom(fa2);
                    // The myMolecule bond-order code is translated into the MolBond order: code 3
                    // becomes 4, code 4 becomes 2, code 6 becomes 3, and every other code becomes
                    // 1.
                    int f                   = 1;
                    switch(origmol.getBondOrder(i)) {
                        case 3: f = 4; break;
                        case 4: f = 2; break;
                        case 6: f = 3; break;
                    }
                    final MolBond b         = new MolBond(a1, a2, f);
                    cxnmolecule.add(b);
                }
            }
            return cxnmolecule;
        }




        // ----------------------------- Tree parent

        /** The parent build; or null if it is not resolved */
        private Build parent = null;

        /** Returns the parent. Null if it is root. */
        public Build getParent() {
            return parent;
        }

        /**
         * Unlinks the parent.
         */
        public void unlinkParent() {
            // substProxy calls this on the base of a proxy to detach it from its former parent.
            parent      = null;
        }

        /**
         * Links to a given parent. Can be called
         * only once.
         */
        public void setParent(Build parent) {
            // A second setParent throws, so a build cannot be linked under two fuses by accident.
            // Fuses that adopt children which may already have a parent use setParentForced
            // instead.
            if (this.parent != null) {
                System.err.println("WARNING! Parent " +
                        "should set only once!");
                throw new UnsupportedOperationException();
            }

            this.parent = parent;
        }

        /**
         * Resets the parent.
         */
        public void setParentForced(Build parent) {
            // Overwrites without any check; used by BuildFuse whenever it adopts its two children.
            this.parent = parent;
        }
    }




    /**
     * Stores a single fragment at the bottom level.
     */
    public static class BuildFrag extends Build {

        /** The set of atoms */
        // TODO: Reduce to weight-atoms index set at the final version
        IntSet atoms;

        /** The set of anchors. */
        IntSet  anchors;


        /** The set of non-anchors. */
        IntSet  nonanchors;




        /**
         * The fragment command, if the fragment has been stored
         * during the process.
         */
        BuildCommand otherCommand   = null;






        /** Retrieves other command */
        public BuildCommand getOtherCommand() {
            return otherCommand;
        }

        /** Sets other command */
        public void setOtherCommand(BuildCommand cmd) {
            this.otherCommand = cmd;
        }


        /** The molecule as a whole */
        private myMolecule wholemol = null;


        @Override
        public myMolecule getMol() {
            return wholemol;
        }




        /**
         * Global-to-local lookup for this fragment, filled on first request by getAtomsInv.
         */
        private int[] atomsInv = null;

        /**
         * Retrieves the atoms inverse vector. The returned vector
         * indexed by global atom indices and results for each global
         * molecular atom for its index in the given build
         * (or negative for not present).
         */
        @Override
        public int[] getAtomsInv() {
            if (atomsInv == null) {
                // genInverse is sized by the whole molecule's atom count, so the array can be
                // indexed by any global atom.
                atomsInv = U.genInverse(getAtoms(), getMol().a);
            }
            return atomsInv;
        }





        /**
         * Adds the neighbours of the non-anchors as anchors, and turns
         * anchors with more than one non-anchor neighbour into
         * non-anchors, until nothing changes.
         */
        void addAndCheckAnchors() {
            // Runs until nothing changes. In the first pass, each neighbour of a non-anchor that
            // is not yet in atoms becomes an anchor. In the second pass, an anchor touching two or
            // more non-anchors is promoted to non-anchor, and the loop repeats so that its own
            // neighbours become anchors.
            final int[][] ctab = wholemol.ctab;

            boolean newloop = true;
            while (newloop) {
                newloop = false;

                // Example: for non-anchors {0, 1} and an atom 2 bonded to both, 2 first enters as
                // an anchor, is promoted in the second pass, and its remaining neighbours become
                // anchors in the next round.
                for (int j = 0; j < nonanchors.getWeight(); j++) {
                    final int ca = nonanchors.get(j);
                    for(int k = 0; k < ctab[ca].length; k++) {
                        final int ac = ctab[ca][k];
                        if (!atoms.contains(ac)) {
                            anchors.add(ac);
                            atoms.add(ac);
                        }
                    }
                }


                // Check deactivated anchors
                for (int j = 0; j < anchors.getWeight(); j++) {
                    final int ca = anchors.get(j);
                    int count = 0;
                    for(int k = 0; k < ctab[ca].length; k++) {
                        final int ac = ctab[ca][k];
                        if (nonanchors.contains(ac)) {
                            count++;
                        }
                    }

                    // An anchor with no non-anchor neighbour only produces a warning; it stays in
                    // the anchor set.
                    if (count == 0) {
                        System.err.println("Warning! Disconnected anchor!");
                    }

                    else if (count > 1) {
                        // Promotion moves the atom between the two sets but leaves it in atoms.
                        // Atoms only ever move from anchor to non-anchor, so the loop ends.
                        anchors.clear(ca);
                        nonanchors.add(ca);
                        newloop = true;
                    }
                }
            }

        }



        public BuildFrag(IntSet setsNonAnchors, myMolecule wholemol,
            StereoCriteriaList stereo) {

            // Copy the non anchors, it will be modified
            atoms               = new IntSet(wholemol.a, setsNonAnchors.get());
            anchors             = new IntSet(wholemol.a);
            this.nonanchors     = setsNonAnchors;
            this.wholemol       = wholemol;
            this.wholestereo    = stereo;
            // The seed holds only non-anchors, so expansion is needed here to add the border
            // anchors.
            addAndCheckAnchors();

        }

        /** Adds a single atom */
        public void addAtom(int a) {
            // Turns a into a non-anchor, dropping it from the anchors if it was one, then expands
            // again so its neighbours become anchors. checkOverlappingAnchors grows hyperfragments
            // this way.
            atoms.add(a);
            nonanchors.add(a);
            anchors.clear(a);
            addAndCheckAnchors();
        }




        public BuildFrag(IntSet atoms, IntSet anchors, IntSet nonanchors,
            myMolecule wholemol,
            StereoCriteriaList stereo) {

            // The three sets are taken as given and are not expanded, so the caller must pass sets
            // that already agree with each other; the BuildSequence constructor passes the sets it
            // has already filled.
            this.atoms          = atoms;
            this.anchors        = anchors;
            this.nonanchors     = nonanchors;
            this.wholemol       = wholemol;
            this.wholestereo    = stereo;
            new IntSet(4);

        }

        @Override
        public int[] getAtoms() {
            return atoms.get();
        }

        @Override
        public int[] getAnchAtoms() {
            return anchors.get();
        }

        /**
         * Returns the live set rather than an array, so later addAtom calls show up in contains
         * checks made through it.
         */
        public IntSet getAnchSet() {
            return anchors;
        }

        @Override
        public int[] getNonAnchAtoms() {
            return nonanchors.get();
        }

        @Override
        public int getAtomCount() {
            // Counts anchors as well as non-anchors; the fuse scoring and the size buckets of
            // lookForProxy use this total.
            return atoms.getWeight();
        }





        @Override
        public void printout(debugPrintout debug, myMolecule m) {
            // The molecule argument may be null, in which case only the three text lines are
            // printed.
            debug.printB("Fragment build");
            debug.println("getAtoms(): " + U.sel(getAtoms()));
            debug.println("getAnchAtoms(): " + U.sel(getAnchAtoms()));
            debug.println("getNonAnchAtoms(): " + U.sel(getNonAnchAtoms()));
            if (m != null) {
                m.placeApplets("Fragment atoms", new String[] {
                    U.sel(getAtoms()),
                    U.sel(getNonAnchAtoms()),
                    U.sel(getAnchAtoms())}, new String[] {"Total atoms",
                    "Non-anchors", "Anchors"});
            }
        }




        /** The stereo check list for the whole fragment */
        private StereoCriteriaList wholestereo  = null;

        @Override
        public StereoCriteriaList getWholeStereo() {
            return wholestereo;
        }
    }




    /**
     * Proxy fragment for the same symmetry equivalent
     * other fragment.
     */
    public static class ProxyBuild extends Build {

        /** The list of the atoms */
        private int[] atoms;


        /** The list of the anchor atom indices */
        private int[] anch;


        /** The list of non-anchor atoms. */
        private int[] nanch;


        /** The local atom inverse; 0 based */
        private int[] atomsInv      = null;

        /** Permutation vector. Converts from original atom indices
         * to base frag atom indices. */
        private int[] atomperm      = null;


        /** The atom count; same as atoms.length */
        private int atomct;


        /** The local molecule */
        private myMolecule mol;



        /** The base build */
        private Build base = null;


        /** The new non-equivalent build; orig.getParent has to be
        Fuse and points to this. */
        private Build orig = null;


        /** The base build */
        public Build getBase() {
            return base;
        }


        /** Permutation vector. Converts from original atom indices
         * to base frag atom indices. So swap between original
         * frag indices and base frag indices. */
        public int[] getAtomperm() {
            return atomperm;
        }


        /** The orig frag build */
        public Build getOrig() {
            return orig;
        }


        /** Constructs proxy for a given base */
        public ProxyBuild(Build base, Build orig,
                int[] atomperm,
                int[] atoms, int[] anchors, int[] nonanchors) {

            // The lists are those of orig, while the molecule, the stereo list and the printed
            // base come from base.
            this.atoms      = atoms;
            this.anch       = anchors;
            this.nanch      = nonanchors;
            mol             = base.getMol();
            atomct          = atoms.length;
            this.atomperm   = atomperm;
            this.base       = base;
            // The parent is taken from base. On a freshly created proxy the guard in setParent
            // never fires, because its own parent is still null.
            setParent(base.getParent());
            this.orig       = orig;
        }





        /** The list of the atoms */
        @Override
        public int[] getAtoms() {
            return atoms;
        }


        /** The list of the anchor atom indices. */
        @Override
        public int[] getAnchAtoms() {
            return anch;
        }


        /** The list of non-anchor atoms. */
        @Override
        public int[] getNonAnchAtoms() {
            return nanch;
        }


        /** The local atom inverse; 0 based */
        @Override
        public int[] getAtomsInv() {
            if (atomsInv == null) {
                // The inverse is built from orig's atom list, so local indices follow orig's
                // order. atomperm then carries them over to base's fragment order.
                atomsInv = U.genInverse(getAtoms(), getMol().a);
            }
            return atomsInv;
        }


        /** The atom count; same as atoms.length */
        @Override
        public int getAtomCount() {
            // Fixed at construction as the length of the atom array passed in.
            return atomct;
        }



        /** The local molecule */
        @Override
        public myMolecule getMol() {
            return mol;
        }


        @Override
        public void printout(debugPrintout debug, myMolecule m) {
            debug.printB("Proxy build");
            debug.println("getAtoms(): " + U.sel(getAtoms()));
            debug.println("getAnchAtoms(): " + U.sel(getAnchAtoms()));
            debug.println("getNonAnchAtoms(): " + U.sel(getNonAnchAtoms()));
            debug.println("atomperm: " + U.sel(atomperm));
            if (m != null) {
                m.placeApplets("Fragment atoms", new String[] {
                    U.sel(getAtoms()),
                    U.sel(getNonAnchAtoms()),
                    U.sel(getAnchAtoms())}, new String[] {"Total atoms",
                    "Non-anchors", "Anchors"});
            }
            // The base build is printed one level deeper under the proxy's own lists.
            debug.incLevel("Base build");
            getBase().printout(debug, m);
            debug.decLevel();
        }


        @Override
        public StereoCriteriaList getWholeStereo() {
            // A proxy has no list of its own; it always answers with its base's list.
            return base.getWholeStereo();
        }

    }




    /**
     * Simple temporary build. For non-atom fragments.
     */
    public static class SimpleBuild extends Build {

        /** The list of the atoms */
        private int[] atoms;

        /** The list of the anchor atom indices */
        private int[] anch;

        /** The list of non-anchor atoms. */
        private int[] nanch;

        /** The local atom inverse; 0 based */
        private int[] atomsInv      = null;

        /** The atom count; same as atoms.length */
        private int atomct;

        /** The local molecule */
        private myMolecule mol;


        /** This build is part of a command; point to this command if
        it is possible. */
        BuildCommand otherCommand = null;

        /** Retrieves other command */
        public BuildCommand getOtherCommand() {
            return otherCommand;
        }

        /** Sets other command */
        public void setOtherCommand(BuildCommand cmd) {
            this.otherCommand = cmd;
        }


        /** The stereo check list for the whole fragment */
        private StereoCriteriaList wholeStereo = null;


        /** Constructs object from atom set */
        public SimpleBuild(int[] atoms, int[] anchors, int[] nonanchors,
                myMolecule m, StereoCriteriaList stereo) {
            // The arrays are kept as passed, and the count is taken from atoms once.
            this.atoms      = atoms;
            this.anch       = anchors;
            this.nanch      = nonanchors;
            this.mol        = m;
            atomct          = atoms.length;
            wholeStereo     = stereo;
        }

        /** The list of the atoms */
        @Override
        public int[] getAtoms() {
            return atoms;
        }


        /** The list of the anchor atom indices */
        @Override
        public int[] getAnchAtoms() {
            return anch;
        }


        /** The list of non-anchor atoms. */
        @Override
        public int[] getNonAnchAtoms() {
            return nanch;
        }


        /** The local atom inverse; 0 based */
        @Override
        public int[] getAtomsInv() {
            if (atomsInv == null) {
                atomsInv = U.genInverse(getAtoms(), getMol().a);
            }
            return atomsInv;
        }


        /** The atom count; same as atoms.length */
        @Override
        public int getAtomCount() {
            return atomct;
        }


        /** The local molecule */
        @Override
        public myMolecule getMol() {
            return mol;
        }


        @Override
        public void printout(debugPrintout debug, myMolecule m) {
            debug.printB("Simple build");
            debug.println("getAtoms(): " +
                    U.sel(getAtoms()));
            debug.println("getAnchAtoms(): " + U.sel(getAnchAtoms()));
            debug.println("getNonAnchAtoms(): " + U.sel(getNonAnchAtoms()));
            if (m != null) {
                m.placeApplets("Fragment atoms", new String[] {
                    U.sel(getAtoms()),
                    U.sel(getNonAnchAtoms()),
                    U.sel(getAnchAtoms())}, new String[] {"Total atoms",
                    "Non-anchors", "Anchors"});
            }
        }

        /** Sets empty stereo */
        public void setEmptyStereo() {
            // Replaces the whole-molecule list with a new StereoCriteriaList; getWholeStereo
            // returns it from then on.
            wholeStereo = new StereoCriteriaList(1);
        }


        /** The stereo check list for the whole fragment */
        @Override
        public StereoCriteriaList getWholeStereo() {
            return wholeStereo;
        }

    }




    /**
     * Stores a single (non-directed) fuse.
     *
     */
    public static class BuildFuse extends Build {

        /** First fragment */
        Build frag1;

        /** Second fragment */
        Build frag2;


        // The union set of atoms
        int[] atoms         = null;

        /** Fragment anchors */
        int[] anchors       = null;

        /** Non-anchor atoms shared by frag1 and frag2 */
        int[] fuseatoms     = null;

        /** Anchors of frag1 which are atoms of frag2 */
        int[] anchors1      = null;

        /** Anchors of frag2 which are atoms of frag1 */
        int[] anchors2      = null;

        /** Non-anchors */
        int[] nonAnchors    = null;

        /** Anchors and fuse atoms together */
        int[] fuseInvolvedAtoms = null;

        /** Retrieves the atoms involved into fuse, including anchors */
        public int[] getFuseInvolvedAtoms() {
            // Cached union of the remaining anchors and the shared non-anchors, computed from the
            // two other cached arrays.
            if (fuseInvolvedAtoms == null) {
                fuseInvolvedAtoms = U.or(getAnchAtoms(), getFuseAtoms());
            }
            return fuseInvolvedAtoms;
        }


        /** The molecule as a whole */
        private myMolecule wholemol = null;

        /** Retrieves the query molecule */
        @Override
        public myMolecule getMol() {
            return wholemol;
        }




        private int[] atomsInv      = null;

        /** Retrieves the atom invers vector; 0 based. */
        @Override
        public int[] getAtomsInv() {
            if (atomsInv == null) {
                // Same scheme as the other builds: sized by the whole molecule and built from this
                // fuse's union atom list.
                atomsInv = U.genInverse(getAtoms(), getMol().a);
            }
            return atomsInv;
        }


        public void setFrag1(Build frag1) {
            // Only the child reference changes. Cached arrays such as atoms and anchors are kept;
            // substProxy uses this with a proxy that carries the same atom lists as the child it
            // replaces.
            this.frag1 = frag1;
        }

        public void setFrag2(Build frag2) {
            this.frag2 = frag2;
        }

        public Build getFrag1() {
            return frag1;
        }

        public Build getFrag2() {
            return frag2;
        }

        /**
         * @return   Retrieves the indices which are shared between two
         *           fragments. They are ordered as in the first
         *           fragment.
         */
        public int[] getFuseAtoms() {
            // Keeps frag1's non-anchors that are also non-anchors of frag2, in frag1's order; for
            // frag1 {1, 2, 3, 4} and frag2 {3, 4, 5} the result is {3, 4}. The array is cached.
            if (fuseatoms == null) {
                IntVector ret = new IntVector();
                final int[] atoms1 = frag1.getNonAnchAtoms();
                final int[] atoms2 = frag2.getNonAnchAtoms();
                for(int i = 0; i < atoms1.length; i++) {
                    final int cand = atoms1[i];
                    if (U.contains(atoms2, cand)) {
                        ret.add(cand);
                    }
                }
                fuseatoms  = ret.toArray();
            }
            return fuseatoms;
        }

        @Override
        public int[] getNonAnchAtoms() {
            // The union of both sides' non-anchors, with resolved overlapping anchors appended
            // because they become interior atoms of the fuse. For {0, 1}, {2, 3} and resolved {4},
            // the result is {0, 1, 2, 3, 4}.
            if (nonAnchors == null) {
                final int[] atoms1      = frag1.getNonAnchAtoms();
                final int[] atoms2      = frag2.getNonAnchAtoms();
                nonAnchors  = U.appendUnique(atoms1, atoms2);
                if (resolvedOA != null) {
                    nonAnchors = U.appendUnique(nonAnchors, resolvedOA);
                }
            }
            return nonAnchors;
        }

        @Override
        public int[] getAnchAtoms() {
            // An anchor of either side stays an anchor only if the other side does not hold it as
            // a non-anchor and it is not a resolved overlapping anchor. The contains test keeps an
            // anchor shared by both sides from being listed twice.
            if (anchors == null) {
                IntVector ret = new IntVector();
                final int[] atoms1  = frag1.getNonAnchAtoms();
                final int[] atoms2  = frag2.getNonAnchAtoms();
                final int[] anc1    = frag1.getAnchAtoms();
                final int[] anc2    = frag2.getAnchAtoms();
                // For example, if frag1 has anchors {5, 9} and frag2 holds 5 as a non-anchor, only
                // 9 survives from frag1's side.
                for(int i = 0; i < anc1.length; i++) {
                    if (!U.contains(atoms2, anc1[i]) &&
                            (!isAResolvedOA(anc1[i])) &&
                            !ret.contains(anc1[i])) {
                        ret.add(anc1[i]);
                    }
                }
                for(int i = 0; i < anc2.length; i++) {
                    if (!U.contains(atoms1, anc2[i]) &&
                            (!isAResolvedOA(anc2[i])) &&
                            !ret.contains(anc2[i])) {
                        ret.add(anc2[i]);
                    }
                }
                anchors = ret.toArray();

                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("getAnchAtoms() constructing");
                    CleanArgs.verbose("atoms1: " + U.sel(atoms1));
                    CleanArgs.verbose("atoms2: " + U.sel(atoms2));
                    CleanArgs.verbose("anc1: " + U.sel(anc1));
                    CleanArgs.verbose("anc2: " + U.sel(anc2));
                    CleanArgs.verbose("ResolvedOA: " + U.sel(resolvedOA));
                }

                // TODO disable
                for(int i = 0; i < anchors.length; i++) {
                    // Rechecks the result against resolvedOA and throws IndexOutOfBoundsException
                    // if a resolved atom is still listed.
                    if (isAResolvedOA(anchors[i])) {
                        System.err.println("ERROR! Inconsistency " +
                                "in getAnchAtoms()");
                        throw new IndexOutOfBoundsException();
                    }
                }
            }
            return anchors;
        }

        /**
         * @return   The anchors in frag1 which also appear in the atom
         *           set of frag2.
         */
        public int[] getAnc1() {
            // Unlike getAnchAtoms, this tests against all of frag2's atoms, anchors included.
            // checkOverlappingAnchors clears the cache after it swaps children.
            if (anchors1 == null) {
                IntVector ret = new IntVector();
                final int[] atoms2  = frag2.getAtoms();
                final int[] anc1    = frag1.getAnchAtoms();
                for(int i = 0; i < anc1.length; i++) {
                    final int cand = anc1[i];
                    if (U.contains(atoms2, cand)) {
                        ret.add(cand);
                    }
                }
                anchors1 = ret.toArray();
            }
            return anchors1;
        }

        /**
         * @return   The anchors in frag2 which also appear in the atom
         *           set of frag1.
         */
        public int[] getAnc2() {
            // Mirror of getAnc1: frag2's anchors found anywhere among frag1's atoms, cached until
            // cleared.
            if (anchors2 == null) {
                IntVector ret = new IntVector();
                final int[] atoms1  = frag1.getAtoms();
                final int[] anc2    = frag2.getAnchAtoms();
                for(int i = 0; i < anc2.length; i++) {
                    final int cand = anc2[i];
                    if (U.contains(atoms1, cand)) {
                        ret.add(cand);
                    }
                }
                anchors2 = ret.toArray();
            }
            return anchors2;
        }


        /**
         * @return      Overlapping anchors between two fragments,
         *              whose bases are different.
         */
        int[] getOverlappingAnchors() {
            // Passing this fuse's resolvedOA excludes atoms that are already resolved from the
            // result.
            return calcOverlappingAnchors(getFrag1(), getFrag2(),
                    resolvedOA);
        }


        /**
         * Calculates ghost bonds for near-overlapping system.
         * Ghost bonds are anchor-nonanchor bonds whose anchor belongs
         * to one side only and whose non-anchor belongs to the
         * other side only. They are stored in a table; null
         * if not in the given fuse.
         */
        public static int[][] calcGhsotBonds(Build frag1, Build frag2) {

            // The first pass takes each frag1 anchor that frag2 does not hold at all and records
            // every bond from it to an atom that is a non-anchor of frag2 but not of frag1. The
            // second pass does the same from frag2's side, but stops after the first such bond per
            // anchor. For example, a frag1 anchor 6 bonded to atom 2, which only frag2 holds as a
            // non-anchor, gives {6, 2}.
            final IntSet anc1 = new IntSet(frag1.getAnchAtoms());
            final IntSet anc2 = new IntSet(frag2.getAnchAtoms());
            Vector ret          = null;
            final IntSet atoms1 = new IntSet(frag1.getNonAnchAtoms());
            final IntSet atoms2 = new IntSet(frag2.getNonAnchAtoms());
            // Both builds are assumed to share one molecule; the BuildFuse constructor checks this
            // before calling.
            final myMolecule m  = frag1.getMol();

            // Check anchor - nonhost bonds
            for(int i = 0; i < anc1.getWeight(); i++) {
                final int a = anc1.get(i);

                // Skip if it is in the other side too
                if (anc2.contains(a) ||
                        atoms2.contains(a)) {
                    continue;
                }


                for(int j = 0; j < m.ctab[a].length; j++) {
                    final int nc = m.ctab[a][j];

                    // Only anchor - nonanchor cases
                    if (atoms2.contains(nc)) {

                        // Only if it is not a non-anchor of this side
                        if (atoms1.contains(nc)) {
                            continue;
                        }
                        // Add the bond
                        if(ret == null) {
                            ret = new Vector();
                        }
                        ret.add(new int[] {a, nc});
                    }

                }
            }



            // Check other-anchor cases
            for(int i = 0; i < anc2.getWeight(); i++) {
                final int a = anc2.get(i);
                // Skip if it is in the other side too
                if (anc1.contains(a) ||
                        atoms1.contains(a)) {
                    continue;
                }


                for(int j = 0; j < m.ctab[a].length; j++) {
                    final int nc = m.ctab[a][j];

                    // Only anchor - nonanchor cases
                    if (atoms1.contains(nc)) {
                        // Only if it is not a non-anchor of this side
                        if (atoms2.contains(nc)) {
                            continue;
                        }

                        // Add the bond
                        if(ret == null) {
                            ret = new Vector();
                        }
                        ret.add(new int[] {a, nc});
                        break;
                    }
                }
            }

            // Returns null rather than an empty array when no bond qualified, so callers must test
            // for null.
            if (ret == null){
                return null;
            }

            // Vector to int[][] conversion
            final int[][] ra = new int[ret.size()][];
            for(int i = 0; i < ra.length; i++) {
                ra[i] = (int[]) ret.get(i);
            }
            return ra;
        }





        /**
         * @return       True iff it is a ghost bond.
         */
        public static boolean isGhostBond(int a1, int a2, int[][] ghosts) {
            // Direction does not matter: {a1, a2} and {a2, a1} both match. The table is searched
            // linearly.
            if (ghosts == null) {
                return false;
            }

            for(int i = 0; i < ghosts.length; i++) {
                if ((ghosts[i][0] == a1) &&
                        (ghosts[i][1] == a2)) {
                    return true;
                }
                if ((ghosts[i][0] == a2) &&
                        (ghosts[i][1] == a1)) {
                    return true;
                }
            }
            return false;
        }

        /** Checks ghost bond for this fragment */
        public boolean isGhostBond(int a1, int a2) {
            return isGhostBond(a1, a2, getGhostBonds());
        }


        /**
         * @return   Atoms which appears in both fragments, and has
         *           different anchor bases.
         */
        public static int[] calcOverlappingAnchors(Build frag1, Build frag2,
            int[] resolvedOA) {
            // An overlapping anchor is an anchor of both builds whose base differs between them.
            // Atoms listed in resolvedOA are skipped, and getAnchorBase throws if either side has
            // an ambiguous or missing base.
            final IntSet anc1 = new IntSet(frag1.getAnchAtoms());
            final IntSet anc2 = new IntSet(frag2.getAnchAtoms());
            final BitSet ret = new BitSet();
            for(int i = 0; i < anc1.getWeight(); i++) {
                final int a = anc1.get(i);

                // Skip (resolved) fuses
                if ((resolvedOA != null) &&
                        U.contains(resolvedOA, a)) {
                    continue;
                }

                if (!anc2.contains(a)) {
                    continue;
                }
                if (frag1.getAnchorBase(a) ==
                        frag2.getAnchorBase(a)) {
                    continue;
                }
                ret.set(a);
            }
            return U.collectSets(ret);
        }




        /**
         * Checks overlapping anchors and resolve them by
         * re-organizing children substructures into hyperfrags.
         */
        void checkOverlappingAnchors(Build frag1, Build frag2) {
            // Repeats until no shared anchor has different bases. For the first one found, each
            // side gets a hyperfragment seeded with the anchor and its bases on that side. Side k
            // is then replaced by a fuse of the old side k and its hyperfragment, and the scan
            // restarts on the new children.
            boolean newloop = true;
            while (newloop) {
                newloop     = false;

                // Check for overlapping anchors
                final IntSet anc1       = new IntSet(frag1.getAnchAtoms());
                final IntSet anc2       = new IntSet(frag2.getAnchAtoms());
                final IntSet nanc1      = new IntSet(frag1.getNonAnchAtoms());
                final IntSet nanc2      = new IntSet(frag2.getNonAnchAtoms());

                final debugPrintout debug   = CleanArgs.getDebug();
                // The !newloop test stops the scan right after one split, so the next round starts
                // from the replaced children.
                for(int i = 0; i < anc1.getWeight() && !newloop; i++) {
                    final int a1    = anc1.get(i);

                    // Atom a1 is an overlapping anchor; we split the fragments
                    // into two further hyperfrags
                    if (anc2.contains(a1)) {
                        int b1  = -1;
                        int b2  = -1;
                        // b1 and b2 keep the last neighbour that is a non-anchor on each side, or
                        // -1 if there is none.
                        for(int j = 0; j < wholemol.ctab[a1].length; j++) {
                            if (nanc1.contains(wholemol.ctab[a1][j])) {
                                b1  = wholemol.ctab[a1][j];
                            }
                            if (nanc2.contains(wholemol.ctab[a1][j])) {
                                b2  = wholemol.ctab[a1][j];
                            }
                        }

                        // Equal bases, including both being -1, need no split.
                        if (b1 == b2) {    // Same base on both sides
                            continue;
                        }




                        System.err.println("Overlapping anchors!"
                            + a1);
                        if (debug != null) {
                            debug.printBC("Overlapping anchors: " + a1);
                        }

                        // Each seed contains the overlapping anchor itself plus its neighbours
                        // that are non-anchors on the matching side.
                        final BitSet bases1 = new BitSet();
                        final BitSet bases2 = new BitSet();


                        // TODO: possible nearby double bond anchors
                        bases1.set(a1);
                        bases2.set(a1);

                        final IntSet fa1    = new IntSet(frag1.getNonAnchAtoms());
                        final IntSet fa2    = new IntSet(frag2.getNonAnchAtoms());

                        for(int j = 0; j < wholemol.ctab[a1].length; j++) {
                            if (fa1.contains(wholemol.ctab[a1][j])) {
                                bases1.set(wholemol.ctab[a1][j]);
                            }
                            if (fa2.contains(wholemol.ctab[a1][j])) {
                                bases2.set(wholemol.ctab[a1][j]);
                            }
                        }



                        if (debug != null) {
                            debug.println("Bases1: ");
                            debug.printVector(U.collectSets(bases1));
                            debug.println("Bases2: ");
                            debug.printVector(U.collectSets(bases2));

                        }

                        // Hyperfragments
                        final BuildFrag hf1 = new BuildFrag(new IntSet(wholemol.a,
                            U.collectSets(bases1)), wholemol,
                            getWholeStereo());
                        final BuildFrag hf2 = new BuildFrag(new IntSet(wholemol.a,
                            U.collectSets(bases2)), wholemol,
                            getWholeStereo());

                        // Identifying further anchors
                        boolean newloop2 = true;
                        // Any original anchor of frag1 that is also an anchor of hf1 but has a
                        // different base there is added to hf1 as a non-anchor; this repeats until
                        // nothing changes. getAnchorBase throws here if an anchor of hf1 has no
                        // single base.
                        while (newloop2) {
                            newloop2    = false;
                            for(int j = 0; j < anc1.getWeight(); j++) {
                                final int a = anc1.get(j);
                                if (hf1.getAnchSet().contains(a)) {
                                    if (hf1.getAnchorBase(a) !=
                                            frag1.getAnchorBase(a)) {
                                        hf1.addAtom(anc1.get(j));
                                        newloop2        = true;
                                        if (debug != null) {
                                            debug.println("Add to hf1: " + anc1.get(j));
                                        }
                                    }

                                }
                            }
                        }

                        newloop2 = true;
                        while (newloop2) {
                            newloop2    = false;
                            for(int j = 0; j < anc2.getWeight(); j++) {
                                final int a = anc2.get(j);
                                if (hf2.getAnchSet().contains(a)) {
                                    if (hf2.getAnchorBase(a) !=
                                            frag2.getAnchorBase(a)) {
                                        hf2.addAtom(anc2.get(j));
                                        newloop2        = true;
                                        if (debug != null) {
                                            debug.println("Add to hf2: " + anc2.get(j));
                                        }
                                    }
                                }
                            }
                        }


                        if (debug != null) {
                            debug.incLevel("Frag1");
                            frag1.printout(debug, wholemol);
                            debug.decLevel();
                            debug.incLevel("HF1");
                            hf1.printout(debug, wholemol);
                            debug.decLevel();
                            debug.incLevel("Frag2");
                            frag2.printout(debug, wholemol);
                            debug.decLevel();
                            debug.incLevel("HF2");
                            hf2.printout(debug, wholemol);
                            debug.decLevel();

                        }


                        // These lines always print to the error stream, whether or not debugging
                        // is on.
                        System.err.print("    HF1.anchors = ");
                        for(int j = 0; j < hf1.getAnchAtoms().length; j++) {
                            System.err.print(hf1.getAnchAtoms()[j] + " ");
                        } System.err.println();

                        System.err.print("    HF1.nanchs   = ");
                        for(int j = 0; j < hf1.getNonAnchAtoms().length; j++) {
                            System.err.print(hf1.getNonAnchAtoms()[j] + " ");
                        } System.err.println();


                        System.err.print("    frag1.anchors = ");
                        for(int j = 0; j < frag1.getAnchAtoms().length; j++) {
                            System.err.print(frag1.getAnchAtoms()[j] + " ");
                        } System.err.println();


                        System.err.println("Create fuse1");
                        // Each nested fuse runs its own constructor, including its own overlap
                        // check, before it is adopted below.
                        final BuildFuse nf1 = new BuildFuse(frag1, hf1);
                        System.err.println("Returned.");
                        System.err.println("Create fuse2");
                        final BuildFuse nf2 = new BuildFuse(frag2, hf2);
                        System.err.println("Returned.");

                        // The parameters are rebound so the next round checks the new children,
                        // and the children are adopted with setParentForced.
                        frag1   = nf1;
                        this.frag1  = frag1;
                        this.frag1.setParentForced(this);


                        frag2   = nf2;
                        this.frag2  = frag2;
                        this.frag2.setParentForced(this);



                        newloop = true;
                        // The cached side-anchor lists depend on the children, so they are cleared
                        // to be rebuilt from nf1 and nf2.
                        anchors1 = null;
                        anchors2 = null;




                    }
                }
            }
        }


        /**
         * Redirection fuse.
         */
        BuildFuse redirect      = null;


        /** @return  The redirection fuse. */
        public BuildFuse getRedirect() {
            return redirect;
        }






        /** Fragment to fragment overlapping anchors resolved in this
        fuse; their anchor bases differ in frag1 and frag2. */
        int[] resolvedOA        = null;


        /** Sets resolved OA atoms for this fuse. */
        public void setResolvedOA(int[] resolvedOA) {
            // The array must not be null and both children must already be set. It is stored
            // first, then each atom's base is compared on the two sides; equal bases throw
            // IndexOutOfBoundsException, leaving the array stored.
            this.resolvedOA         = resolvedOA;

            // OA sanity check
            for(int i = 0; i < resolvedOA.length; i++) {
                final int oai   = resolvedOA[i];
                final int oaib1 = frag1.getAnchorBase(oai);
                final int oaib2 = frag2.getAnchorBase(oai);

                if (oaib1 == oaib2) {
                    System.err.println("ERROR! Inconsistency " +
                            "in setResolvedOA()");
                    throw new IndexOutOfBoundsException();
                }
            }
        }

        /** Retrieves resolved OA atoms for this fuse. */
        public int[] getResolvedOA() {
            return resolvedOA;
        }

        /** True iff this is a resolved OA atom. */
        public boolean isAResolvedOA(int a) {
            // A fuse without resolved atoms treats every atom as unresolved.
            if (resolvedOA == null) {
                return false;
            }
            return U.contains(resolvedOA, a);
        }



        /** Ghost bonds stored int the fuse */
        int[][] ghostBonds = null;


        /** Sets the ghost bond */
        public void setGhostBonds(int[][] ghostBonds) {
            this.ghostBonds = ghostBonds;
        }


        /** Retrieves the ghost bond */
        public int[][] getGhostBonds() {
            return ghostBonds;
        }



        /**
         * Adopts two children into a fuse. If overlapping anchors are found and none were passed
         * in, an inner fuse resolving them is built first, a single-atom fragment is fused on for
         * each such atom, and the children of the last fuse are taken over. Ghost bonds are
         * recorded next, and finally each anchor's base is checked to be one of the non-anchors.
         */
        public BuildFuse(Build frag1, Build frag2, int[] resolvedOA) {
            wholemol = frag1.getMol();
            // resolvedOA must be stored before anything calls getAnchAtoms or getNonAnchAtoms,
            // because both caches read it on first use.
            this.resolvedOA = resolvedOA;

            final debugPrintout debug  = CleanArgs.getDebug();
            if (debug != null) {
                debug.printBC("FragFrag fuse init");
                wholemol.placeApplets("descriptors ",
                    new String[] {
                    U.sel(frag1.getNonAnchAtoms()),
                    U.sel(frag1.getAnchAtoms()),
                    U.sel(frag1.getAtoms()),
                    U.sel(frag2.getNonAnchAtoms()),
                    U.sel(frag2.getAnchAtoms()),
                    U.sel(frag2.getAtoms())
                },
                new String[] {
                    "Frag1 non anchors",
                    "Frag1 anchors",
                    "Frag1 atoms",
                    "Frag2 non anchors",
                    "Frag2 anchors",
                    "Frag2 atoms"
                });
            }


            // Both children must refer to the same molecule object; otherwise
            // UnsupportedOperationException is thrown.
            if (frag1.getMol() != frag2.getMol()) {
                System.err.println("Inconsystency error: frag1.getMol() != frag2.getMol()");
                throw new UnsupportedOperationException();
            }

            // ===================== Overlapping fragment check ======================
            int[] oa    = null;

            // Detection only runs when no resolved atoms were passed in. The inner call below
            // passes oa, so it ends in the else branch and the recursion stops after one level.
            if ((resolvedOA == null) ||
                    (resolvedOA.length == 0)) {
                if (debug != null) {
                    debug.println("Check overlapping anchors");
                }
                oa = calcOverlappingAnchors(frag1, frag2, null);
            }
            if ((oa != null) && oa.length != 0) {
                if (debug != null) {
                    wholemol.placeApplet("Overlapping anchors",
                            U.sel(oa));
                    debug.printVector(oa);
                }

                // Fuse introducing all OA atoms as similar ones
                if (debug != null) {
                    debug.incLevel("Construct OA fuse");
                }
                // The inner fuse treats every atom of oa as resolved: they are left out of its
                // anchors and added to its non-anchors.
                BuildFuse b = new BuildFuse(frag1, frag2, oa);
                if (debug != null) {
                    debug.decLevel();
                }

                // Construct hierarchical fuses
                if (debug != null) {
                    debug.println("Iterative add single atoms");
                }
                // For each overlapping atom, a single-atom fragment (whose neighbours become
                // anchors) is fused onto b. For oa {7, 11} the chain is ((frag1+frag2 resolved) +
                // {7}) + {11}. Each of these fuses is built with resolvedOA null, so each runs its
                // own overlap check.
                for(int i = 0; i < oa.length; i++) {
                    if (debug != null) {
                        debug.incLevel("Add atom " + oa[i]);
                        debug.println("Construct atom fragment");
                    }
                    Build boa = new BuildFrag(new IntSet(new int[] {oa[i]}),
                            getMol(), b.frag1.getWholeStereo());

                    if (debug != null) {
                        debug.println("Construct fuse");
                    }
                    b = new BuildFuse(b, boa);
                    if (debug != null) {
                        debug.decLevel();
                    }
                }
                // This fuse takes over the two children of the last chained fuse: the previous
                // fuse and the last single-atom fragment. It thereby takes the place of b at the
                // top.
                FuseRes: {
                    this.frag1  = b.getFrag1();
                    this.frag1.setParentForced(this);
                    this.frag2  = b.getFrag2();
                    this.frag2.setParentForced(this);
                }
            }
            else {
                if (debug != null) {
                    debug.println("No overlapping anchors or " +
                        "they are resolved");
                }
                // Nothing to resolve, so the two arguments become the children directly.
                this.frag1  = frag1;
                this.frag1.setParentForced(this);
                this.frag2  = frag2;
                this.frag2.setParentForced(this);
            }

            // ===================== Ghost bond check ================================
            final int[][] ghosts    = calcGhsotBonds(getFrag1(), getFrag2());
            if ((ghosts != null) && (ghosts.length > 0)) {
                setGhostBonds(ghosts);
                if (debug != null) {
                    final String[] s    = new String[ghosts.length];
                    for(int i = 0; i < ghosts.length; i++) {
                        s[i]    = U.sel(ghosts[i]);
                    }
                    wholemol.placeApplets("Ghost bonds", s);
                }
            }


            // ================== Top of constructor consistency chech ===============
            // Consistency check; anchor bases should be non-anchors
            final int[] anchors     = getAnchAtoms();
            // getAnchorBase already throws on a missing or ambiguous base; this adds the rule that
            // the base must be one of this fuse's non-anchors.
            final int[] nonAnchors  = getNonAnchAtoms();
            for(int i = 0; i < anchors.length; i++) {
                final int ab    = getAnchorBase(anchors[i]);
                if (!U.contains(nonAnchors, ab)) {
                    System.err.println("Consistency error in BuildFuse: " +
                            "anchor base not a member");
                    throw new IndexOutOfBoundsException();
                }
            }


            // Place verbose table
            if (debug != null) {
                // Debug table listing this fuse's atom groups next to the atoms of each child.
                final String[] sels = new String[] {
                    U.sel(getAtoms()),
                    U.sel(getAnchAtoms()),
                    U.sel(getNonAnchAtoms()),
                    U.sel(getFuseAtoms()),
                    U.sel(getFrag1().getAtoms()),
                    U.sel(getFrag2().getAtoms())
                };
                final String[] desc = new String[] {
                    "Atoms",
                    "Anchors",
                    "Non Anchors",
                    "Fuse Atoms",
                    "Frag1atoms",
                    "Frag2Atoms"
                };

                getMol().placeApplets("Fuse tables", sels, desc);
            }

        }







        /**
         * The fuse is build for the given arguments. Overlapping
         * anchors with different bases are resolved by further fuses.
         */
        public BuildFuse(Build frag1, Build frag2) {
            // Passing null enables overlap detection; this is the constructor used by the fuse
            // loop.
            this(frag1, frag2, null);
        }




        /** Constructs if required and returns the atom array */
        @Override
        public int[] getAtoms() {
            // Cached union of both children's atoms, frag1's atoms first.
            if (atoms == null) {
                atoms       = frag1.getAtoms();
                final int[] aa2 = frag2.getAtoms();
                atoms       = U.appendUnique(atoms, aa2);
            }
            return atoms;
        }

        /** Constructs if required and returns the atom count */
        @Override
        public int getAtomCount() {
            // Makes sure the union has been built; the count includes anchors.
            if (atoms == null) {  // TODO: atomCount
                atoms       = getAtoms();
            }
            return atoms.length;
        }


        @Override
        public void printout(debugPrintout debug, myMolecule m) {
            // Prints this fuse, then each child recursively inside an HTML list built through
            // debug.print.
            debug.printB("FUSE build");
            debug.println("getAtoms(): " + U.sel(getAtoms()));
            debug.println("getFuseAtoms(): " + U.sel(getFuseAtoms()));
            debug.println("getAnchAtoms(): " + U.sel(getAnchAtoms()));
            debug.println("getNonAnchAtoms(): " + U.sel(getNonAnchAtoms()));
            debug.println("getAnc1(): " + U.sel(getAnc1()));
            debug.println("getAnc2(): " + U.sel(getAnc2()));
            if (resolvedOA != null) {
                debug.println("Resolved OA: " + U.sel(resolvedOA));
            }
            if (ghostBonds != null) {
                debug.println("Ghost bonds present.");
            }
            if (m != null) {
                m.placeApplets("Atoms", new String[] {
                    U.sel(getAtoms()),
                    U.sel(getNonAnchAtoms()),
                    U.sel(getFuseAtoms()),
                    U.sel(getAnchAtoms()),
                    U.sel(getAnc1()),
                    U.sel(getAnc2())
                }, new String[] {
                    "Total", "Non anchors", "Fuse", "Remaining anch",
                    "Anch1", "Anch2"
                });
                if ((ghostBonds != null) &&
                        (ghostBonds.length > 0)) {
                    final String[] s = new String[ghostBonds.length];
                    for(int i = 0; i < ghostBonds.length; i++) {
                        s[i] = U.sel(ghostBonds[i]);
                    }
                    getMol().placeApplets("Ghost bonds", s);
                }
            }
            debug.print("<UL><LI>"); frag1.printout(debug, m);
            debug.print("<LI>"); frag2.printout(debug, m);
            debug.print("</UL>");

        }





        /** Set to empty stereo set */
        private StereoCriteriaList emptyStereo      = null;

        /** Sets stereo to empty */
        public void setEmptyStereo() {
            emptyStereo = new StereoCriteriaList(1);
        }


        /** The stereo check list for the whole fragment */
        @Override
        public StereoCriteriaList getWholeStereo() {
            // An empty list set through setEmptyStereo overrides the inherited one; otherwise
            // frag1's list is returned.
            if (emptyStereo  != null) {
                return emptyStereo;
            }
            return frag1.getWholeStereo();
        }

    }


    /**
     * Shows the given sets, for debugging
     * purposes. Print out nothing if debug is null.
     */
    private void printSets(debugPrintout debug, myMolecule m,
        int setCount,
        IntSet[] setsAtoms, IntSet[] setsNonAnchors, IntSet[] setsAnchors) {
        // Lays out three debug entries per set, in the order atoms, non-anchors, anchors.
        if (debug == null) {
            return;
        }

        final String[] sels     = new String[3 * setCount];
        final String[] descs    = new String[3 * setCount];
        for(int i = 0; i < setCount; i++) {
            sels[3 * i + 0]     = U.sel(setsAtoms[i].get());
            descs[3 * i + 0]    = "Set " + i + " atoms";
            sels[3 * i + 1]     = U.sel(setsNonAnchors[i].get());
            descs[3 * i + 1]    = "Set " + i + " non-anchors";
            sels[3 * i + 2]     = U.sel(setsAnchors[i].get());
            descs[3 * i + 2]    = "Set " + i + " anchors";
        }
        m.placeApplets("Identified sets", sels, descs);
    }


    /**
     * Recursively walk down the tree and adds or removes the fragment
     * elements, by doAdd and doRemove.
     * Add and remove flag should not be set to the same time.
     */
    private static void traverseTree(
            Build b,
            Vector[] v,
            boolean skipfirst,
            boolean doAdd,
            boolean doRemove, debugPrintout debug,
            CleanSettings settings) {

            // Recursive traversal
            if (b instanceof BuildFuse) {
                // Children are visited before the node itself, so a whole subtree is handled by
                // one call. ProxyBuild and BuildFrag count as leaves.
                if (debug != null) {
                    debug.println("Traverse down");
                }

                final BuildFuse bf = (BuildFuse) b;
                traverseTree(bf.getFrag1(), v, false, doAdd, doRemove, debug, settings);
                traverseTree(bf.getFrag2(), v, false, doAdd, doRemove, debug, settings);

            }

            // skipfirst only applies to the node passed in; the recursive calls pass false, so the
            // root itself is the only node skipped.
            if (skipfirst) {
                return;
            }


            // Builds are bucketed by their atom count, anchors included. A build as large as the
            // whole molecule is skipped, which also keeps siz below the length of v, since v has
            // one slot per atom.
            final int siz = b.getAtomCount();
            if (siz >= b.getMol().a) {
                return;   // Full structure: skip
            }

            if (v[siz] == null) {
                v[siz] = new Vector();
            }

            // TODO: Skip parametrized fragments

            // Add the element
            if (doAdd) {

                // Calling isFragmentStereoSpecified builds and caches each visited build's
                // projected stereo list. Only builds with no specified fragment stereo are
                // collected.
                if (b.isFragmentStereoSpecified(settings)) {
                } else {
                    v[siz].add(b);
                }
            }


            // Remove the element
            if (doRemove) {
                // Removal takes out the node and, through the recursion above, every build of its
                // subtree.
                v[siz].remove(b);
            }

            if (doAdd == doRemove) {
                System.err.println("Warning! doAdd==doRemove.");
            }
    }




    /** Substitutes equivalent branch by a proxy. Removes the original
    * fragment, and sets the proxy in the builds; connectivity preserve.
    * The src and dst consecutive 1-1 mapping is assumed.
    */
    private static void substProxy(Build orig, Build base,
            Substructure3DSearch search) {

        // Without a search result, orig is its own base and local atom i maps to i. Otherwise the
        // search result gives, for each local atom of orig, its index in base's fragment.
        int[] atomPerm  = null;
        if (search == null) {
            if (orig != base) {
                System.err.println("Warning! orig != base");
            }
            atomPerm    = U.gen(orig.getAtomCount());
        } else {
            if (orig == base) {
                System.err.println("Warning! orig == base");
            }
            atomPerm    = search.getResult();
        }

        // The base's stereo check is switched off before the proxy that points to it is created.
        base.setSkipStereoCheck();
        final Build prox = new ProxyBuild(base, orig,
            atomPerm,
            orig.getAtoms(),
            orig.getAnchAtoms(),
            orig.getNonAnchAtoms());
        // The topology check uses the fragment molecules, where anchors appear as hydrogens; it
        // throws on the first atom that does not match.
        verifyAutoeqTopology(orig.getFragMol(),
            base.getFragMol(),
            atomPerm);


        // The parent must be read before unlinkParent. In the identity call, orig and base are the
        // same object, and unlinking first would leave getParent returning null. The cast assumes
        // orig hangs under a fuse.
        final BuildFuse f   = (BuildFuse) orig.getParent();

        // The base loses its tree parent and is reachable from then on only through the proxy.
        base.unlinkParent();

        // Sets the parent's reference to proxy
        if (f.getFrag1().equals(orig)) {
            f.setFrag1(prox);
        }
        else if (f.getFrag2().equals(orig))    {
            f.setFrag2(prox);
        }
        else {
            System.err.println("Consistency error in proxy command substitution");
        }
    }





    /** Compares and asserts mapped topology */
    public static void verifyAutoeqTopology(Molecule mi, Molecule mj, int[] perm) {
        CleanArgs.getDebug();

        // perm[i] gives mj's index for atom i of mi, so perm must cover every atom of mi. Atomic
        // number and bond count must agree, otherwise IndexOutOfBoundsException is thrown.
        for(int i = 0; i < mi.getAtomCount(); i++) {
            final MolAtom ai = mi.getAtom(i);
            final MolAtom aj = mj.getAtom(perm[i]);

            if (ai.getAtno() != aj.getAtno()) {
                System.err.println("mapped atom type mismatch");
                throw new IndexOutOfBoundsException();
            }


            if (ai.getBondCount() != aj.getBondCount()) {
                System.err.println("mapped atom bond count mismatch");
                throw new IndexOutOfBoundsException();
            }
        }
    }



    /**
     * Looks for symmetry equivalent fragments in the build tree,
     * from the largest size down, and replaces them by proxies of
     * the first one in each group. Fragments which have fragment
     * stereo specified are not collected.
     */
    public static void lookForProxy(Build root, CleanSettings settings) {

        // Buckets every non-root build by size, then goes from the largest size down. Within a
        // bucket, the first unmatched build is compared with each later unmatched one, and each
        // match is replaced by a proxy of it. The subtrees of replaced builds are then removed
        // from the smaller buckets, so nothing inside them is matched again.
        final debugPrintout debug = CleanArgs.getDebug();

        if (debug != null) {
            debug.incLevel("Fill frag vector");
        }

        final myMolecule m = root.getMol();

        // Collect frags in size vector
        final Vector[] fragv    = new Vector[m.a];
        // skipfirst excludes the root, since it has no parent fuse whose slot substProxy could
        // change.
        traverseTree(root, fragv, true, true, false, debug, settings);

        if (debug != null) {
            debug.decLevel();
            debug.incLevel("Frag vector");
            for (int i = 0; i < fragv.length; i++) {
                if (fragv[i] == null) {
                    continue;
                }
                debug.printB("Size=" + i);
                final String[] sels = new String[fragv[i].size()];
                for(int j = 0; j < sels.length; j++) {
                    sels[j] = U.sel(((Build)fragv[i].get(j)).getAtoms());
                }
                m.placeApplets("Frags size=" + i, sels);
            }
            debug.decLevel();
            debug.printBC("Start tree matching");
        }



        // Tree matching
        for(int fragsize = fragv.length - 1; fragsize > 0; fragsize--) {


            // A bucket with fewer than two builds cannot form a group.
            if ((fragv[fragsize] == null) ||
                    (fragv[fragsize].size() <= 1)) {
                continue;
            }


            // killed marks builds already placed in a group, so they are neither a source nor a
            // target again.
            final BitSet killed = new BitSet(fragv[fragsize].size());

            if (debug != null) {
                debug.printB("FragSize=" + fragsize);
            }

            ichecker: for(int i = 0; i < fragv[fragsize].size() - 1; i++) {

                if (killed.get(i)) {
                    continue;
                }



                // Create collected array
                final Vector collected = new Vector();

                // Create fragment i as molecule
                final Build ci      = (Build) fragv[fragsize].get(i);
                // Build i's fragment molecule is the search target, and each later build's
                // fragment molecule is tried against it as the query.
                final Molecule mi   = ci.getFragMol();
                final Substructure3DSearch search   =
                        new Substructure3DSearch();
                search.setTarget(mi);
                search.setIgnoreExactMatching(false);

                myMolecule mmi = null;
                if (debug != null) {
                    // Debug display only; the first connected piece of the fragment molecule is
                    // wrapped for drawing.
                    mmi = new myMolecule(mi.findFrags()[0],
                            null, settings);
                    mmi.placeApplet("Fragment mol i");
                }




                for(int j = i + 1; j < fragv[fragsize].size(); j++) {
                    if (killed.get(j)) {
                        continue;
                    }


                    // Create fragment j as molecule
                    final Build cj = (Build) fragv[fragsize].get(j);
                    final Molecule mj   = cj.getFragMol();


                    // Test equivalence
                    search.setQuery(mj);

                    myMolecule mmj = null;
                    if (debug != null) {
                        mmj = new myMolecule(mj.findFrags()[0],
                                null, settings);
                        mmj.placeApplet("Fragment mol j");
                    }
                    // Example: for three size-8 builds 0, 1 and 2 where only 0 matches 2, the
                    // group is {0, 2}. When i reaches 1, build 2 is already killed and is skipped.
                    if (search.findFirst()) {

                        if (debug != null) {
                            debug.incLevel("SAME: " + i + " " + j);
                            m.placeApplets("Frag i and j",
                                new String[] {U.sel(ci.getAtoms()),
                                U.sel(cj.getAtoms())});
                            debug.decLevel();
                        }




                        // On the first match, build i becomes a proxy of itself with the identity
                        // map, so every member of the group, the first included, ends up as a
                        // proxy.
                        if (collected.size() == 0) {
                            killed.set(i);
                            collected.add(ci);
                            substProxy(ci, ci, null);  // Molecules identical, skip remap
                        }

                        collected.add(cj);
                        killed.set(j);
                        // Build j is proxied onto ci using the mapping the search just found.
                        substProxy(cj, ci, search);
                    }
                }


                // Remove obsolete elements
                if (collected.size() != 0) {
                    if (debug != null) {
                        debug.println("Equivalent group");
                    }


                    Build c0    = null;
                    // Member 0 keeps its subtree in the buckets, so sub-branches inside it can
                    // still be matched at smaller sizes. The subtrees of the other members are
                    // removed.
                    for(int j = 0; j < collected.size(); j++) {
                        final Build c   = (Build) collected.get(j);

                        if (debug != null) {
                            debug.incLevel("#" + j);
                            c.printout(debug, m);
                            debug.decLevel();
                        }

                        if (j == 0) {
                            continue;
                        }
                        traverseTree(c, fragv, false, false, true, null, settings);
                    }

                }
            }
        }

    }



    /**
     * Number of filled set slots; it is also the index of the next free slot in the four set
     * arrays.
     */
    int setCount = 0;

    /** Removes indexed set from set vector and rearranges vector */
    void removeSet(int id) {
        // An out-of-range id is ignored. Otherwise the last set moves into slot id: every atom
        // that listed the last id now lists id, and the set contents are copied across. For
        // setCount 5 and id 1, set 4 moves to slot 1 and setCount becomes 4.
        final int lastid = setCount - 1;
        if ((id < 0) ||
                (id > lastid)) {
            return;
        }

        // Remove references from atoms
        for(int i = 0; i < atomToSetsOnly.length; i++) {
            // The id is cleared before the last id is remapped, so an atom in both sets ends up
            // listing id only once.
            atomToSetsOnly[i].clear(id);
            // Remap the last intex id
            if ((id != lastid) &&
                    atomToSetsOnly[i].contains(setCount - 1)) {
                atomToSetsOnly[i].clear(setCount - 1);
                atomToSetsOnly[i].add(id);
            }
        }

        // Move the last element to the removed ID if exists
        setsAtoms[id].removeAll();
        setsAnchors[id].removeAll();
        setsNonAnchors[id].removeAll();
        if (id != lastid) {
            setsAtoms[id]           .add(setsAtoms[lastid].get())           ;
            setsAtoms[lastid].removeAll();

            setsAnchors[id]         .add(setsAnchors[lastid].get())         ;
            setsAnchors[lastid].removeAll();

            setsNonAnchors[id]      .add(setsNonAnchors[lastid].get())      ;
            setsNonAnchors[lastid].removeAll();
        }

        // Decrease the set count
        setCount--;
    }




    /**
     * Extends the atom list with the double-bonded terminal oxygens
     * of the sulfonyl sulfurs in it; returns na itself if there are none.
     */
    private static int[] extendWithSulfonyl(myMolecule m, final int[] na) {

        // A sulfur in the list with exactly four neighbours qualifies only if it has exactly two
        // terminal oxygens bonded to it by double bonds and every other neighbour is already in
        // the list. Its terminal oxygens not yet in the list are then added.
        if (CleanArgs.doVerbose())  {
            CleanArgs.verbose("Extend with sulfonyl: " + U.sel(na));
        }

        BitSet ret  = null;
        for(int i = 0; i < na.length; i++) {
            final int ai = na[i];

            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Atom #" + na[i]);
            }

            // Check sulfur
            if (m.anum[ai] != 16) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("!S");
                }
                continue;
            }

            // Check number of neighbours
            if (m.ctab[ai].length != 4) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("!4neigh.");
                }
                continue;
            }

            // Check neighbours
            int[] nfdbo = new int[2];
            int nfdboc = 0;
            int dboc = 0;
            for(int j = 0; j < m.ctab[ai].length; j++) {
                final int an = m.ctab[ai][j];
                // A neighbour counts when it is oxygen (atomic number 8), has no other neighbour
                // and is double-bonded to the sulfur.
                final boolean dbo   =
                    (m.ctab[an].length == 1) &&
                    (m.anum[an] == 8) &&
                    m.isDouble(ai, an);

                // Neighbour is not on the fragment list
                final boolean nfa   = !U.contains(na, an);

                if (dbo) {
                    dboc++;
                    if (nfa) {
                        if (nfdboc < 2) {
                            nfdbo[nfdboc++] = an;
                        }
                    }
                } else {
                    if (nfa) {
                        // Any outside neighbour that is not such an oxygen pushes the counter to
                        // 100. Later increments only raise it further, so the test against 2 can
                        // never pass for this sulfur.
                        dboc = 100;
                    }
                }
            }


            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("dboc=" + dboc);
            }

            // Example: a ring {3, 4, 5, 6, 7} where sulfur 5 also carries double-bonded terminal
            // oxygens 12 and 13 gives {3, 4, 5, 6, 7, 12, 13}. A methyl on that sulfur instead
            // leaves the ring unchanged.
            if (dboc == 2) {

                // construct the new set
                for(int j = 0; j < nfdboc; j++) {
                    if (ret == null) {
                        ret = new BitSet();
                        U.set(ret, na);
                    }
                    ret.set(nfdbo[j]);
                }
            }
        }


        // Create the new set
        if (ret != null) {
            // A new array is returned only when at least one oxygen was added; otherwise the
            // caller gets the same na array back.
            return U.collectSets(ret);
        }
        else {
            return na;
        }
    }




    /**
     * Generates the build sequence tree for the given molecule.
     */
    public BuildSequence(myMolecule m, StereoCriteriaList stereo,
        CleanSettings settings, boolean lookupFrags) {


        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseInc("Build sequence generation started");
        }


        // The optional stopwatch in the settings brackets the whole construction; it is stopped at
        // the end of the constructor.
        if (settings.OPT_stopper_Buildsequence_construct  != null) {
            settings.OPT_stopper_Buildsequence_construct.start();
        }

        final debugPrintout debug   = CleanArgs.getDebug();
        if (debug != null) {
            debug.printBC("Build sequence init");
        }


        // Fragment store lookup
        Vector availables = null;
        // Stored fragments become the first sets in the order returned. The fuse phase relies on
        // this: BuildFrag i gets availables.get(i) as its other command for every i below the
        // number of stored fragments.
        if (lookupFrags) {
            if (debug != null) {
                debug.incLevel("Stored fragment lookup");
            }

            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Fragment store lookup");
            }
            final FragmentLookup fragmentLookup =
                new FragmentLookup(m, stereo, settings);
            availables  = fragmentLookup.getAvailables();


            if (debug != null) {
                debug.println("Found " + availables.size() +
                        " fragments");
                for(int i = 0; i < availables.size(); i++) {
                    debug.printB("FRAG " + i);
                    final BuildCommand f    = (BuildCommand) availables.get(i);
                    final Build cmd         = f.getCommand();

                    m.placeApplets("Fragment", new String[] {
                        U.sel(cmd.getAtoms()),
                        U.sel(cmd.getAnchAtoms()),
                        U.sel(cmd.getNonAnchAtoms())
                    }, new String[] {"All", "Anchor", "Non anchor"});
                }
            }

            if (debug != null) {
                debug.decLevel();
            }
        }
        else {
            if (debug != null) {
                debug.println("No fragment lookup.");
            }
            // Without lookup an empty vector is used, so the loops over stored fragments below do
            // nothing.
            availables = new Vector();
        }




        final int[][] ctab  = m.getCtab();
        final int[] ba1     = m.getBAtom1();
        final int[] ba2     = m.getBAtom2();
        final int atomct    = ctab.length;
        // Each array has two slots per atom, bounding how many sets can be created. atomToSetsOnly
        // is indexed by atom and holds the ids of sets that contain the atom as a non-anchor.
        atomToSetsOnly      = new IntSet[atomct * 2];
        setsAtoms           = new IntSet[atomct * 2];
        setsAnchors         = new IntSet[atomct * 2];
        setsNonAnchors      = new IntSet[atomct * 2];

        for(int i = 0; i < atomct * 2; i++) {
            atomToSetsOnly[i]   = new IntSet(atomct * 2);
            setsAtoms[i]        = new IntSet(atomct * 2);
            setsAnchors[i]      = new IntSet(atomct * 2);
            setsNonAnchors[i]   = new IntSet(atomct * 2);
        }



        // ================ Add found fragments onto the sets ================
        if (debug != null) {
            debug.printB("Add found fragments");
        }
        for(int i = 0; i < availables.size(); i++) {
            final BuildCommand f   = (BuildCommand) availables.get(i);
            final Build cmd        = f.getCommand();
            // A stored fragment's three atom groups are copied into the next slot, and only its
            // non-anchors are registered in atomToSetsOnly.
            setsAtoms[setCount].add(cmd.getAtoms());
            setsAnchors[setCount].add(cmd.getAnchAtoms());
            setsNonAnchors[setCount].add(cmd.getNonAnchAtoms());
            final int[] nanch = cmd.getNonAnchAtoms();
            for(int j = 0; j < nanch.length; j++) {
                atomToSetsOnly[nanch[j]].add(setCount);
            }
            setCount++;
        }

        if(debug != null) {
            printSets(debug, m, setCount, setsAtoms,
                    setsNonAnchors, setsAnchors);
        }



        // =================== ADD remaining RINGS onto the sets =============
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Add rings");
        }
        final int[][] SSSR =    m.SSSR;

        if (debug != null) {
            debug.incLevel("Add uncovered rings");
        }
        // Rings with more than 10 atoms do not get a set of their own. A ring is also skipped when
        // some existing set already holds all of its atoms as non-anchors.
        ringloop: for(int i = 0; i < SSSR.length; i++) {
            if (SSSR[i].length > 10) {
                continue;
            }

            if (debug != null) {
                debug.println("RING " + i);
            }

            // Check if the whole ring is already covered by a set
            boolean found       = false;
            setsearchloop: for(int j = 0; j < setCount; j++) {
                if (setsNonAnchors[j].contains(SSSR[i])) {
                    found   = true;
                    break setsearchloop;
                }
            }
            if (found) {
                if (debug != null) {
                    debug.println("Ring found in previous sets, skipping ");
                }
                continue ringloop;
            }



            // ring not found
            final int currentset    = setCount++;
            final int[] ering       =
                extendWithSulfonyl(m, SSSR[i]);
            for(int j = 0; j < ering.length; j++) {
                final int ca                = ering[j];
                atomToSetsOnly[ca].add(currentset);
                setsAtoms[currentset].add(ca);
                setsNonAnchors[currentset].add(ca);
            }

            // Same growth rule as BuildFrag.addAndCheckAnchors, but here promoted anchors are also
            // registered in atomToSetsOnly, since they are now non-anchors of this set.
            boolean newloop         = true;
            while (newloop) {
                newloop     = false;

                // Check expand new anchors
                for (int j = 0; j < setsNonAnchors[currentset].getWeight(); j++) {
                    final int ca = setsNonAnchors[currentset].get(j);
                    for(int k = 0; k < ctab[ca].length; k++) {
                        final int ac = ctab[ca][k];
                        if (!setsAtoms[currentset].contains(ac)) {
                            setsAnchors[currentset].add(ac);
                            setsAtoms[currentset].add(ac);
                        }
                    }
                }


                // Check deactivated anchors
                for (int j = 0; j < setsAnchors[currentset].getWeight(); j++) {
                    final int ca = setsAnchors[currentset].get(j);
                    int count = 0;
                    for(int k = 0; k < ctab[ca].length; k++) {
                        final int ac = ctab[ca][k];
                        if (setsNonAnchors[currentset].contains(ac)) {
                            count++;
                        }
                    }

                    // As in addAndCheckAnchors, an anchor without non-anchor neighbours only
                    // produces a warning.
                    if (count == 0) {
                        System.err.println("Warning! Disconnected anchor!");
                    }

                    else if (count > 1) {
                        setsAnchors[currentset].clear(ca);
                        setsNonAnchors[currentset].add(ca);
                        atomToSetsOnly[ca].add(currentset);
                        newloop = true;
                    }
                }
            }
        }

        if (debug != null) {
            printSets(debug, m, setCount, setsAtoms,
                    setsNonAnchors, setsAnchors);
            debug.decLevel();
        }








        // ==================== Other atoms and terminal chains ===========================
        if (debug != null) {
            debug.incLevel("Identify other sets");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify other fragments");
        }
        // Every atom not yet a non-anchor of any set, apart from terminal hydrogens, starts a
        // small set around itself. Its non-hydrogen neighbours join as non-anchors even if they
        // already belong to ring sets, which gives the shared atoms the fuse phase needs.
        for(int i = 0; i < atomct; i++) {
            if (atomToSetsOnly[i].getWeight() != 0) {
                continue;
            }

            // Skip terminal H atoms
            if ((m.anum[i] == 1) &&
                    (m.ctab[i].length == 1)) {
                continue;
            }

            if (debug != null) {
                debug.printBC("Set over atom " + i);
                m.placeApplet("Show atom " + i, "" + i);
            }

            // Put initial set
            int currentset = setCount++;
            // nonanchors counts the non-anchors taken so far, starting with the seed. The initial
            // loop below raises it for every non-hydrogen neighbour without a limit, while later
            // growth stops at 4.
            int nonanchors = 1;
            atomToSetsOnly[i].add(currentset);
            setsAtoms[currentset].add(i);
            setsNonAnchors[currentset].add(i);


            final IntSet wavefront  = new IntSet(atomct);
            final BitSet asAnchor   = new BitSet();

            // Initial wave front
            for(int j = 0; j < ctab[i].length; j++) {
                final int na = ctab[i][j];


                // Terminal hydrogens are queued but marked in asAnchor, so they join as anchors
                // only.
                if ((m.anum[na] == 1) &&
                        (m.ctab[na].length <= 1)) {
                    wavefront.add(na);
                    asAnchor.set(na);
                }

                else {
                    nonanchors++;
                    wavefront.add(na);
                }
            }


            while (wavefront.getWeight() > 0) {

                // Pick current element
                final int basea = wavefront.removeLast();

                // if it is in the anchor array,
                // stop processing (but set as active anchor)
                if (asAnchor.get(basea)){
                    // The check keeps an anchor reached twice from being added twice.
                    if (!setsAtoms[currentset].contains(basea)) {
                        setsAtoms[currentset].add(basea);
                        setsAnchors[currentset].add(basea);
                    }
                    continue;
                }

                // Every atom popped that is not a marked anchor joins the set as a non-anchor and
                // is registered in atomToSetsOnly.
                atomToSetsOnly[basea].add(currentset);
                setsAtoms[currentset].add(basea);
                setsNonAnchors[currentset].add(basea);



                // Stop recursion as terminator?
                boolean terminal = false;
                if (atomToSetsOnly[basea].getWeight() != 0) {
                    terminal = true;
                }
                else if (nonanchors >= 4) {
                    terminal = true;
                }


                if (!terminal) {

                    for(int j = 0; j < ctab[basea].length; j++) {
                        final int a0= ctab[basea][j];

                        // Check if it is marked in current set started already, then skip
                        if (atomToSetsOnly[a0].contains(currentset)) {
                            continue;
                        }


                        if ((m.anum[a0] == 1) &&
                                (m.ctab[a0].length <= 1)) {
                            wavefront.add(a0);
                            asAnchor.set(a0);
                        }
                        else if (nonanchors < 4) {
                            nonanchors++;
                            wavefront.add(a0);
                        }
                    }
                }



                // If terminal, then the neighbours become anchors
                if (terminal) {
                    // Neighbours of a terminal atom not yet in the set become anchors. They are
                    // not registered in atomToSetsOnly, which lists non-anchor membership only.
                    for(int j = 0; j < ctab[basea].length; j++) {
                        final int a0    =ctab[basea][j];
                        if (setsAtoms[currentset].contains(a0)) {
                            continue;
                            // Already in, so we do not double the contribution
                        } else {
                            setsAtoms[currentset].add(a0);
                            setsAnchors[currentset].add(a0);
                        }
                    }
                }
            }
        }

        if(debug != null) {
            printSets(debug, m, setCount, setsAtoms,
                    setsNonAnchors, setsAnchors);
            debug.decLevel();
        }




        // ======================== Add remaining single bonds ===========================
        if(debug != null) {
            debug.incLevel("Add remaining single bonds");
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Add remaining single bonds");
        }
        // Each bond must end up covered. It is covered if both ends are non-anchors of one set,
        // or, when one end is a terminal hydrogen, if the hydrogen is an atom of some set and the
        // other end a non-anchor of that same set.
        for(int i = 0; i < ba1.length; i++) {
            int a1  = ba1[i];
            int a2  = ba2[i];


            // Check if present in any of the sets
            boolean ok  = false;
            if (!ok) {
                final int[] s1  = atomToSetsOnly[a1].get();
                for(int j = 0; j < s1.length; j++) {
                    if (setsNonAnchors[s1[j]].contains(a1) && setsNonAnchors[s1[j]].contains(a2)) {
                        ok  = true;
                        break;
                    }
                }
                if (!ok && (((m.anum[a1] == 1) &&
                            (m.ctab[a1].length == 1)) ||
                        ((m.anum[a2] == 1) &&
                        (m.ctab[a2].length == 1)))) {
                    {
                        // put the terminal hydrogen at a1
                        if ((m.anum[a2] == 1) && (m.ctab[a2].length == 1)) {
                            // The ends are swapped so that a1 is the terminal hydrogen and a2 the
                            // atom whose sets are searched.
                            int tmp     = a2;
                            a2 = a1;
                            a1 = tmp;
                        }
                    }

                    final int[] s2  = atomToSetsOnly[a2].get();
                    for(int j = 0; j < s2.length; j++) {
                        if (setsAtoms[s2[j]].contains(a1) && setsNonAnchors[s2[j]].contains(a2)) {
                            ok  = true;
                            break;
                        }
                    }
                }
            }
            // TODO. Do the same case for both hydrogen.

            // Create separate set
            if (!ok) {

                // An uncovered bond gets a two-atom set; for example, the single bond joining two
                // separately covered rings. Both ends are non-anchors, and every other neighbour
                // of either end becomes an anchor.
                final int currset           = setCount++;
                atomToSetsOnly[a1].add(currset);
                atomToSetsOnly[a2].add(currset);
                setsAtoms[currset].add(a1);
                setsAtoms[currset].add(a2);
                setsNonAnchors[currset].add(a1);
                setsNonAnchors[currset].add(a2);

                // Atoms neighbouring a1
                for(int j = 0; j < ctab[a1].length; j++) {
                    final int a = ctab[a1][j];
                    if (a == a2) {
                        continue;
                    }
                    setsAtoms[currset].add(a);
                    setsAnchors[currset].add(a);
                }
                // Atoms neighbouring a2
                for(int j = 0; j < ctab[a2].length; j++) {
                    final int a = ctab[a2][j];
                    if (a == a1) {
                        continue;
                    }
                    setsAtoms[currset].add(a);
                    setsAnchors[currset].add(a);
                }
            }
        }

        if(debug != null) {
            printSets(debug, m, setCount, setsAtoms,
                    setsNonAnchors, setsAnchors);
            debug.decLevel();
        }








        // ==========================================================
        // =========================== FUSE =========================
        // ==========================================================

        // Initial composition of fragments and atoms
        final Vector setvect    = new Vector();
        // Each set becomes a BuildFrag that takes the IntSets as they are. setvect index equals
        // set id, and fuses are appended later, so their ids follow the same numbering in
        // atomToSetsOnly.
        final BitSet setLive    = new BitSet(setCount);
        for(int i = 0; i < setCount; i++) {
            final BuildFrag b   = new BuildFrag(setsAtoms[i],
                setsAnchors[i],
                setsNonAnchors[i],
                m, stereo);
            if (i < availables.size()) {
                b.setOtherCommand((BuildCommand) availables.get(i));
            }
            setvect.add(b);
            setLive.set(i);
        }

        if (debug != null) {
            debug.incLevel("Start iterative fuses");
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseInc("Start iterative fuses");
        }

        // setvsize counts live builds; the loop merges until only one is left.
        int setvsize    = setvect.size();

        fuseloop: while (setvsize > 1) {


            if (debug != null) {
                debug.printHR();




                final int[] lives   = U.collectSets(setLive);
                final String[] sels = new String[3 * lives.length];
                final String[] desc = new String[3 * lives.length];

                for(int i = 0; i < lives.length; i++) {
                    final Build b   = (Build) setvect.get(lives[i]);
                    desc[3 * i + 0] = "" + lives[i] + " set atoms";
                    desc[3 * i + 1] = " non anchors";
                    desc[3 * i + 2] = " anchors";
                    sels[3 * i + 0] = U.sel(b.getAtoms());
                    sels[3 * i + 1] = U.sel(b.getNonAnchAtoms());
                    sels[3 * i + 2] = U.sel(b.getAnchAtoms());
                }
                m.placeApplets("Set vector", sels, desc);


                debug.incLevel("Set vectors contents");
                for (int i = 0; i < setvect.size(); i++) {
                    if (!setLive.get(i)) {
                        continue;
                    }
                    debug.incLevel("Element " + i);
                    debug.printBC("Element " + i);
                    ((Build) setvect.get(i)).printout(debug, m);
                    debug.decLevel();
                }
                debug.decLevel();


                debug.printB("Remove covereds");
            }


            // A live set whose non-anchors are all inside a larger or equal live set is dropped,
            // and its id is removed from every atom. For example, set 2 with non-anchors {4, 5}
            // goes if set 0 holds {3, 4, 5, 6}. With two equal sets, the first kills the second,
            // and the dead one is skipped afterwards.
            boolean newloop = true;
            while (newloop) {

                if (debug != null) {
                    debug.println("New loop");
                }
                newloop     = false;

                for(int i = 0; i < setvect.size(); i++) {
                    if (!setLive.get(i)) {
                        continue;
                    }

                    final Build ci  = (Build) setvect.get(i);
                    final IntSet isi    =
                        new IntSet(ci.getNonAnchAtoms());

                    for(int j = 0; j < setvect.size(); j++) {
                        if ((i == j) ||
                                !setLive.get(j)) {
                            continue;
                        }

                        final Build cj  = (Build) setvect.get(j);

                        if ((ci.getNonAnchAtoms().length >=
                                cj.getNonAnchAtoms().length) &&
                                isi.contains(cj.getNonAnchAtoms())) {
                            if (debug != null) {
                                debug.println("Set " + i + " holds set " + j);
                            }
                            setLive.clear(j);

                            // Remove set j from all atoms
                            for(int k = 0; k < atomToSetsOnly.length; k++) {
                                atomToSetsOnly[k].clear(j);
                            }
                            setvsize--;
                            newloop = true;
                        }
                    }
                }
            }

            // Covering may leave a single live build, which ends the loop without another fuse.
            if (setvsize == 1) {
                break fuseloop;
            } else if (setvsize < 1) {
                System.err.println("Error in BuildSequence; setvsize=" +
                        setvsize);
                break fuseloop;
            }



            {


                // Collect atoms present in at least two sets.
                final IntSet possibleFuseAtoms  = new IntSet(atomct);
                // Only atoms that are non-anchors of at least two live builds can link a pair, so
                // only their set lists are searched for candidate pairs.
                for (int i = 0; i < atomct; i++) {
                    final int w = atomToSetsOnly[i].getWeight();
                    if (w <= 1) {
                        continue;
                    }
                    possibleFuseAtoms.add(i);
                }




                if (debug != null) {
                    debug.printB("Fuse fragments");

                    m.placeApplet("Possible fuse atoms", U.sel(possibleFuseAtoms.get()));


                    debug.incLevel("Arom to sets only");
                    debug.Tstart();
                    for (int i = 0; i < atomct; i++) {
                        debug.Trow();
                        debug.TprintBC(i);
                        String s = "";
                        final int[] sa  = atomToSetsOnly[i].get();
                        for(int j = 0; j < sa.length; j++) {
                            s += sa[j] + " ";
                        }
                        debug.Tprint(s);
                    }
                    debug.Tstop();
                    debug.decLevel();
                }


                // Best so far
                int bf1         = -1;
                int bf2         = -1;
                int bfsize      = -1;
                int bffusea     = -1;
                int bfancha     = -1;
                int baabcha     = -1;
                boolean bOAsitu = false;

                // Every pair of builds sharing a candidate atom is scored; a pair sharing several
                // candidates is scored again but replaces itself only under the size rule.
                possibleloop:
                for(int i = 0; i < possibleFuseAtoms.getWeight(); i++) {
                    final int pfa   = possibleFuseAtoms.get(i);

                    featur1loop:
                    for(int j = 0; j < atomToSetsOnly[pfa].getWeight(); j++) {
                        final int   f1  = atomToSetsOnly[pfa].get(j);
                        final Build b1  = (Build) setvect.get(f1);
                        final int f1size        = b1.getAtomCount();
                        final int[] f1a         = b1.getNonAnchAtoms();
                        final int[] f1anch      = b1.getAnchAtoms();

                        featur2loop:
                        for(int k = j + 1; k < atomToSetsOnly[pfa].getWeight(); k++) {
                            final int f2    = atomToSetsOnly[pfa].get(k);
                            final Build b2  = (Build) setvect.get(f2);
                            final int f2size        = b2.getAtomCount();
                            final int[] f2a         = b2.getNonAnchAtoms();
                            final int[] f2anch      = b2.getAnchAtoms();


                            // fanchors counts anchors of one side that are non-anchors of the
                            // other, and aanchors counts anchors of both. fsize is the merged atom
                            // count; builds of 9 and 8 atoms sharing 2 non-anchors give 15.
                            final int[] fuseatoms   = U.and(f1a, f2a);
                            final int fanchors      =
                                (U.and(f1anch, f2a)).length +
                                (U.and(f2anch, f1a)).length;

                            final int aanchors      =
                                (U.and(f1anch, f2anch)).length;

                            final int fsize         = f1size + f2size
                                    - fuseatoms.length;

                            boolean update          = false;


                            // Check overlapping anchors
                            boolean OAsitu        = false;
                            {
                                // A shared anchor whose base differs between the two builds marks
                                // the pair as needing overlap resolution; getAnchorBase throws if
                                // either side has no single base.
                                final int[] commonA     = U.and(f1anch, f2anch);
                                if (commonA != null) {
                                    for(int kk = 0; kk < commonA.length; kk++) {
                                        final int comA  = commonA[kk];
                                        if (b1.getAnchorBase(comA) !=
                                                b2.getAnchorBase(comA)) {
                                            OAsitu = true;
                                        }
                                    }
                                }
                            }


                            // Priority order: more shared non-anchors, then no overlapping
                            // anchors, then more cross anchors, then more common anchors.
                            // Remaining ties are decided by merged size according to
                            // OPT_FRAGSEQUENCE.
                            if (bfsize == -1) {
                                update  = true;
                            }
                            else if (fuseatoms.length > bffusea) {
                                update  = true;
                            }
                            else if (fuseatoms.length == bffusea &&
                                    (!OAsitu && bOAsitu)) {
                                update  = true;
                            }
                            else if (fuseatoms.length == bffusea &&
                                    (OAsitu == bOAsitu) && // overlapping anchor criteria
                                    fanchors > bfancha) {
                                update  = true;
                            }
                            else if (fuseatoms.length == bffusea &&
                                    (OAsitu == bOAsitu) && // overlapping anchor criteria
                                    (fanchors == bfancha) &&
                                    aanchors > baabcha) {
                                update  = true;
                            }
                            else if (fuseatoms.length == bffusea &&
                                    (OAsitu == bOAsitu) && // overlapping anchor criteria
                                    (fanchors == bfancha) &&
                                    (aanchors == baabcha)) {

                                // The balanced setting prefers the smaller merged build, and the
                                // unbalanced setting prefers the larger one.
                                if (CleanArgs.OPT_FRAGSEQUENCE == CleanArgs.FRAGSEQUENCE_ORIGINALBALANCEDFRAGS) {
                                    if (fsize < bfsize) {
                                        update  = true;
                                    }
                                }
                                if (CleanArgs.OPT_FRAGSEQUENCE == CleanArgs.FRAGSEQUENCE_ORIGINALUNBALANCEDFRAGS) {
                                    if (fsize > bfsize) {
                                        update  = true;
                                    }
                                }
                            }


                            // Check dangling environment by overwriting the overlapping atoms
                            if (update) {
                                // A pair is rejected if a non-anchor of f1 outside the shared
                                // atoms is bonded to a non-anchor of f2 outside them. For f1 {1,
                                // 2, 3}, f2 {3, 4} and shared {3}, a bond from 1 to 4 rejects the
                                // pair. Only f1's side is checked.
                                for(int kk = 0; update && (kk < f1a.length); kk++) {
                                    if (!U.contains(fuseatoms, f1a[kk])) {
                                        for(int ll = 0; update && (ll < m.ctab[f1a[kk]].length); ll++) {
                                            final int bac   = m.ctab[f1a[kk]][ll];
                                            if (!U.contains(fuseatoms, bac) &&
                                                    U.contains(f2a, bac)) {
                                                update      = false;
                                            }
                                        }
                                    }
                                }

                            }







                            if (update) {
                                bf1     = f1;
                                bf2     = f2;
                                bfsize  = fsize;
                                bffusea = fuseatoms.length;
                                bfancha = fanchors;
                                baabcha = aanchors;
                                bOAsitu = OAsitu;
                            }
                        }
                    }
                }


                // If no pair was accepted, bf1 and bf2 stay -1 and Vector.get throws
                // ArrayIndexOutOfBoundsException.
                final Build frag1   = (Build) setvect.get(bf1);
                final Build frag2   = (Build) setvect.get(bf2);

                if (debug != null) {
                    debug.println("Best: " + bf1 + " " + bf2);
                    debug.println("Best size: " + bfsize);
                    debug.println("Best fuse atom count: " + bffusea);
                    debug.incLevel("Constructing new fuse");
                }


                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Fuse frags " + bf1 + " " + bf2);
                }
                // The two-argument constructor resolves overlapping anchors and records ghost
                // bonds on its own.
                final BuildFuse newfrag = new BuildFuse(frag1, frag2);


                if (debug != null) {
                    debug.decLevel();
                }



                // Add the fragment
                setvect.add(newfrag);
                int[] newatoms          = newfrag.getAtoms();
                int[] newnonancha       = newfrag.getNonAnchAtoms();
                int nf                  = setvect.size() - 1;
                setvsize--;



                // Create new live array
                setLive.clear(bf1);
                setLive.clear(bf2);
                setLive.set(nf);


                // Remap atom sets
                for(int i = 0; i < newatoms.length; i++) {
                    // Both old ids are cleared from every atom of the fuse, anchors included. The
                    // new id is then registered for its non-anchors only, keeping atomToSetsOnly a
                    // non-anchor map.
                    atomToSetsOnly[newatoms[i]].clear(bf1);
                    atomToSetsOnly[newatoms[i]].clear(bf2);
                }
                for(int i = 0; i < newnonancha.length; i++) {
                    atomToSetsOnly[newnonancha[i]].add(nf);
                }



                if (debug != null) {
                    debug.incLevel("New fragment");
                    newfrag.printout(debug, m);
                    debug.decLevel();
                    debug.println("Anch: " + U.sel(newfrag.getAnchAtoms()));
                }
            }
        }




        if (debug != null) {
            debug.decLevel();
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseDec("Done");
        }



        // ===================== Lookup for equivalent elements ============
        tree    = (Build) setvect.get(setvect.size() - 1);

        if (debug != null) {
            debug.incLevel("Final tree");
            tree.printout(debug, m);
            debug.decLevel();
            debug.incLevel("Look for proxy");
        }


        // Substitutes symmetry equivalent branches by proxy objects
        // on the building tree
        lookForProxy(tree, settings);

        if (debug != null) {
            debug.decLevel();
            debug.incLevel("Final tree");
            tree.printout(debug, m);
            debug.decLevel();
        }


        if (settings.OPT_stopper_Buildsequence_construct  != null) {
            settings.OPT_stopper_Buildsequence_construct.stop();
        }


        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseDec("Build sequence constructed.");
        }
    }




    /** Returns the top of the generated tree */
    public Build getTree() {
        return tree;
    }


}
