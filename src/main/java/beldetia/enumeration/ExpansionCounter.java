/*
 * Counts how many concrete structures a Markush molecule expands to by building an expansion graph
 * and evaluating it bottom-up. setMolecule clones the input and resets the cached graph. The first
 * count call then builds the graph through initExpansionGraph and createExpansionGraph0, and
 * removeIndirectDependencies prunes it. Each node's count is cached on the node as a long or
 * BigInteger property, so later calls reuse it. Child counts joined by alternative edges (set
 * sequence 1) are summed and all other child counts are multiplied. Repeating-unit and link-node
 * nodes then raise that result to a range of powers. The long-based counters throw
 * ArithmeticOverflowException at 2^63; the BigInteger counters never overflow.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;

import java.math.BigInteger;
import java.util.ArrayList;

public class ExpansionCounter extends ExpansionHelper
        implements Licensable {

    /**
     * Passed to the license handler on every check; the empty default is used unless
     * setLicenseEnvironment changes it.
     */
    private String licenseEnvironment = "";

    /* cached expansion count of an expansion graph node */
    private static final String MULTIPLICITY = "MULTIPLICITY";

    /**
     * Node property keys holding a link node's repetition bounds. They are stored when link nodes
     * are copied into the expansion graph, and a present MINREP is how counting code recognises a
     * link node.
     */
    private static final String MINREP = "MINREP";
    private static final String MAXREP = "MAXREP";

    /* expansion graph nodes' depth below the root node. */
    private static final String DEPTH = "DEPTH";

    /* atom property holding the multicenter bond of a helper node */
    private static final String MULTIBOND = "MULTIBOND";

    /* markush node property for storing the original molecule index */
    private static final String ORIGINDEX = "origIndex";


    /**
     * Unchecked, because it extends ArithmeticException. The long counters throw it when a sum or
     * product would pass Long.MAX_VALUE, or when a node already caches a BigInteger count.
     */
    public static class ArithmeticOverflowException
            extends ArithmeticException {

        public ArithmeticOverflowException() {
            super();
        }

        public ArithmeticOverflowException(String s) {
            super(s);
        }

    } // class ArithmeticOverflowException


    /**
     * Helper class to handle multicenter bond.
     * Maps to a 2D multicenter sgroup and a molecule bond only.
     * Counts the number of generatable target structures.
     */
    private class MultiBond {

        /* applyGroup atom indexes of 1st side */
        int[] atomIndexes1 = null;

        /* applyGroup atom indexes of 2nd side */
        int[] atomIndexes2 = null;

        /* multicentered bond */
        MolBond sourceBond = null;

        /* helper atom of expansion graph */
        MolAtom helper = null;

        /* one ec-graph source side atom */
        MolAtom parent = null;

        /**
         * Set by countMultiplicity when a link node on either side made the side count larger than
         * the number of atoms on that side.
         */
        boolean approx = false;


        /**
         * One side is the multicenter group's atoms and the other is a single atom, given as a
         * one-element array.
         */
        MultiBond(MulticenterSgroup sourceSgroup, MolAtom atom,
                MolBond sourceBond, MoleculeGraph graph)
                throws ExpansionException {
            this(sourceSgroup.getAtomArray(), new MolAtom[]{atom},
                    sourceBond, graph);
        }


        /**
         * Both sides are multicenter groups, joined by a bond between their central atoms.
         */
        MultiBond(MulticenterSgroup srcSgroup, MulticenterSgroup targetSgroup,
                MolBond sourceBond, MoleculeGraph graph)
                throws ExpansionException {
            this(srcSgroup.getAtomArray(), targetSgroup.getAtomArray(),
                    sourceBond, graph);

        }


        /**
         * Validation runs before any index is stored, so an invalid multicenter fails during graph
         * construction. Indexes are taken from the graph being built, and an atom absent from it
         * gets -1.
         */
        MultiBond(MolAtom[] atoms1, MolAtom[] atoms2, MolBond sourceBond,
                MoleculeGraph graph) throws ExpansionException {
            checkAtoms(atoms1);
            checkAtoms(atoms2);
            checkBond(sourceBond);
            this.sourceBond = sourceBond;
            atomIndexes1 = getAtomIndexes(atoms1, graph);
            atomIndexes2 = getAtomIndexes(atoms2, graph);
        }


        /**
         * A single-atom side is not checked, so the R-atom restriction applies only to sides with
         * two or more atoms.
         */
        private void checkAtoms(MolAtom[] atoms) throws ExpansionException {
            if (atoms.length > 1) {
                for (int i = 0; i < atoms.length; i++) {
                    checkAtom(atoms[i]);
                }
            }

        }


        /**
         * Atoms with atomic number 115 are rejected only when an R-group molecule is present and
         * the atom's R-group number is found in it. The error reports the atom's 1-based position
         * in the union.
         */
        private void checkAtom(MolAtom atom) throws ExpansionException {
            if (atom.getAtno() == 115 && rgmol != null &&
                    rgmol.findRgroupIndex(atom.getRgroup()) != -1) {
                throw new ExpansionException("R-atom (union atom: " +
                        (union.indexOf(atom) + 1) +
                        ") in multicenter is not allowed.");
            }
        }


        /**
         * Works on a clone, so the molecule being expanded is untouched. The bond is removed and
         * every non-multicenter sgroup is ungrouped, and only then are the fragments computed. If
         * the two end atoms still share a fragment, they were linked by another path, and the
         * position is rejected.
         */
        private void checkBond(MolBond bond) throws ExpansionException {
            int atomIndex1;
            int atomIndex2;
            int bondIndex;
            int[] fragIds;
            Molecule parent;
            Molecule parentClone;
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            parent = (Molecule)atom1.getParent();
            atomIndex1 = parent.indexOf(atom1);
            atomIndex2 = parent.indexOf(atom2);
            bondIndex = parent.indexOf(bond);
            parentClone = parent.cloneMolecule();
            parentClone.removeEdge(bondIndex);
            // we consider other sgroups as if they were not there

            Sgroup sg;
            // Walks backwards because ungrouping can remove sgroups and shift the higher indexes.
            for (int i = parentClone.getSgroupCount() - 1; i >= 0; --i) {
                sg = parentClone.getSgroup(i);
                if (!(sg instanceof MulticenterSgroup)) {
                    parentClone.ungroupSgroup(sg, 0);
                }
            }
            fragIds = parentClone.getFragIds();
            if (fragIds[atomIndex1] == fragIds[atomIndex2]) {
                // Atom numbers in the message are 1-based positions in mol, not in the clone.
                throw new ExpansionException("Position variation / coordinate bond" +
                        " connects atoms in same fragment. Atoms: " +
                        (mol.indexOf(atom1) + 1) + ", " + (mol.indexOf(atom2) + 1));
            }
        }




        private int[] getAtomIndexes(MolAtom[] atoms, MoleculeGraph graph) {
            int[] indexes = new int[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                indexes[i] = graph.indexOf(atoms[i]);
            }
            return indexes;
        }


        void setHelper(MolAtom helper) {
            this.helper = helper;
        }


        /**
         * Returns the number (multiplication) of possible target fragments.
         */
        long countMultiplicity() {
            // The helper's first ligand is taken as the graph parent; countAtoms skips the
            // link-node rule for that atom.
            parent = (MolAtom)helper.getLigand(0);
            long count1 = countAtoms(atomIndexes1);
            long count2 = countAtoms(atomIndexes2);
            // For example, three atoms where one is a link node with maxrep 4 give 1 + 1 + 4 = 6,
            // which is more than 3, so the count is marked approximate.
            approx = count1 > atomIndexes1.length ||
                    count2 > atomIndexes2.length;
            helper.setExtraLabel("multiBond: " + count1 + "x" + count2);
            // The result is the product of the two side counts: 3 choices on one side and 2 on the
            // other give 6.
            return count1 * count2;
        }


        /**
         * Each atom on a side adds 1, except a link node other than parent, which adds its maxrep.
         * An index of -1 (atom not in the graph) also adds 1.
         */
        private long countAtoms(int[] atomIndexes) {
            long count = 0;
            int minrep;
            int maxrep;
            MolAtom atom;
            int rgindex = -1;
            for (int i = 0; i < atomIndexes.length; i++) {
                if (atomIndexes[i] == -1) {
                    ++count; // R-atom
                    continue;
                }

                atom = expansionGraph.getAtom(atomIndexes[i]);
                if (atom != parent && ((minrep = atom.getQPropAsInt(MINREP)) != -1)) { // LinkNode
                    maxrep = atom.getQPropAsInt(MAXREP);
                    count += (long)maxrep;

                    continue;
                }

                // 'real' atom
                ++count;
            }
            return count;
        }

    } // class MultiBond









    // helpers

    public static String getMarkushErrorMessage(Molecule mol) {
        // Returns null when the structure passes validation, otherwise the validation message.
        try {
            checkMarkushStructure(mol);
            return null;
        }
        catch (ExpansionException ex) {
            return ex.getMessage();
        }
    }


    public static void checkMarkushStructure(Molecule mol)
            throws ExpansionException {
        // Homology conversion is disabled before setMolecule, because setMolecule reads that flag.
        // The license check and the pruning step are skipped, because createExpansionGraph0 is
        // called directly.
        ExpansionCounter ec = new ExpansionCounter();
        ec.setEnumHomology(false);
        ec.setMolecule(mol);
        ec.createExpansionGraph0();
    }




    /**
     * Builds one MultiBond per bond leaving the central atom of a marked multicenter sgroup whose
     * far end is marked. Each group is added to mgroups only after its own bonds are handled. A
     * bond between two multicenters is therefore created once, when the second group is processed
     * and the first group's central atom is found in mgroups.
     */
    private MultiBond[] createMultiBonds(MoleculeGraph graph)
            throws ExpansionException {
        MulticenterSgroup msg;
        MulticenterSgroup m;
        MolAtom ca;
        MolAtom oa;
        MolBond mb;
        ArrayList mbonds = new ArrayList();
        ArrayList mgroups = new ArrayList();
        MultiBond res[];
        MultiBond newMultiBond = null;

        for (int i = 0; i < multicenterSgroups.length; i++) {
            msg = multicenterSgroups[i];
            ca = msg.getCentralAtom();
            if (ExpansionUtil.isMarkedAtom(ca)) { // 2D multicenter case

                for (int j = ca.getBondCount() - 1; j >= 0; --j) {
                    mb = ca.getBond(j);
                    oa = mb.getOtherAtom(ca);
                    newMultiBond = null;

                    if (ExpansionUtil.isMarkedAtom(oa)) {
                        // Atomic number 118 selects the branch that pairs the bond with an already
                        // processed multicenter group. If none matches, newMultiBond stays null
                        // and nothing is added.
                        if (oa.getAtno() == 118) {
                            // 2nd side is a 2D multicenter
                            for (int k = mgroups.size() - 1; k >= 0; --k) {
                                m = (MulticenterSgroup)mgroups.get(k);
                                if (m.getCentralAtom() == oa) {
                                    newMultiBond = new MultiBond(msg, m, mb, graph);
                                    break;
                                }
                            }
                        } else {
                            // 2nd side is a single atom
                            newMultiBond = new MultiBond(msg, oa, mb, graph);
                        }
                    }

                    // coordinate bonds are skipped
                    if (mb.getType() != 9) {
                        // The MultiBond is built before the bond-type test, so bonds of type 9
                        // still go through validation and can throw, even though they are not
                        // kept.
                        if (newMultiBond != null) {
                            mbonds.add(newMultiBond);
                        }
                    }
                }

                mgroups.add(msg);
            }
        }

        res = new MultiBond[mbonds.size()];
        mbonds.toArray(res);

        return res;
    }






    // instance methods

    public ExpansionCounter() {}


    /**
     * Without union indexes, no atoms are marked by setMolecule.
     */
    public ExpansionCounter(Molecule mol) {
        this(mol, null);
    }


    public ExpansionCounter(Molecule mol, int[] indexes) {
        setMolecule(mol, indexes);
    }


    @Override
    public void setMolecule(Molecule mol) {
        setMolecule(mol, null);
    }


    /*
     * Works on a clone of the molecule: resets set sequences, marks
     * the given union atoms and converts homology groups if enabled.
     */
    public void setMolecule(Molecule mol, int[] indexes) {
        // Keeping input mol intact
        mol = mol.cloneMolecule();
        
        // origMol holds the clone as it was before homology conversion; mol may be replaced by the
        // converted molecule below.
        origMol = mol;

        // Set sequences are cleared on every atom and bond so that values carried in from the
        // input cannot clash with the set-sequence values the counting code reads, such as 1 for
        // alternative edges and the helper codes.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            mol.getAtom(i).setSetSeq(0); // for safety
        }
        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            mol.getBond(i).setSetSeq(0); // for safety
        }

        if (indexes != null) {
            ExpansionUtil.markUnionAtoms(mol, indexes);
        }

        // enumHomology is read here, so setEnumHomology has to be called before setMolecule to
        // have any effect.
        if (enumHomology && HomologyConstants.containsHomology(mol)) {
            HomologyConversionUtil hcu = new HomologyConversionUtil(mol, true);
            mol = hcu.getConvertedMol();
        }

        super.setMolecule(mol);
        // Dropping the graph, root and sequence forces the next count call to rebuild them for the
        // new molecule.
        expansionGraph = null;
        expansionRoot = null;
        expansionSequence = null;
    }


    @Override
    protected void setApproximateCount(boolean approx) {
        this.approx = approx;
    }

    /**
     * The multibond flags are set only by countMultiplicity, so the answer reflects the most
     * recent count. It also relies on multiBonds having been filled by graph construction.
     */
    public boolean isApproximateCount() {
        if (approx) {
            return true;
        }

        for (int i = 0; i < multiBonds.length; i++) {
            if (multiBonds[i].approx) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isExpandable(MolAtom atom) {
        // Only atoms marked as union atoms are expanded, on top of the superclass rules.
        return ExpansionUtil.isMarkedAtom(atom) &&
                super.isExpandable(atom);
    }


    @Override
    public boolean isExpandable(MolBond bond) {
        // A bond is expanded only when both of its end atoms are marked.
        return ExpansionUtil.isMarkedAtom(bond.getAtom1()) &&
                ExpansionUtil.isMarkedAtom(bond.getAtom2()) &&
                super.isExpandable(bond);
    }


    @Override
    public boolean isExpandable(RepeatingUnitSgroup sgroup) {
        return ExpansionUtil.isMarkedSgroup(sgroup) &&
                super.isExpandable(sgroup);
    }


    @Override
    public boolean isExpandableMultiBond(MolBond bond) {
        return ExpansionUtil.isMarkedAtom(bond.getAtom1()) &&
                ExpansionUtil.isMarkedAtom(bond.getAtom2()) &&
                super.isExpandableMultiBond(bond);
    }


    /**
     * Returns the number of decimal digits of the expansion count
     * of the Markush structure.
     * @throws ExpansionException if the expansion graph cannot be created
     */
    public int countExpansionsMagnitude() throws ExpansionException {
        // The answer is the number of decimal digits; for example, a count of 1500 gives 4.
        return countExpansionsString().length();
    }


    /**
     * Counts the number of possible expansions of
     * the Markush structure as a whole, represented by
     * all mol-fragments of the enumeration tree.
     * Largest precision method.
     * @throws ExpansionException if the expansion graph cannot be created
     */
    public String countExpansionsString() throws ExpansionException {
        return countExpansionsLarge().toString();
    }



    // public methods with atom index as argument
    // they basically translate to calls of existing methods
    // for example: countExpansionsLarge(index) is translated by an atom selection to
    // countExpansionsLarge(atom)
    public BigInteger countExpansionsLarge() throws ExpansionException {
        // The graph is built lazily once per setMolecule; later calls reuse it and the counts
        // cached on its nodes.
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        return countExpansionsLarge(expansionRoot);
    }


    /**
     * index is an index in the source molecule, matched through the origIndex property. Only
     * link-node nodes and nodes with atomic number 115 carry that property.
     */
    public BigInteger countExpansionsLarge(int index) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        return countExpansionsLarge(getAtomFromExpansionGraph(index));
    }


    /**
     * Returns one count for each child joined by an alternative edge, in reverse bond order, or
     * null when no node has the given original index. Each count includes the child's own
     * repetition factor.
     */
    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int index)
            throws ExpansionException {
        MolAtom atom;
        MolBond bond;
        ArrayList memberCounts;
        BigInteger[] result;
        if (expansionGraph == null) {
            createExpansionGraph();
        }

        atom = getAtomFromExpansionGraph(index);
        if (atom == null) {
            return null;
        }

        memberCounts = new ArrayList();
        for (int j = atom.getBondCount() - 1; j >= 0; --j) {
            bond = atom.getBond(j);
            if (bond.getAtom1() == atom && bond.getSetSeq() == 1) {
                memberCounts.add(countExpansionsLarge(bond.getAtom2()));
            }
        }

        result = new BigInteger[memberCounts.size()];
        memberCounts.toArray(result);
        return result;
    }


    /**
     * Returns the number of expansions of a RepeatingUnit.
     * @param repunitIndex the index of the RepeatingUnit Sgroup in the molecule
     * @return the expansion count of the children of the RepeatingUnit node
     * @throws ExpansionException if sgroups are in invalid state, or the given
     * sgroup isn't representable in the expansion graph
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int repunitIndex)
            throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        // repunitIndex is an sgroup index in mol. The node is found by identity of the sgroup
        // stored on it.
        MolAtom atom = getAtomFromExpansionGraph(mol.getSgroup(repunitIndex));
        if (atom == null) {
            throw new ExpansionException("RepeatingUnit not found in expansion graph.");
        }

        // The repetition factor of the unit itself is left out; only the combined count of its
        // children is returned.
        return countChildrenExpansionsLarge(atom);
    }


    /**
     * Like countExpansionsLarge(int), but without the node's own link-node factor.
     */
    public BigInteger countChildrenExpansionsLarge(int index) throws ExpansionException {
        if (expansionGraph == null) {
            createExpansionGraph();
        }
        MolAtom atom = getAtomFromExpansionGraph(index);
        if (atom == null) {
            throw new ExpansionException("Atom: " + index + " not found in expansion graph.");
        }

        return countChildrenExpansionsLarge(atom);
    }


    /**
     * A cached value is returned first. A multibond helper gets its count from its MultiBond. Any
     * other node takes its children's count, then applies a repeating-unit factor, or a link-node
     * factor if it has no repeating unit.
     */
    private BigInteger countExpansionsLarge(MolAtom atom) {
        Object prop;
        BigInteger multiplicity = BigInteger.ONE;
        int maxrep;
        int minrep;
        RepeatingUnitSgroup repeatingUnit;
        IntRange range;

        prop = atom.getQProp(MULTIPLICITY);
        if (prop instanceof BigInteger) {
            return (BigInteger)prop;
        }
        if (prop != null) {
            return BigInteger.valueOf((Long)prop);
        }

        if (atom.getSetSeq() == HELPER_MULTIBOND) {
            multiplicity = countMultiBondExpansionsLarge(atom);
        }
        else {
            multiplicity = countChildrenExpansionsLarge(atom);
            repeatingUnit =
                    (RepeatingUnitSgroup)atom.getQProp(REPEATINGUNIT);
            if (repeatingUnit != null) {
                range = new IntRange(repeatingUnit.getSubscript());
                multiplicity =
                        countRepeatingUnitMultiplicityLarge(multiplicity, range);
            } else if ((minrep = atom.getQPropAsInt(MINREP)) != -1) {
                maxrep = atom.getQPropAsInt(MAXREP);
                multiplicity = countLinkNodeMultiplicityLarge(multiplicity, minrep,
                        maxrep);
            }

        }

        // Values below 2^63 are cached as Long so the long counter can still read them; larger
        // ones stay BigInteger and make the long counter throw.
        atom.setQProp(MULTIPLICITY, multiplicity.bitLength() < 64 ?
                Long.valueOf(multiplicity.longValue()) : multiplicity);

        return multiplicity;
    }


    /**
     * Only outgoing edges, where this node is atom1, are followed. A node with atomic number 110
     * starts its product at the length of its atom list.
     */
    private BigInteger countChildrenExpansionsLarge(MolAtom atom) {
        BigInteger sum = BigInteger.ZERO;
        BigInteger product = atom.getAtno() == 110 ?
                BigInteger.valueOf(atom.getList().length) : BigInteger.ONE;

        for (int j = atom.getBondCount() - 1; j >= 0; --j) {
            MolBond bond = atom.getBond(j);
            if (bond.getAtom1() == atom) {
                BigInteger childCount = countExpansionsLarge(bond.getAtom2());
                if (bond.getSetSeq() == 1) {
                    sum = sum.add(childCount);
                    
                } else {
                    product = product.multiply(childCount);
                }
            }
        }

        // With no alternative children, the product alone is the count. For example, alternatives
        // counting 2 and 3 beside an independent child counting 4 give (2 + 3) * 4 = 20.
        if (sum.equals(BigInteger.ZERO)) {
            return product;
        }

        return sum.multiply(product);
    }

    /**
     * The multibond count always fits in a long, so it is computed by the long method and widened.
     */
    private BigInteger countMultiBondExpansionsLarge(MolAtom atom) {
        return BigInteger.valueOf(countMultiBondExpansions(atom));
    }


    /**
     * Sums n^k for k from minrep to maxrep with the geometric series formula (n^(maxrep+1) -
     * n^minrep) / (n - 1). The formula divides by n - 1, so n = 1 is handled separately as the
     * number of repetition counts.
     */
    private static BigInteger countLinkNodeMultiplicityLarge(BigInteger multiplicity, int minrep, int maxrep) {
        BigInteger m1;
        BigInteger m2;

        // For example, minrep 1 and maxrep 3 over a single-choice fragment give 3 structures.
        if (multiplicity.equals(BigInteger.ONE)) {
            return BigInteger.valueOf(maxrep - minrep + 1);
        }

        m1 = multiplicity.pow(maxrep + 1);

        m2 = multiplicity.pow(minrep);

        return (m1.subtract(m2)).divide(multiplicity.subtract(BigInteger.ONE));
    }


    /**
     * Sums n^k over every value k in the subscript range. The range is consumed as an iterator, so
     * each IntRange instance serves one call.
     */
    private static BigInteger countRepeatingUnitMultiplicityLarge(BigInteger multiplicity, IntRange range) {
        BigInteger sum;
        int n;
        if (multiplicity.equals(BigInteger.ONE)) {
            // With one choice per unit, each allowed repetition count yields exactly one
            // structure.
            return BigInteger.valueOf(range.size());
        }

        sum = BigInteger.ZERO;
        while (range.hasNext()) {
            n = range.next();
            sum = sum.add(multiplicity.pow(n));
        }

        return sum;
    }




    /**
     * Count the number of possible expansions. For large numbers
     * it throws an Exception.
     */
    public long countExpansions() throws ExpansionException,
            ArithmeticOverflowException {

        if (expansionGraph == null) {
            createExpansionGraph();
        }

        // May throw ArithmeticOverflowException even when the graph is unchanged, if an earlier
        // BigInteger count cached a value too large for a long.
        return countExpansions(expansionRoot);
    }


    /*
     * Good for counting expansions where the final total is not large.
     */
    private long countExpansions(MolAtom atom) {
        Object prop;
        long multiplicity = 1;
        int maxrep;
        int minrep;
        RepeatingUnitSgroup repeatingUnit;
        IntRange range;

        prop = atom.getQProp(MULTIPLICITY);
        if (prop instanceof BigInteger) {
            // need larger precison counter
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow)");
        }
        if (prop != null) {
            return ((Long)prop).longValue();
        }

        if (atom.getSetSeq() == HELPER_MULTIBOND) {
            multiplicity = countMultiBondExpansions(atom);
        }
        else {
            multiplicity = countChildrenExpansions(atom);
            repeatingUnit =
                    (RepeatingUnitSgroup)atom.getQProp(REPEATINGUNIT);
            if (repeatingUnit != null) {
                range = new IntRange(repeatingUnit.getSubscript());
                multiplicity =
                        countRepeatingUnitMultiplicity(multiplicity, range);
            } else if ((minrep = atom.getQPropAsInt(MINREP)) != -1) {
                maxrep = atom.getQPropAsInt(MAXREP);
                multiplicity = countLinkNodeMultiplicity(multiplicity, minrep,
                        maxrep);
            }

        }

        // Caching here lets shared nodes be counted once. The extra label is appended only when
        // the value is computed, so cached hits do not grow the label.
        atom.setQProp(MULTIPLICITY, new Long(multiplicity));
        atom.setExtraLabel(atom.getExtraLabel() + " M: " + multiplicity);

        return multiplicity;
    }


    private long countChildrenExpansions(MolAtom atom) {
        long sum = 0;
        long product = atom.getAtno() == 110 ? atom.getList().length : 1;

        // Each addition and multiplication is checked before it is done, so overflow raises an
        // exception instead of wrapping around.
        for (int j = atom.getBondCount() - 1; j >= 0; --j) {
            MolBond bond = atom.getBond(j);
            if (bond.getAtom1() == atom) {
                long childCount = countExpansions(bond.getAtom2());
                if (bond.getSetSeq() == 1) {
                    checkAddition(sum, childCount);
                    sum += childCount;
                } else {
                    checkMultiplication(product, childCount);
                    product *= childCount;
                }
            }
        }

        long multiplicity = product;
        if (sum != 0) {
            checkMultiplication(sum, product);
            multiplicity = sum * product;
        }

        return multiplicity;
    }


    private long countMultiBondExpansions(MolAtom atom) {
        // Relies on the helper node carrying its MultiBond under the MULTIBOND property, which
        // addMultiBondExpansion sets.
        MultiBond multiBond = (MultiBond)atom.getQProp(MULTIBOND);

        return multiBond.countMultiplicity();
    }


    private static long countLinkNodeMultiplicity(long multiplicity, int minrep,
            int maxrep) {
        long m1;
        long m2;

        // n = 1 would make the division below divide by zero, so the count of allowed repetition
        // counts is returned instead.
        if (multiplicity == 1) {
            return maxrep - minrep + 1;
        }

        // sum of n^k for k = minrep..maxrep

        // m1 = n^(maxrep + 1)
        m1 = multiplicity;
        // Multiplies maxrep more times, so m1 = n^(maxrep+1). For n = 2, minrep 1 and maxrep 3: m1
        // = 16, m2 = 2, and (16 - 2) / 1 = 14 = 2 + 4 + 8.
        for (int j = 0; j < maxrep; ++j) {
            checkMultiplication(m1, multiplicity);
            m1 *= multiplicity;
        }

        // m2 = n^minrep
        m2 = multiplicity;
        for (int j = 1; j < minrep; ++j) {
            m2 *= multiplicity;
        }

        // return (m1 - m2) / (n - 1)
        return (m1 - m2) / (multiplicity - 1);
    }


    private static long
    countRepeatingUnitMultiplicity(long multiplicity, IntRange range) {
        int n;
        long sum;
        int p;
        long m;

        // A single choice per unit gives one structure for each allowed repetition count.
        if (multiplicity == 1) {
            return range.size();
        }

        sum = 0;
        m = 1;
        p = 0;
        // m carries over from one range value to the next and is multiplied only p to n times, so
        // each power is built from the previous one. For n = 3 and range 1 to 2, m goes 3 then 9,
        // and the sum is 12.
        while (range.hasNext()) {
            n = range.next();
            for (int j = p; j < n; ++j) {
                checkMultiplication(m, multiplicity);
                m *= multiplicity;
            }
            checkAddition(sum, m);
            sum += m;
            p = n;
        }

        return sum;
    }


    /**
     * Assumes a is not negative, which holds for counts. The comparison is rearranged so that the
     * test itself cannot overflow.
     */
    private static void checkAddition(long a, long b) throws
            ArithmeticOverflowException {
        if (b > Long.MAX_VALUE - a) {
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow: " +
                    a + " + " + b + ")");
        }
    }


    private static void checkMultiplication(long a, long b) throws
            ArithmeticOverflowException {
        // Dividing instead of multiplying keeps the test itself from overflowing, and a = 0 is
        // excluded to avoid dividing by zero. For a = 2^32, Long.MAX_VALUE / a is 2^31 - 1, so b =
        // 2^31 throws.
        if (a != 0 && b > Long.MAX_VALUE / a) {
            throw new ArithmeticOverflowException(">= 2^63 (Arithmetic overflow: " +
                    a + " * " + b + ")");
        }
    }


    @Override
    public MoleculeGraph createExpansionGraph() throws ExpansionException {
        // The license is checked before any graph work, so an unlicensed caller fails without
        // building anything.
        checkLicense();

        createExpansionGraph0();
        removeIndirectDependencies();

        return expansionGraph;
    }



    /**
     * Copies the superclass graph into a new molecule so that link nodes can be rewritten for
     * counting without touching the original. Bonds are recreated by atom index, which relies on
     * the copy holding its atoms in the same order as graph.
     */
    private void createExpansionGraph0() throws ExpansionException {
        MoleculeGraph graph;
        MolAtom atom;
        MolAtom newatom;
        MolAtom newatom1;
        MolAtom newatom2;
        MolAtom atom1;
        MolAtom atom2;
        MolBond bond;
        MultiBond multiBond;
        int minrep;
        int maxrep;
        int count;

        graph = super.createExpansionGraph();

        // store generated expansion graph
        expansionGraph = new beldetia.struc.Molecule();

        count = graph.getAtomCount();
        for (int i = 0; i < count; ++i) {
            atom = graph.getAtom(i);
            newatom = (MolAtom)atom.clone();

            // The root is replaced by its copy so that counting starts inside the new graph.
            if (expansionRoot == atom) {
                expansionRoot = newatom;
            } else if (newatom.isLinkNode()) {
                minrep = newatom.getMinRepetitions();
                maxrep = newatom.getMaxRepetitions();
                // The repetition range moves into MINREP and MAXREP, and the atom itself is
                // reduced to a single repetition with no outer atoms. The counting code then
                // applies the range through the link-node formula.
                newatom.setSetSeq(HELPER_LINKNODE);
                newatom.setLinkNodeOuterAtom(0, -1);
                newatom.setLinkNodeOuterAtom(1, -1);
                newatom.setMaxRepetitions(1);
                newatom.setQProp(MINREP, minrep);
                newatom.setQProp(MAXREP, maxrep);
                newatom.setQProp(ORIGINDEX, mol.indexOf(atom));
                newatom.setExtraLabel("link: " + minrep + " - " + maxrep);
            } else if (newatom.getAtno() == 115) {
                newatom.setQProp(ORIGINDEX, mol.indexOf(atom));
            } else if (newatom.getSetSeq() == HELPER_MULTIBOND) {
                // The MultiBond is re-pointed at the copied helper, so countMultiplicity reads its
                // parent from the copied graph.
                multiBond = (MultiBond)newatom.getQProp(MULTIBOND);
                multiBond.setHelper(newatom);
            }

            expansionGraph.add(newatom);
        }

        for (int i = graph.getBondCount() - 1; i >= 0; --i) {
            bond = graph.getBond(i);
            atom1 = bond.getAtom1();
            atom2 = bond.getAtom2();
            newatom1 = expansionGraph.getAtom(graph.indexOf(atom1));
            newatom2 = expansionGraph.getAtom(graph.indexOf(atom2));
            expansionGraph.add(bond.cloneBond(newatom1, newatom2));
        }

        // traversal order of the expansion graph nodes
        expansionSequence = findExpansionSequence(expansionGraph, expansionGraph);
    }


    /**
     * Removes dependencies between nodes that can only be reached through
     * shortcuts.
     */
    private void removeIndirectDependencies() {
        // Visits nodes in expansion-sequence order and gives each node a depth one greater than
        // its deepest parent; a node with no parents gets depth 0. Non-alternative edges from
        // shallower parents are removed. Without this, a node with two such parents would have its
        // count multiplied into both, because counting multiplies along every outgoing
        // non-alternative edge.
        MolAtom atom;
        MolAtom atom1;
        MolBond bond;
        int depth = -1;
        int depth1;
        ArrayList list = new ArrayList(); // temp


        for (int i = 0; i < expansionSequence.length; i++) {
            atom = expansionGraph.getAtom(expansionSequence[i]);
            depth = -1;

            for (int j = atom.getBondCount() - 1; j >= 0; --j) {
                bond = atom.getBond(j);
                if (bond.getAtom2() == atom) {
                    atom1 = bond.getAtom1();
                    depth1 = atom1.getQPropAsInt(DEPTH);
                    depth = Math.max(depth1, depth);
                    // Alternative edges (set sequence 1) are kept whatever the depth; they can
                    // still update depth but are never removed.
                    if (bond.getSetSeq() != 1) {
                        list.add(bond);
                    }
                }
            }

            for (int j = list.size() - 1; j >= 0; --j) {
                bond = (MolBond)list.get(j);
                // For example, a node with parents at depths 0 and 2 loses the edge from the
                // depth-0 parent and gets depth 3.
                if (bond.getAtom1().getQPropAsInt(DEPTH) < depth) {
                    expansionGraph.removeEdge(bond);
                }
            }
            // The list is reused for the next node, so it must be emptied here.
            list.clear();

            atom.setQProp(DEPTH, depth + 1);
            atom.setExtraLabel(atom.getExtraLabel() + "  D:" + (depth + 1));
        }

    }


    @Override
    protected boolean areBondsIncluded() {
        return true;
    }


    @Override
    protected void initExpansionGraph(MoleculeGraph graph)
            throws ExpansionException {
        // Builds a root helper and attaches, in this order, expandable atoms, top-level repeating
        // units, expandable bonds and then multicenter bonds. createMultiBonds comes last because
        // it looks up atom indexes in the graph built so far.
        super.initExpansionGraph(graph);

        MolAtom root = createHelperAtom(HELPER_ROOT);
        root.setExtraLabel("root");
        expansionRoot = root;
        graph.add(root);

        MolAtom[] depatoms = new MolAtom[1];
        Sgroup sgroup;
        MolAtom helper;
        MolBond bond;
        Molecule parent;

        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            depatoms[0] = mol.getAtom(i);
            if (isExpandable(depatoms[0])) {
                connect(graph, root, depatoms[0]);
            }
        }

        // For an R-group molecule, only repeating units whose parent is its root molecule are
        // attached to the root node.
        parent = mol instanceof RgMolecule ? ((RgMolecule)mol).getRoot() : mol;

        for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
            sgroup = mol.getSgroup(i);

            if (sgroup instanceof RepeatingUnitSgroup &&
                    sgroup.getParentMolecule() == parent &&
                    isExpandable((RepeatingUnitSgroup)sgroup)) {
                helper = (MolAtom)helperTable.get(sgroup);
                connect(graph, root, helper);
            }
        }

        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            bond = mol.getBond(i);
            if (isExpandable(bond)) {
                addBondListExpansion(graph, root, bond);
            }
        }

        multiBonds = createMultiBonds(graph);
        for (int i = 0; i < multiBonds.length; i++) {
            addMultiBondExpansion(graph, root, multiBonds[i]);
        }
    }


    @Override
    protected void addRgroupMemberExpansion(MoleculeGraph graph,
            MolAtom atom, Molecule rgroup) {
        // One helper node is shared by all atoms that refer to the same R-group. The superclass
        // expands the members only when that helper is first created, so members are not
        // duplicated.
        MolAtom helper;

        helper = (MolAtom)helperTable.get(rgroup);
        if (helper == null) {
            helper = createHelperAtom(HELPER_RGROUP);
            helper.setExtraLabel("rgroup");
            graph.add(helper);
            helperTable.put(rgroup, helper);
            super.addRgroupMemberExpansion(graph, helper, rgroup);
        }
        connect(graph, atom, helper, 1);
    }


    @Override
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom atom,
            MolBond bond) {
        connect(graph, atom, getBondHelper(bond, graph));
    }


    /**
     * Helpers are cached per bond. A new helper's count is preset to the number of bond types, so
     * counting returns that value without visiting children.
     */
    private MolAtom getBondHelper(MolBond bond, MoleculeGraph graph) {
        MolAtom helper;
        int length;

        helper = (MolAtom)helperTable.get(bond);
        if (helper == null) {
            helper = createHelperAtom(HELPER_BOND);
            length = getBondTypes(bond).length;
            helper.setQProp(MULTIPLICITY, new Long(length));
            helper.setExtraLabel("bond: " + length);
            graph.add(helper);
            helperTable.put(bond, helper);
        }

        return helper;
    }


    /**
     * Creates a fresh helper for every call and links it both ways: the node holds the MultiBond,
     * and the MultiBond holds the node.
     */
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom atom,
            MultiBond multiBond) {
        MolAtom helper;

        helper = createHelperAtom(HELPER_MULTIBOND);
        helper.setQProp(MULTIBOND, multiBond);
        graph.add(helper);
        connect(graph, atom, helper);
        multiBond.setHelper(helper);
    }


    /**
     * Reuses the helper of the MultiBond built for this bond, so a dependent bond points at the
     * same node as the root does.
     */
    @Override
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom atom,
            MolBond depbond) {
        connect(graph, atom, getMultiBond(depbond).helper);
    }


    /**
     * Linear search by identity of the source bond; returns null when no MultiBond was made for
     * it.
     */
    private MultiBond getMultiBond(MolBond sourceBond) {
        for (int i = 0; i < multiBonds.length; i++) {
            if (multiBonds[i].sourceBond == sourceBond) {
                return multiBonds[i];
            }
        }
        return null;
    }


    /**
     * Scans from the last node to the first and returns the first node whose stored original index
     * equals index, or null.
     */
    private MolAtom getAtomFromExpansionGraph(int index) {
        MolAtom atom;
        for (int i = expansionGraph.getAtomCount() - 1; i >= 0; --i) {
            atom = expansionGraph.getAtom(i);
            if (atom.getQPropAsInt(ORIGINDEX) == index) {
                return atom;
            }
        }

        return null;
    }


    private MolAtom getAtomFromExpansionGraph(Sgroup repeatingUnit) {
        MolAtom atom;
        for (int i = expansionGraph.getAtomCount() - 1; i >= 0; --i) {
            atom = expansionGraph.getAtom(i);

            // Compares by identity, so only the exact sgroup object stored on the node matches.
            if (atom.getQProp("REPEATINGUNIT") == repeatingUnit) {
                return atom;
            }
        }

        return null;
    }



    /**
     * Debug, test.
     */
    public static void main(String[] args) throws Exception {

        // Reads every molecule from the file named by the first argument. It writes each pruned
        // expansion graph, with its long count as a COUNT property, to standard output and prints
        // the count to standard error.
        ExpansionCounter ec = new ExpansionCounter();
        MolExporter exporter = new MolExporter(System.out, "mrv");
        MolImporter importer = new MolImporter(args[0]);

        Molecule mol = null;
        while ((mol = importer.read()) != null) {
            ec.setMolecule(mol);
            Molecule graph = (Molecule)ec.createExpansionGraph();
            long count = ec.countExpansions();
            graph.setProperty("COUNT", "" + count);
            System.err.println("count = " + count);
            exporter.write(graph);
        }

        importer.close();
        exporter.close();
    }


    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    @Override
    public boolean isLicensed() {
        // Queries the license handler under the current environment string without throwing.
        return LicenseHandler.getInstance().
                isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }


    private void checkLicense() throws LicenseException {
        // One environment value skips the check entirely; any other value is passed to the
        // handler, which may throw LicenseException.
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().
                checkLicense("Markush Enumeration Plugin", licenseEnvironment);
    }










    // instance fields

    // source molecule as set during the last setMolecule call
    private Molecule origMol = null;

    // expansion graph representation of the source molecule
    private MoleculeGraph expansionGraph = null;

    // the super-root of the expansion graph
    private MolAtom expansionRoot = null;

    /**
     * Indexes into expansionGraph in the order found by findExpansionSequence;
     * removeIndirectDependencies visits nodes in this order.
     */
    private int[] expansionSequence = null;

    /**
     * Filled by initExpansionGraph; isApproximateCount and getMultiBond read it.
     */
    private MultiBond[] multiBonds = null;

    private boolean approx = false;

    boolean anyQueryBond = false; // expand any query bond

    /**
     * Read only inside setMolecule, which decides whether homology groups are converted.
     */
    private boolean enumHomology = true;

    /**
     * With anyQueryBond set, bond type 0 expands to a fixed set of five types; otherwise the type
     * indexes the inherited BOND_TYPES table. The array length becomes the bond helper's count.
     */
    int[] getBondTypes(MolBond bond) {
        int t = bond.getType();
        if (anyQueryBond && t == 0) {
            return new int[]{1, 2, 3, 4, 9};
        }

        return BOND_TYPES[t];
    }


    public void setEnumHomology(boolean enabled) {
        enumHomology = enabled;
    }
}
