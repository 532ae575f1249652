package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.IntVector;
import beldetia.util.RandomUtil;

/**
 * LinkAtomEnumerator enumerates the repetitions of a marked link node which does not depend on
 * other link nodes. Enumeration means that the repeating part of the link node is inserted the
 * given number of times.
 */
public class LinkAtomEnumerator extends MolEnumerator {
    /**
     * mol is the probe every output is cloned from, and a clone of this enumerator shares the same
     * instance.
     */
    protected Molecule mol = null ;

    /**Index of a link node in the molecule being enumerated*/
    private int linkNode = -1 ;

    /**Indicates that how many times repeat the next not generatrted positional variation*/
    private int nextRepetitions ;

    /**Maximal number of times the link node contains the repeated structure part*/
    private int maxRepetitions;

    /**Enumeration label of the link node*/
    private int enumLabel;

    /** Dependency state of each atom: 0 free, 1 dependent on a link node,
     * -1 temporarily blocked while the dependent atoms are collected.
    **/
    private int[] dep_array = null;

    /** Finds a marked link node which does not depend on other link nodes.
     * If there is no such atom then -1 is returned.
    **/
    private int findLinkNode(Molecule molP) {
        if (molP == null) {
            return -1;
        }

        int[] linkIndexes = getLinkNodes(molP);
        int index = -1;

        // Scans backwards for link nodes still free in dep_array and stops at the second one,
        // marked -2. So the dependency walk below runs only when there is more than one candidate.
        for (int i=linkIndexes.length-1; i>=0; i--) {
            if (dep_array[linkIndexes[i]] == 0) {
                if (index != -1) { // 2 independent link atoms are found
                    index = -2;
                    break;
                }
                index = linkIndexes[i];
            }
        }
        // -1 means no free marked link node. Any value other than -2 is the only candidate.
        if (index == -1) {
            return -1;
        }
        if (index != -2) {
            return index;
        }

        // find dependent atom set
        getDependentAtomsFromLinkNodes(molP, linkIndexes);

        // After the walk, a link node reachable from another link node through a bond other than
        // that node's two outer bonds is 1. The last free one in index order is chosen.
        for (int i=linkIndexes.length-1; i>=0; i--) {
            if (dep_array[linkIndexes[i]] == 0) {
                return linkIndexes[i];
            }
        }

        return -1;
    }

