/*
 * Runs a structure search against a Markush target by turning the target into a supergraph,
 * matching the query against it, and mapping hits back to atoms of the original diagram. setTarget
 * only records the diagram, and findFirst0 builds the supergraph and the per-atom attachment
 * tables before the inherited search starts. During matching, overridden hooks ask the supergraph
 * about atom compatibility, attachment counts, bond types, aromaticity and double-bond stereo,
 * while addToHit and removeFromHit keep per-parent counts and prune sibling groups from the
 * candidate columns. When an ambiguous aromatic atom was seen, each accepted hit is rechecked by
 * expanding the hit region and running a separate MolSearch on it. setQuery refuses queries that
 * use features this search does not handle.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.license.Licensable;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.Dumper;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The supergraph target, its original union and the per-union-atom tables are shared by all hooks
 * and are filled once per search in createSupergraphIfNeeded.
 */
public class MarkushSGSearch
 extends StructureSearch implements SmartsAtomTreeParserTreeConstants, Licensable{

	/**
	 * When the target is given as a Supergraph this is that supergraph's molecule; otherwise it is
	 * the raw target until a supergraph is built from it.
	 */
	private Molecule markushDiagram = null;
    /**
     * Set from molecule in createSupergraphIfNeeded, so it stays null until the first findFirst0.
     */
    Supergraph sg = null;
    /**
     * Indices returned by getUnionIndex address atoms of this graph.
     */
    MoleculeGraph union = null;

    /**
     * Maps a supergraph parent ID to the number of atoms in the current partial hit that lie below
     * it on the ancestor chain; it is emptied at findFirst0, raised in addToHit and lowered in
     * removeFromHit.
     */
    private Hashtable currentHitParentsGrCounts = null;
    /**
     * One entry per union atom, computed with getAtomAttachNo, and read by compareHydrogens.
     */
    private int[] unionAtomAttachNo = null;
    /**
     * For each atom of the diagram's graph union, the number of qualifying multicenter S-groups
     * containing it; compareHydrogens adds this to the attachments a target atom may offer.
     */
    private int[] markushDAtomPosVarNo = null;
    /**
     * Forwarded to the nested MolSearch built in checkAmbigAromaticityByEnumeration.
     */
    private String licenseEnvironment = "";
	
    /**
     * Package-private; every instance starts with the undefined R atom option forced to 0.
     */
    MarkushSGSearch() {
        super();
        searchOptions.setUndefinedRAtom(0);
    }

    /**
     * Set the target molecule. If the target is a supergraph, it will
     * be also set as supergraph, unchanged; otherwise, the field <code>markushDiagram</code>
     * will be set and the target will be filled (will be used as a field) during the search process.
     *
     * @param mol {@inheritDoc}
     */
    @Override
    public void setTarget(Molecule mol) {
        // On null both references are cleared and the parent is told; control then reaches the
        // else branch, because null is not a Supergraph, which leaves both fields null.
        if (mol == null) {
            this.molecule = null;
            markushDiagram = null;
            super.setTarget(mol);
        }
        // A ready Supergraph becomes the working molecule at once, so createSupergraphIfNeeded
        // will not rebuild it.
        if (mol instanceof Supergraph) {
            super.setTarget(mol); // Molecule setTarget
            this.markushDiagram = ((Supergraph)mol).getMolecule();
        } else {
            // supergraph is created on the fly during the search:
            this.markushDiagram = mol;
            // A null molecule is the signal for createSupergraphIfNeeded to build the supergraph
            // at the next findFirst0; the parent's setTarget is not called on this path.
            this.molecule = null;
        }
        isMarkushSearch = true;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude){
        // The exclude array is ignored
        setTarget(mol);
    }

    @Override
    protected int[] findFirst0() throws SearchException {
        // The table must start empty for each new search, because addToHit and removeFromHit only
        // update it step by step.
        currentHitParentsGrCounts = new Hashtable();
        // This must run before super.findFirst0, since the overridden matching hooks read sg,
        // union and the attachment arrays.
        createSupergraphIfNeeded();
        return super.findFirst0();
    }
    
    private void createSupergraphIfNeeded() throws SearchException {
        // The build happens only when no supergraph exists yet; afterwards markushDiagram is
        // replaced by the supergraph's own molecule, so later index lookups go through the same
        // object.
        if (this.molecule == null && markushDiagram != null) {
            try {
                this.molecule = new Supergraph(this.markushDiagram);
                markushDiagram = ((Supergraph)this.molecule).getMolecule();
            } catch (SupergraphException ex) {
                throw new SearchException("Error during supergraph creation:"+ex, ex);
            }
        }
        unInitialize();  // enables molecule change
        // This part runs on every call, so a target given directly as a Supergraph also gets sg,
        // union and the tables refreshed.
        this.sg = (Supergraph)molecule;
        this.union = sg.getOrigUnion();
        int uac = union.getAtomCount();
        this.unionAtomAttachNo = new int[uac];
        // Attachment counts are computed once per union atom here rather than on each atom
        // comparison.
        for (int i=0; i<uac; i++) {
            MolAtom ta = union.getAtom(i);
            this.unionAtomAttachNo[i] = getAtomAttachNo(ta);
        }
        getAtomPosVarNo();
    }

    @Override
    protected boolean isCompatibleIdx(int d) {
        // The double-bond stereo check for depth d runs only after the parent accepts the index.
        if (!super.isCompatibleIdx(d)) {
            return false;
        }
        if (!checkDBSInTheMiddle(d)) {
            return false;
        }
        return true;
    }

    @Override
    protected int[] restoreRearrangedHitIndices(int[] actHit){
        // hit2D is cleared first, so a value left from an earlier hit does not survive when this
        // call returns the plain hit or the target is not an RgMolecule.
        hit2D = null;
        int[] rearrangedHit = super.restoreRearrangedHitIndices(actHit);

        // Unless the options ask for supergraph indices, each hit index is translated to an
        // original atom index through sg.getOrigAtomIndex.
        if (isHitArrayNeeded && !this.searchOptions.isMarkushHitSupergraph()) {
            int[] out = new int[rearrangedHit.length];
            for (int i = 0; i < rearrangedHit.length; i++) {
                out[i] = sg.getOrigAtomIndex(rearrangedHit[i]);
            }
            // For an R-group target, each hit2D row holds the original atom index followed by the
            // index of every ancestor whose atom has atomic number 115; for example, a chain P1
            // then P2 where only P2's atom has 115 gives the row [out[i], index of P2].
            if (markushDiagram instanceof RgMolecule) {
                hit2D = new int[out.length][];
                IntVector rgParentIDs = new IntVector();
                for (int i = 0; i < rearrangedHit.length; i++) {
                    // we need the ID for getParentIDByID
                    int currAtom = sg.getID(rearrangedHit[i]);
                    rgParentIDs.clear(); // clears collected parents for prev atom.
                    rgParentIDs.add(out[i]);

                    // And stores the RG specific IDs.
                    while ((currAtom = sg.getParentIDByID(currAtom)) != -1) {
                        int atomInd = sg.getOrigAtomIndexByID(currAtom);
                        if (markushDiagram.getAtom(atomInd).getAtno() == 115) {
                            rgParentIDs.add(atomInd);
                        }
                    }
                    hit2D[i] = rgParentIDs.toArray();
                }
            }
            return out;
        }
        return rearrangedHit;
    }

    @Override
    protected void selectInitMode(){
        /**
         * The initMode is set for matching with the union molecule, not the
         * original supergraph.
         */
        int im = 1;

        // sub.targetInit is taken off while sub.setInitMode runs and is put back afterwards, so
        // the indicator held by sub is the same before and after the call.
        setInitMode(im);
        InitializationIndicator save_ti = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(im);
        sub.targetInit = save_ti;
    }

    /**
     * Checks the compatibility of two target atoms not in
     * the union but using the supergraph.
     * 
     * @param atom1
     *            target atom index
     * @param atom2
     *            target atom index
     * @return compatibility
     */
    @Override
    protected boolean areCompatibleAtoms(int atom1, int atom2){
        // Search-internal indices are mapped to supergraph atoms; a negative mapping means the
        // atom has no supergraph counterpart.
        int atom1Mol = atomIdxInAtomsArray[atom1];
        int atom2Mol = atomIdxInAtomsArray[atom2];
        if (atom1Mol >= 0 && atom2Mol >= 0) {
            return sg.isCompatible(atom1Mol, atom2Mol);
        }

        return true; // these are hydrogen atoms, rejected by other methods
    }

    /**
     * Calls {@link #areCompatibleAtoms(int, int)} instead.
     */
    @Override
    protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom){
        // The new atom is checked against the dep target atoms read from bto at offset si; one
        // pair that the supergraph calls incompatible rejects the candidate.
        for (int i=0; i<dep; i++) {
            int oldAtom = bto[si + sub.ind[i]]; // only for sub.connectivity

            if (!areCompatibleAtoms(oldAtom, newAtom))
                return false;
        }

        return true;
    }

    @Override
    protected boolean isValidHitInner(int[] hit) throws SearchException {
        // Only outside subgraph search: an original atom left out of the hit but compatible with
        // every hit atom would have to be in it, so such a hit is rejected; for example, if
        // supergraph atom 7 is absent and compatible with all hit atoms, the hit is dropped.
        // Entries flagged 1 in matom are skipped.
        if (!isSubgraphSearch()) {
            // checks that for the atoms of the hit every original atom bound to them should be in the hit
            // to provide atom compatibility.
            for (int i = 0; i < matomLength; i++) {
                int origAtomIdx = atomIdxInAtomsArray[i];
                // some dummy atom.
                if (origAtomIdx < 0) {
                    continue;
                }
                if (matom[i] == 1) {
                    continue;
                }
                if (!ArrayTools.foundInArray(hit, i)) {
                    // this is not in the hit, is it compatible with other
                    // in-hit atoms? Then it should be.
                    if (isCompatibleWithAll(origAtomIdx, hit)) {
                        // we cannot afford that.
                        if (isVerbose()) {
                            System.err.println("FULL: Atom "
                                    + origAtomIdx
                                    + " should be in hit, but is missing.\n"
                                    + "  So rejecting hit(inner repr.):"
                                    + Dumper.dumpIntArray(hit));
                        }
                        return false;
                    }
                }
            }
        }
        // The enumeration recheck runs only after getTargetAromaticity has met an ambiguous
        // aromatic atom.
        if (needCheckingAmbigArom()) {
            return checkAmbigAromaticityByEnumeration(hit);
        } else {
            return true;
        }
    }

    private boolean needCheckingAmbigArom() {
        return this.hasAmbigArom;
    }

    @Override
    protected boolean isAromaticityNeededInTarget() {
        // Markush aromaticity mode 2 defers to the parent; every other mode always asks for target
        // aromaticity.
        if (searchOptions.getMarkushArom() == 2) {
            return super.isAromaticityNeededInTarget();
        } else {
            return true;
        }
    }

    private boolean checkAmbigAromaticityByEnumeration(int[] hit)
            throws SearchException {
        // isHitArrayNeeded is forced on before the hit indices are restored, and it stays set
        // after this method returns.
        isHitArrayNeeded = true;
        int[] sgHitAtoms = restoreHitIndexes(hit);
        if (!isEnumUseful(sgHitAtoms)) {
            // this is necessary as aromatize() would generate an alltogether
            // enumeration
            // in the molecule and freeze the search for a long time.
            return true;
        }
        // createEnumeratedTarget rewrites sgHitAtoms in place, so it must run before the loop
        // below seeds the nested search with those indices. The nested search uses the same query,
        // options and license environment, and every query atom with a non-negative index is fixed
        // to it; the hit stands only if that search matches.
        Molecule enTarget = createEnumeratedTarget(sgHitAtoms);
        MolSearch ms = new MolSearch();
        ms.setLicenseEnvironment(licenseEnvironment);
        ms.setQuery(getQuery());
        ms.setTarget(enTarget);
        ms.setSearchOptions(searchOptions);
        for (int i = 0; i < sgHitAtoms.length; i++) {
            if (sgHitAtoms[i] >= 0) {
                ms.addMatch(i, sgHitAtoms[i]);
            }
        }
        if (isVerbose()) {
            System.err.println("Checking ambiguous aromatic solution.");
        }
        // Markush aromaticity mode 1 is set on the nested search's options after they have been
        // assigned.
        ms.searchOptions.setMarkushArom(1);
        return ms.isMatching();
    }

    /**
     * Expands the supergraph only around the hit atoms, with homology expansion on. If the result
     * is still a Markush molecule, it is aromatized with MarkushAromata and wrapped in a new
     * Supergraph, and each non-negative hit entry is turned from an ID into an atom index of that
     * new supergraph. Otherwise plain aromatize is used and the entries stay as they are.
     */
    private Molecule createEnumeratedTarget(int[] sgHitAtoms)
            throws SearchException {
        Molecule enTarget;
        try {
            boolean expandHomology = true;
            enTarget = sg.expand(sgHitAtoms, null, expandHomology);
        } catch (SupergraphException e) {
            throw new SearchException(e.getMessage(), e);
        }
        if (Supergraph.isMarkushMolecule(enTarget)) {
            MarkushAromata ma = new MarkushAromata();
            ma.aromatize(enTarget);
            // Supergraph is needed for map creation.
            // After here, we work with depleted supergraph:
            try {
                enTarget = new Supergraph(enTarget);
            } catch (SupergraphException e) {
                throw new SearchException(e.toString(), e);
            }
            // hit mappings have to be regenerated.
            // id => index:
            for (int i = 0; i < sgHitAtoms.length; i++) {
                if (sgHitAtoms[i] >= 0) {
                    sgHitAtoms[i] = ((Supergraph)enTarget).getAtomIndex(sgHitAtoms[i]);
                }
            }
        } else {
            enTarget.aromatize();
        }
        return enTarget;
    }

    /**
     * Returns true at the first non-negative hit entry that has a supergraph parent; an empty or
     * all-negative array gives false.
     */
    private boolean isEnumUseful(int[] sgHitAtoms) {
        for (int i = 0; i < sgHitAtoms.length; i++) {
            int sgHitAtom = sgHitAtoms[i];
            if (sgHitAtom >= 0 && sg.getParentID(sgHitAtom) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * i is a supergraph atom index, while hit holds search-internal indices mapped through
     * atomIdxInAtomsArray; entries without a supergraph atom are skipped, and an empty hit yields
     * true.
     */
    private boolean isCompatibleWithAll(int i, int[] hit) {
        for (int j = 0; j < hit.length; j++) {
            int origAtomIdx = atomIdxInAtomsArray[hit[j]];
            if (origAtomIdx >= 0) {
                if (!sg.isCompatible(i, origAtomIdx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the attachment count of the query atom with that of the
     * matching union atom, allowing extra attachments from position
     * variation bonds.
     */
    @Override
    protected boolean compareHydrogens(int queryAtom, int targetAtom){
        int qAttachments = 0;
        int tAttachments = 0;
        // The query side goes through sub's own index map to sub.atoms; the target side goes
        // through the union index into the precomputed tables.
        int qaIndex = sub.atomIdxInAtomsArray[queryAtom];

        MolAtom qma = sub.atoms[qaIndex];
        qAttachments = getAtomAttachNo(qma);
        int tMarkushIdx = getUnionIndex(targetAtom);
        tAttachments = unionAtomAttachNo[tMarkushIdx];

        int posVarNum = markushDAtomPosVarNo[tMarkushIdx];

        // now we compare
        if (searchOptions.isFullFragment()) {
            // Example: a union atom with 2 attachments and 1 position-variation slot accepts query
            // counts 2 or 3 in full-fragment mode; otherwise any count up to 3 is accepted.
            if ((qAttachments < tAttachments) || (qAttachments > tAttachments + posVarNum)) {
                return false;
            }
        } else { // regular implicitHModes
            if (qAttachments > (tAttachments + posVarNum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts, for each atom of the diagram's graph union, the multicenter S-groups that have a
     * non-coordinate bond and whose central atom has exactly one bond, to a non-hydrogen atom. The
     * array is reset to zeros on each call, so an atom in two such S-groups ends at 2.
     */
    private void getAtomPosVarNo() {
        int mac = markushDiagram.getGraphUnion().getAtomCount();
        markushDAtomPosVarNo =
                ArrayTools.initArrayAndFill(markushDAtomPosVarNo, mac, 0);

        Sgroup[] sgV = markushDiagram.getSgroupArray();
        for (int sgi = 0; sgi < sgV.length; sgi++) {
            if (sgV[sgi] instanceof MulticenterSgroup) {
                MulticenterSgroup mcsg = (MulticenterSgroup)sgV[sgi];
                MolAtom centr = mcsg.getCentralAtom();
                if (mcsg.hasNonCoordinateBond()
                        && centr.getBondCount() == 1 && centr.getBond(0).getOtherAtom(centr).getAtno() != 1) {
                    // non-coordinate bond!
                    MolAtom[] sgatoms = mcsg.getAtomArray();
                    for (int i = 0; i < sgatoms.length; i++) {
                        markushDAtomPosVarNo[markushDiagram.indexOf(sgatoms[i])]++;
                    }
                }
            }
        }
    }

    /**
     * The count is edges plus the attachment points found by ExpansionUtil, minus lone-pair
     * neighbours, and minus plain hydrogen neighbours when init mode is 0 or the search is full
     * fragment. Example: 3 edges, one plain H, no attachment points and init mode 0 give 2.
     */
    private int getAtomAttachNo(MolAtom qma) {
        int bondCount = qma.getEdgeCount();
        int attNo = bondCount + ExpansionUtil.countAttachments(qma);
        for (int i = 0; i < bondCount; i++) {
            MolAtom neighbour = (MolAtom)qma.getLigand(i);
            int atno = neighbour.getAtno();
            if ((atno == 1 && MolHandler.isPlainH(neighbour) && (getInitMode() == 0 || searchOptions
                .isFullFragment())) || atno == 111/* lone pair */) {
                attNo--;
            }
        }

        return attNo;
    }

    private boolean isInExpandedSgroup(MolAtom qma) {
        // is it in expanded Sgroup?
        if (!(qma.getParent() instanceof Molecule)) {
            return false;
        }
        Molecule rgDef = (Molecule)qma.getParent();
        if (rgDef.getSgroupArray() == null) {
            return false;
        }
        return (rgDef.findSgroupOf(qma) != null);
    }

    private boolean existsOtherAttachAtom(MolAtom qma) {
        if (!(qma.getParent() instanceof MoleculeGraph
                && qma.getParent().getParent() instanceof RgMolecule)) {
            return false;
        }
        MoleculeGraph m = ((MoleculeGraph)qma.getParent());
        for (int a = 0; a < m.getAtomCount(); a++) {
            MolAtom atom = m.getAtom(a);
            if (atom.getAttach() == 1 && !qma.equals(atom)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean setChiralNeighbors(int i){
        boolean success = false;
        // idx holds target indices plus one, hence the subtraction.
        int chAtomIdx = idx[i] - 1;
        MolAtom origChAtom = union.getAtom(getUnionIndex(chAtomIdx));

        boolean implH = false;
        int nSet = 0;
        try {
            // When the parent cannot finish because of implicit hydrogens, its exception message
            // carries the number of neighbours already set; then only 3 slots are mapped, and the
            // implicit-H neighbours are added afterwards.
            success = super.setChiralNeighboursFromMolecule(i);
        } catch (ParityCannotBeEvaluatedYetException e) {
            nSet = Integer.parseInt(e.getMessage());
            implH = true;
            success = true;
        }
        if (!success) {
            return false;
        }
        // Each filled slot (not MAX_VALUE) holds a supergraph index and is replaced by the union
        // atom on its graph-union walk that is bonded to the chiral atom's union counterpart; if
        // none is bonded, a RuntimeException is thrown.
        for (int j = 0; j < (implH ? 3 : 4); j++) {
            if (chneib[j] != Integer.MAX_VALUE) {
                // find the original combination
                int[] origAtoms = sg.getGraphUnionWalk(chneib[j]);
                boolean assigned = false;
                for (int k = 0; k < origAtoms.length; k++) {
                    int origIdx = origAtoms[k];
                    MolAtom ma = union.getAtom(origIdx);
                    if (ma.isBoundTo(origChAtom)) {
                        chneib[j] = origIdx;
                        assigned = true;
                        break;
                    }
                }
                if (!assigned) {
                    throw new RuntimeException("Could not assign neighbour "
                            + j + " of Markush atom " + chAtomIdx
                            + " matching to " + "query atom " + i);
                }
            }
        }
        if (implH) {
            try {
                addImplHChiralNeighbours(nSet, origChAtom, union);
            } catch (ParityCannotBeEvaluatedYetException e1) {
                // existing neighbour is missing: cannot be evaluated
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initDBStereo(boolean isDaylightFormat){
        // Only the query's waits-for table is built here; target double-bond stereo is read from
        // the supergraph on demand in checkCTUsingIdx.
        sub.initDBSWaitsFor();
    }

    /**
     * Stores stereo records only for a bond whose ends both have edges and at most 3 connections,
     * with one record per pair of single-bonded outer neighbours; for example, 2 neighbours on
     * atom1 and 1 on atom2 give 2 records. A wiggly bond gives type 448 for every pair, and other
     * bonds take union.getStereo2 masked to bits 0x1c0. The inherited neib1 and neib2 buffers are
     * overwritten on each call.
     */
    protected void storeCTIForBondM(int bondIdx, MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        if (atom1.getEdgeCount() > 0 && getConnectionCount(atom1) <= 3
                && atom2.getEdgeCount() > 0
                && getConnectionCount(atom2) <= 3) {
            int neibCount1 = collectNeighborsM(atom1, bond, neib1);
            int neibCount2 = collectNeighborsM(atom2, bond, neib2);
            boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1, atom2);
            for (int j = 0; j < neibCount1; j++) {
                for (int k = 0; k < neibCount2; k++) {
                    int type;
                    if (isWigglyDoubleBond) {
                        type = 448;
                    } else {
                        int n1 = neib1[j];
                        int n2 = neib2[k];

                        MolAtom an1 = union.getAtom(n1);
                        MolAtom an2 = union.getAtom(n2);
                        type = union.getStereo2(bond, an1, an2)
                               & 0x1c0;
                    }

                    if (searchOptions.verbose) {
                        printDBS(neib1[j], union.indexOf(atom1),
                                 union.indexOf(atom2), neib2[k], type);
                    }
                    storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                }
            }
        }
    }

    /**
     * Connections are explicit edges plus implicit hydrogens.
     */
    private int getConnectionCount(MolAtom atom1) {
        return atom1.getEdgeCount() + atom1.getImplicitHcount();
    }

    /**
     * Collects the union indices of neighbours joined by type-1 bonds, leaving out the given bond,
     * into neib starting at 0, and returns how many it wrote.
     */
    private int collectNeighborsM(MolAtom atom, MolBond bond, int[] neib) {
        int c = 0;
        int bc = atom.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond nb = atom.getBond(i);
            if (nb != bond && nb.getType() == 1) {
                MolAtom na = (MolAtom)atom.getLigand(i);
                neib[c++] = union.indexOf(na);
            }
        }
        return c;
    }

    @Override
    protected boolean compareCT(int queryBond, int targetBond) {
        // Cis/trans is not compared per bond pair here; double-bond stereo is instead checked in
        // checkDBSInTheMiddle as atoms are matched.
        return true;
    }

    /**
     * This method checks if the double bonds between
     * already matched stereo atoms match too.
     *
     * @param d The index of an atomIdx.
     * @return false if a double bond stereo check waiting for this atom fails.
     */
    private boolean checkDBSInTheMiddle(final int d) {
        // The method returns early when stereo search is off, when the query has no double-bond
        // stereo and exact stereo matching is off, or when the double-bond matching mode is 2.
        if (!searchOptions.isStereoSearch()) return true;
        if(!sub.hasDoubleBondStereo && 
           !searchOptions.isExactStereoMatching() ) return true;

        int masked = searchOptions.getDoubleBondStereoMatchingMode();
        if(masked == 2) return true;

        // first record waiting for atom d
        int index =
                ArrayTools.binarySearchForFirst(sub.dBSWaitsFor, d, 0,
                        sub.ctiRecordsLength - 1);
        if (index >= 0) {
            // temporarily include the current depth in the matched atoms
            idx[depth]++;
            for (; index < sub.ctiRecordsLength
                    && sub.dBSWaitsFor[index] == d; index++) {

                int dbRecord = sub.dBSRecord[index];
                if (!checkCTUsingIdx(dbRecord)) {
                    idx[depth]--;
                    return false;
                }
            }
            idx[depth]--;
        }
        return true;
    }

    private boolean checkCTUsingIdx(int dbRecordIdx) {
        // A record takes four ints: the query double-bond index, a first outer atom, a second
        // outer atom and the query type; for example, record 3 reads ctiRecords[12] to
        // ctiRecords[15]. The bond ends come from sub.bFrom and sub.bto.
        int qDBIdx = sub.ctiRecords[dbRecordIdx * 4 + 0];
        int a1 = sub.ctiRecords[dbRecordIdx * 4 + 1];
        int a2 = sub.bFrom[qDBIdx];
        int a3 = sub.bto[qDBIdx];
        int a4 = sub.ctiRecords[dbRecordIdx * 4 + 2];
        int qct = sub.ctiRecords[dbRecordIdx * 4 + 3];

        // After the swap, a2 is the bond end next to a1 and a3 the end next to a4, so the four
        // atoms form a chain for getStereo2.
        if (!isConnectedInQ(a1, a2)) { // a2 has to be the neighbour of a1
            int t = a2;
            a2 = a3;
            a3 = t;
        }
        // Query atoms are turned into target indices through idx minus one, then into supergraph
        // atoms for the stereo lookup.
        int ta1 = idx[a1] - 1;
        int ta2 = idx[a2] - 1;
        int ta3 = idx[a3] - 1;
        int ta4 = idx[a4] - 1;

        if (isBondWithHomology(ta2, ta3))
            return true; // compatible anyway

        int sga1 = atomIdxInAtomsArray[ta1];
        int sga2 = atomIdxInAtomsArray[ta2];
        int sga3 = atomIdxInAtomsArray[ta3];
        int sga4 = atomIdxInAtomsArray[ta4];

        int tct = sg.getStereo2(sga1, sga2, sga3, sga4);
        return areMatchingCTITypes(qct, tct);
    }

    /**
     * Checks if the bond (a2, a3) contains homologue groups.
     *
     * Should return true if the stereobond lies on homology.
     * @param ta2 target atom a2 of the bond in question.
     * @param ta3 target atom a3 of the bond in question.
     *
     * @return true if the stereobond lies on homology.
     */
    protected boolean isBondWithHomology(int ta2, int ta3) {
        // This hook returns false here, so every bond gets the stereo comparison.
        return false;
    }

    private boolean isConnectedInQ(int a1, int a2) {
        // Scans the abonds[a1] neighbours of a1 stored in sub.bto from offset bondidx[a1].
        int bi = sub.bondidx[a1];
        for (int i = 0; i < sub.abonds[a1]; i++) {
            if (sub.bto[bi + i] == a2)
                return true;
        }
        return false;
    }

    private final int getUnionIndex(int atom) {
        // Turns a search-internal target index into an original union atom index by way of the
        // supergraph atom.
        int atom_sg = atomIdxInAtomsArray[atom];
        return sg.getOrigAtomIndex0(atom_sg);
    }

    @Override
    int getExplicitEdgeCount(int targetAtom) {
        int sgAtomsIdx = atomIdxInAtomsArray[targetAtom];
        int edgeCount;
        // Atoms without a supergraph counterpart count as having no edges; the others count union
        // edges plus attachment points.
        if (sgAtomsIdx < 0) { // Hydrogen ...
            edgeCount = 0;
        } else {
            int atomIdx = getUnionIndex(targetAtom);
            MolAtom ma = union.getAtom(atomIdx);
            edgeCount =
                    ma.getEdgeCount() + ExpansionUtil.countAttachments(ma);
        }
        return edgeCount;
    }
    
    @Override
    protected RingClassifier getTargetRingClassifier() {
        return new SupergraphBondClassifier();
    }

    @Override
    protected int getTargetAromaticity(int atomIdx){
        int sgAtom = atomIdxInAtomsArray[atomIdx];
        // An ambiguous aromatic supergraph atom reports the value 3 and sets hasAmbigArom, which
        // later makes isValidHitInner run the enumeration recheck.
        if (sgAtom >= 0 && sg.isAmbiguousAromaticAtom(sgAtom)) {
            this.hasAmbigArom = true;
            return 3;
        } else {
            return super.getTargetAromaticity(atomIdx);
        }
    }

    @Override
    protected boolean compareBondType(int queryBond, int targetBond) {
        if (super.compareBondType(queryBond, targetBond)) {
            return true;
        }
        // If the parent rejects the pair, modes other than 2 still accept a query bond of type 4,
        // 6 or 7 against a target bond of another type than 4, when the supergraph marks the bond
        // between its ends as ambiguous aromatic.
        if (searchOptions.getMarkushArom() == 2) {
            return false;
        }
        int qbt = sub.btyp[queryBond];
        int tbt = btyp[targetBond];
        if (tbt != 4 && isQueryAromaticType(qbt)) {
            // is it an ambig bond?
            int ta1 = atomIdxInAtomsArray[bFrom[targetBond]];
            int ta2 = atomIdxInAtomsArray[bto[targetBond]];
            if (sg.isAmbiguousAromaticBond(ta1, ta2)) {
                return true;
            }
        }
        return false;
    }

    private boolean isQueryAromaticType(int qbt) {
        return qbt == 4 || qbt == 6 || qbt == 7;
    }

    @Override
    protected boolean statBondCheck() {
        // All three bond types 1 to 3 are checked, and the query fails if it needs more bonds of
        // any type than the target has; for example, 5 type-2 query bonds against 4 in the target
        // give false.
        boolean r = true;
        for (int i = 1; i <= 3; i++) {
            if (sub.stat_bondTypeCounts[i] > stat_bondTypeCounts[i]) {
                r = false;
            }
        }
        return r;
    }

    @Override
    protected Molecule getTargetToPrint() {
        return addAmbig(super.getTargetToPrint());
    }

    /**
     * Applies only after ambiguous aromaticity was seen, and it works on a clone. Each query
     * property named AMBIG_RING plus a number becomes an R property with that number, so
     * AMBIG_RING6 gives R=6; if an atom has several such names, the last one iterated wins.
     */
    private Molecule addAmbig(Molecule queryToPrint) {
        if (!this.hasAmbigArom) {
            return queryToPrint;
        }
        Molecule m = (Molecule) queryToPrint.clone();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom ma = m.getAtom(i);
            if (ma.hasQProps()) {
                String s = null;
                Iterator iterator = ma.getQPropNameSet().iterator();
                while (iterator.hasNext()) {
                    String k = (String)iterator.next();
                    if (k.startsWith("AMBIG_RING")) {
                        s = k.substring("AMBIG_RING".length());
                    }
                }
                if (s != null) {
                    ma.setQProp("R", Integer.parseInt(s));
                }
            }
        }
        return m;
    }

    @Override
    protected void addToHit(int q, int t) {
        super.addToHit(q, t);
        int sgT = atomIdxInAtomsArray[t];
        // -1 means the target atom has no supergraph counterpart, so there is nothing to prune.
        if (sgT == -1) {
            return;
        }
        int tID = sg.getID(sgT);
        int c = tID;
        int p = sg.getParentIDByID(c);
        while (p != -1) {
            int g = sg.getGroupByID(c);
            if (addParentAndGroup(p, g) <= 1) {
                removeSiblings(p, g);
            } else {
                // group bindings are already ok here.
                // Sibling-groups are eliminated from search.
                removeSiblings(p, g);
            }
            c = p;
            p = sg.getParentIDByID(p);
        }
    }

    /**
     * Children in the same group g are kept; every child in another group is pruned with all its
     * descendants.
     */
    private final void removeSiblings(int p, int g) {
        int[] childrenIDs = sg.getChildrenIDs(p);
        for (int i = 0; i < childrenIDs.length; i++) {
            int childrenID = childrenIDs[i];
            int cG = sg.getGroupByID(childrenID);
            if (cG != g) {
                removeDescendants(childrenID);
            }
        }
    }

    /**
     * Walks the descendants breadth-first using a queue; a node with no children is a supergraph
     * atom, and its search column is cleared only when it has one (index not -1).
     */
    private final void removeDescendants(int p) {
        IntVector descV = new IntVector();
        descV.add(p);
        while (descV.size() > 0) {
            int desc = descV.remove(0);
            int[] childrenIDs = sg.getChildrenIDs(desc);
            if (childrenIDs.length == 0) { // => is base => word built, remove word
                // remove from search space all candidates
                int tAtom = idxAtomInMatomArray[sg.getAtomIndex(desc)];
                if (tAtom != -1) {
                    clearColumn(tAtom);
                }
            } else {
                // branch, read further
                for (int i = 0; i < childrenIDs.length; i++) {
                    int childrenID = childrenIDs[i];
                    descV.add(childrenID);
                }
            }
        }
    }

    /**
     * Returns the new count for the parent, which is 1 on first insertion; a third hit atom under
     * parent 12 makes this return 3.
     */
    private int addParentAndGroup(int tP, int tG) {
        Integer tPI = new Integer(tP);
        Object o = currentHitParentsGrCounts.get(tPI);
        if (o == null) {
            currentHitParentsGrCounts.put(tPI, new Integer(1));
            return 1;
        }
        int c = ((Integer)o).intValue();
        currentHitParentsGrCounts.put(tPI, new Integer(++c));
        return c;
    }

    /**
     * Lowers the count and drops the entry once it reaches zero; a parent with no entry leaves the
     * table unchanged and gives -1.
     */
    private int removeParentAndGroup(int tP, int tG) {
        int c = -1;
        Integer tPI = new Integer(tP);
        Object o = currentHitParentsGrCounts.get(tPI);
        if (o != null) {
            c = ((Integer)o).intValue();
            if (--c == 0) {
                currentHitParentsGrCounts.remove(tPI);
            } else {
                currentHitParentsGrCounts.put(tPI, new Integer(c));
            }
        }
        return c;
    }

    @Override
    protected void removeFromHit(int q, int t) {
        // Lowers the counts along the same ancestor chain that addToHit raised.
        super.removeFromHit(q, t);
        int sgT = atomIdxInAtomsArray[t];
        if (sgT == -1) {
            return;
        }
        int c = sg.getID(sgT);
        int p = sg.getParentIDByID(c);
        while (p != -1) {
            int g = sg.getGroupByID(c);
            removeParentAndGroup(p, g);
            c = p;
            p = sg.getParentIDByID(p);
        }
    }

    /**
     * Overridden to give some feedback about the admitted query
     * properties
     * 
     * @throws IllegalArgumentException
     *             if there is an unsupported property in the query.
     * 
     * @param mol
     */
    @Override
    public void setQuery(Molecule mol) {
        // Validation runs first, and when it fails the exception is thrown before super.setQuery,
        // so the new query is not installed.
        String error = checkQueryFeatures(mol);
        if (error != null) {
            throw new IllegalArgumentException("Markush search error:" + error
                    + " is not supported.");
        }
        super.setQuery(mol);
    }

    /**
     * Recursive check: a node with id 5 is judged by the first character of its value, and id 8 is
     * always refused. R followed by a positive number is refused (for example "R2"), while a bare
     * R or R0 passes; a refused descendant anywhere gives the same message.
     */
    private String checkSmartsAtomTree(SimpleNode node) {
        // returns an error text for unsupported SMARTS features, null otherwise
        switch (node.getId()) {
        case 5:
            switch (node.getValue().charAt(0)) {
            case 'H': // AtomH
            case 'h': // AtomImplH
            case 'S': // AtomS
            case 'X': // AtomX
            case 'u': // AtomUnsat
            case 'v': // AtomValenceLiteral
            case 'r': // AtomRingSize
            case 'c': // AtomC
                return "unsupported SMARTS atom";
            case 'R': // AtomR
                if (node.getValue().length() > 1) {
                    int num = Integer.parseInt(node.getValue().substring(1));
                    if (num > 0) {
                        return "unsupported SMARTS atom"; // meaning ring
                    }
                }
                break;
            }
            break;
        case 8:
            return "unsupported SMARTS atom";
        }

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if (checkSmartsAtomTree((SimpleNode)node.jjtGetChild(i)) != null) {
                return "unsupported SMARTS atom";
            }
        }
        return null;
    }

    /**
     * Only these query property names may appear on query atoms; checkQueryFeatures reports any
     * other name.
     */
    private static String[] supportedQueryFeatures = new String[] { "a", "A", "R",
            "D", "DO_NOT_AROMATIZE", "randomlabel"
    };

    /**
     * Checks run in this order: R-group references to defined R-groups or an RgMolecule root in
     * the simplified molecule, then reaction queries, then for each atom of mol lone pairs, SMARTS
     * query strings and query property names. The first problem found is returned as text, and
     * null means the query is accepted.
     */
    private String checkQueryFeatures(Molecule mol) {
        Molecule smol = mol.getSimplifiedMolecule();
        if (smol instanceof RgMolecule) {
            RgMolecule rgSmol = (RgMolecule)smol;
            // references to defined R-groups are not allowed:
            for (int a = 0; a < rgSmol.getAtomCount(); a++) {
                if (rgSmol.getAtom(a).getAtno() == 115) {
                    int RgId = rgSmol.getAtom(a).getRgroup();
                    for (int r = 0; r < rgSmol.getRgroupCount(); r++) {
                        if (RgId == rgSmol.getRgroupId(r)) {
                            return "R-group query";
                        }
                    }
                }
            }
            if (rgSmol.getRoot() instanceof RgMolecule) {
                return "R-group query";
            }
        }
        if (smol instanceof RxnMolecule) {
            return "Reaction query";
        }
        int atomCount = mol.getAtomCount();
        // atom features
        for (int i = 0; i < atomCount; i++) {
            MolAtom ma = mol.getAtom(i);
            if (ma.getAtno() == 111) { // lone pair
                return "Explicit lone pair";
            }

            if (ma.getQuerystr() != null) {
                String queryStr = ma.getQuerystr();
                StringReader sr = new StringReader(queryStr);
                SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
                try {
                    SimpleNode smartsAtomTree =
                            parser.parseSmartsAtomExpression();
                    String treeCheckResult = checkSmartsAtomTree(smartsAtomTree);
                    if (treeCheckResult != null) {
                        return treeCheckResult;
                    }

                } catch (ParseException e) {
                    // unparsable query strings are not checked
                }
            }
            String[] qPropNames = ma.getQPropNames();
            for (int j = 0; j < qPropNames.length; j++) {
                String qProp = qPropNames[j];
                if (ArrayTools.indexInArray(supportedQueryFeatures,
                        supportedQueryFeatures.length, qProp) == -1) {
                    return "Query property " + qProp + ma.getQPropAsInt(qProp);
                } else {
                    // only some values of the "R" property are supported
                    if ("R".equals(qProp)) {
                        // Of the R property, only values 0 and 256 pass; for instance, R set to 5
                        // gives the message "Query property R5".
                        int rv = ma.getQPropAsInt(qProp);
                        if (rv != 0 && rv != 256) {
                            return "Query property " + qProp
                                    + ma.getQPropAsInt(qProp);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected boolean isMultivalent(int targetAtom){
        MolAtom origAtom = union.getAtom(getUnionIndex(targetAtom));
        int eNum = 0;
        for (int i = 0; i < origAtom.getBondCount(); i++) {
            int bTyp = origAtom.getBond(i).getType();
            if (bTyp < 4) {
                eNum += bTyp;
            } else if (bTyp == 4) {
                eNum++;
            }
        }
        eNum += ExpansionUtil.countAttachments(origAtom);
        eNum += origAtom.getImplicitHcount();
        return eNum > 4;
    }

    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