    /**
     * Returns the indexes, ascending, of link nodes that are also marked.
     */
    private static int[] getLinkNodes(Molecule molP) {
        IntVector v = new IntVector();
        int count = molP.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = molP.getAtom(i);
            if (atom.isLinkNode() && isMarkedAtom(atom)){
                v.add(i);
            }
        }
        return v.toArray();
    }

    /**
     * Only marked link nodes with more than two bonds have ligands besides the two outer atoms.
     * Everything reachable from those other ligands is marked dependent.
     */
    private void getDependentAtomsFromLinkNodes(Molecule molP,
                                               int[] linkIndexes) {
        for (int index=0; index<linkIndexes.length; index++) {
            MolAtom ma = molP.getAtom(linkIndexes[index]);
            int bCount = ma.getBondCount();
            if (!isMarkedAtom(ma) || bCount <= 2) {
                continue;
            }

            MolAtom outerAtom0 = (MolAtom)ma.getLigand(ma.getLinkNodeOuterAtom(0));
            MolAtom outerAtom1 = (MolAtom)ma.getLigand(ma.getLinkNodeOuterAtom(1));

            for (int j = 0; j < bCount; j++ ) { // final breaking atoms
                MolAtom root = (MolAtom)ma.getLigand(j);
                if (root != outerAtom0 && root != outerAtom1) {
                    int state = dep_array[linkIndexes[index]];
                    // The link node is set to -1 for the walk so the recursion stops at it and
                    // cannot cross to its outer side. Its previous state is restored afterwards,
                    // so it is not marked dependent on itself.
                    dep_array[linkIndexes[index]] = -1; // prevent this atom from being marked
                    getDependentAtomsFromLinkNodes(molP, root); // put atom set to dep_array
                    dep_array[linkIndexes[index]] = state;
                }
            }
        }
    }


    /** Marks the atoms reachable from ma, including the atoms of the multicenter
     * S-groups involved, as dependent in dep_array.
    **/
    private void getDependentAtomsFromLinkNodes(Molecule molP, MolAtom ma) {
        // Any nonzero state ends the recursion, so each atom is marked once and -1 atoms act as
        // barriers. Recursion depth can reach the atom count.
        int atomIndex = molP.indexOf(ma);
        if( dep_array[atomIndex] != 0 ) {
            return;
        }
        dep_array[atomIndex] = 1;
        for ( int i = ma.getBondCount()-1; i >= 0; i-- ) {
            getDependentAtomsFromLinkNodes(molP, (MolAtom)ma.getLigand(i));
        }

        // Atoms connected only through a multicenter S-group are reached as well, via its central
        // atom and each member atom.
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(molP, ma);
        for( int i = 0; i < sgroups.length; i++ ) {
            MulticenterSgroup sg = sgroups[i];
            getDependentAtomsFromLinkNodes(molP, sg.getCentralAtom());
            for(int j = sg.getAtomCount()-1; j >= 0; j-- ) {
                getDependentAtomsFromLinkNodes(molP, sg.getAtom(j));
            }
        }

    }


    /** Creates LinkAtomEnumerator for the molecule molP, which probes enumerate all expansions defined by the link atoms.
     * @param molP A molecule, where a marked link node not depending on other link nodes will be enumerated.
     */
    public LinkAtomEnumerator(Molecule molP) {
        setMol(molP);
    }

    /** Creates a new (empty) LinkAtomEnumerator.
     */
    public LinkAtomEnumerator() {
    }

    public void setMol(Molecule molP) {
        setMol(molP, null);
    }

    /**
     * dependencies is copied over the start of dep_array, and null leaves every atom free. This
     * must precede init(), which reads dep_array.
     */
    public void setMol(Molecule molP, int[] dependencies) {
        dep_array = new int[ molP.getAtomCount() ];
        if (dependencies != null) {
            System.arraycopy(dependencies, 0, dep_array, 0, dependencies.length);
        }

        mol = molP;
        randomPossibilities = null;
        init();
    }

    private Molecule assembleMol(int repetitions) {
        Molecule outMol = (Molecule)mol.clone();

        MolAtom linkAtom = outMol.getAtom( linkNode );
        // The inserted part is coloured only when scaffold colouring (bit 1) is on and the link
        // atom has a nonzero set sequence.
        boolean colored = ( (coloring & 1) != 0 )
                            && linkAtom.getSetSeq() != 0;

        ExpansionUtil.insertLinkPart(outMol,linkAtom,repetitions,colored);
        return outMol;
    }


    /**
     * Restores 2 outer atoms and the repetitions of the link node
     * @param atom the link node
     * @param bonds the two repeated bonds
     * @param repetitions the original repetitions of the link node
     */
    private static void restoreLinkData( MolAtom atom, MolBond[] bonds, int[] repetitions  ) {
        for ( int i = atom.getBondCount()-1; i >= 0; i-- ) {
            MolBond bond = atom.getBond(i);
            if( bond == bonds[0] ) {
                atom.setLinkNodeOuterAtom(0, i);
            } else
            if( bond == bonds[1] ) {
                atom.setLinkNodeOuterAtom(1,i);
            }
        }
        atom.setMinRepetitions( repetitions[0] );
        atom.setMaxRepetitions( repetitions[1] );
    }


    public Object clone() {
        LinkAtomEnumerator lae = (LinkAtomEnumerator)super.clone();
        // The iteration position is copied, so the clone continues from the same repetition count.
        lae.mol = mol;
        lae.linkNode = linkNode;
        lae.nextRepetitions = nextRepetitions;
        lae.maxRepetitions = maxRepetitions;
        lae.enumLabel = enumLabel;
        return lae;
    }

    private void init() {
        linkNode = findLinkNode(mol);
        if (linkNode != -1){
            // Repetition counts run from min to max inclusive. For example, min 1 and max 3 give
            // three outputs: 1, 2 and 3.
            nextRepetitions = mol.getAtom(linkNode).getMinRepetitions();
            maxRepetitions = mol.getAtom(linkNode).getMaxRepetitions();
        }
        // -1 when no link node is found, the same as the base class default.
        enumLabel = (linkNode == -1) ? -1 : mol.getAtom(linkNode).getQPropAsInt( "randomlabel" );
    }

    /** Answers weather there exists a not yet generated stuctures (that is the link
     * node has an remaining not generated repetition strategies)
     * @return true if there are not yet generated positional variations
     */
    protected boolean hasMoreElements0() {
        // Only nonrandom generation advances nextRepetitions, so random requests never exhaust it.
        return linkNode != -1 && nextRepetitions <= maxRepetitions;
    }

    /** Generate the next positional variants of the link node and returns the output for that positional variant
     * @return next positional variation
     */
    protected Molecule nextElement0(boolean random) {
        if (linkNode == -1 || (!random && !hasMoreElements0())) {
            return null;
        }

        Molecule outMol = generateOutMol(random);
        return outMol;
    }


    private Molecule generateOutMol(boolean random) {
        int select = 0;
        if (!random) {
            // Post-increment: this call uses the current count and the next call gets the
            // following one.
            select = nextRepetitions ++;
        }
        else {
            int min_rep = mol.getAtom( linkNode ).getMinRepetitions();
            // Number of possible repetition counts. For example, min 1 and max 3 give 3.
            int repeat = maxRepetitions - min_rep + 1;
            // Weights are computed on the first random request and reused by later calls.
            if (randomPossibilities == null) {
                ExpansionCounter ec = new ExpansionCounter(mol);
                ec.setLicenseEnvironment(licenseEnvironment);
                randomPossibilities = new double[repeat];
                double multi = 1;
                try {
                    // multi is the number of expansions of the link node's children. If counting
                    // fails, it falls back to 1.
                    multi = ec.countChildrenExpansionsLarge(linkNode).doubleValue();
                } catch (ExpansionException e) {
                    multi = 1;
                }
                // The weight of k repetitions is multi^k, so a count is picked in proportion to
                // how many structures it yields. For example, multi 2 with min 1 and max 3 gives
                // weights 2, 4, 8; with multi 1 all weights are 1.
                randomPossibilities[0] = (multi > 1.5) ? Math.pow(multi, min_rep) : 1;
                for (int i=1; i<randomPossibilities.length; i++) {
                    randomPossibilities[i] = randomPossibilities[i-1] * multi;
                }
            }
            // The drawn weight index is offset by min_rep to give the repetition count.
            select = RandomUtil.random(randomPossibilities) + min_rep;
        }

        Molecule outmol = assembleMol(select);

        if (getEnumCodeNeeded()) {
            // For example, EnumIndex 0 with 2 repetitions gives "L1:2".
            addMarkushCodeToMolecule(outmol, ("L" + (mol.getAtom( linkNode ).getQPropAsInt( "EnumIndex" ) + 1)) + ":" + (select));
        }
        return outmol;
    }

    protected int getEnumeratorLabel() {
        return enumLabel;
    }

}
