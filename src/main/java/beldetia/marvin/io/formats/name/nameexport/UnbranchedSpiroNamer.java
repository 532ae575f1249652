package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Collections;
import java.util.Iterator;

/**
 * Naming algorithm for a special case of spiro compounds with an unbranched
 * ring system tree.
 */
class UnbranchedSpiroNamer extends GeneralSpiroNamer {

    UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }

    void computePartNames() {
        // Find the terminal ring system
        int terminal = findTerminal(0, tree.ringSystems,
                                    new boolean[tree.ringSystems.length]);
        // Passing -1 marks the first component as having no incoming spiro atom.
        getAllNames(terminal, new boolean[tree.ringSystems.length], -1);

        // Make sure to order the components in the correct sequence so as
        // to obey rules 1-5.
        sortChain();
    }

    private int findTerminal(
            int        node,
            RingSystem ringSystems[],
            boolean    visited[]
            ) {
        // Marking the node visited stops the walk from turning back toward the ring system it came
        // from.
        visited[node] = true;
        RingSystem rs = ringSystems[node];
        IntVector neighbours = rs.connections;

        // A ring system with exactly one connection is an end of the chain; in an unbranched tree
        // there are two of them.
        if (neighbours.size() == 1) {
            return node;
        }

        for (int i = 0; i < neighbours.size(); i++) {
            if (!visited[neighbours.get(i)]) {
                return findTerminal(neighbours.get(i), ringSystems, visited);
            }
        }
        // Reached only when every neighbour has already been visited, which a chain with at least
        // one terminal ring system cannot produce.
        throw new Error("Impossible, there must be a terminal ring system");
    }

    /**
     * Creates the name components.
     */
    private void
            getAllNames(
            int        node,
            boolean    visited[],
            int        spiroAtom
            ) {
        visited[node] = true;
        RingSystem rs = tree.ringSystems[node];

        // Get the name and versions of the ring system.
        NameComponent component = nameRingSystem(node, rs);
        // For the first component spiroAtom is -1; so this can be handled like
        // the others.
        if (spiroAtom != -1) {
            component.addSpiroAtom(spiroAtom);
        }
        components.add(component);

        IntVector neighbours = rs.connections;
        // Only the first unvisited neighbour is followed, because in an unbranched chain each ring
        // system has at most one onward neighbour.
        for (int i = 0; i < neighbours.size(); i++) {
            int n = neighbours.get(i);
            if (!visited[n]) {
                // spiroAtoms is read at the same index as connections, so the two vectors must
                // stay parallel.
                int outgoingSpiroAtom = rs.spiroAtoms.get(i);
                // The shared atom is recorded as outgoing here and passed on as incoming to the
                // next component.
                component.addSpiroAtom(outgoingSpiroAtom);
                getAllNames(n, visited, outgoingSpiroAtom);
                break;
            }
        }
    }

    /**
     * Sorts the name components. Assumes prefixes have been chosen. Makes sure
     * all the rules, including heteroatoms and multiple bonds, are obeyed.
     */
    private void sortChain() {
        int diff;

        // Phase 1: sort terminal named rings.
        diff = mustReverse();  // -1 0 1
        // A decision from comparing the terminal components or their locants is final, so the
        // prefix and heteroatom comparison is skipped.
        if (diff < 0) {
            return;
        } else if (diff > 0) {
            reverse();
            return;
        }

        // Phase 2: sort prefixes.

        // Chain of non-terminal single-item rings
        // Must recompute the current order:
        computeNumbering();
        HeteroAnalyser.HeteroAtom[] initialHA =
                HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering,
                                               primes);

        // Use the reverse order:
        reverse();
        computeNumbering();
        HeteroAnalyser.HeteroAtom[] currentHA =
                HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering,
                                               primes);

        // A positive result means the original order is better, so the order is switched back; on
        // a tie, computeName decides later.
        diff = HeteroAnalyser.compareHeteroAtoms(currentHA, initialHA);
        if (diff > 0) {
            reverse();
        } else if (diff == 0) {
            mustTryBothDirections = true;
        }
    }

    /**
     * If both directions are equally good, this flag is set. In this case, the
     * direction where the principal characteristic suffix has lower locant,
     * must be chosen.
     */
    private boolean mustTryBothDirections = false;

    private
            void
            reverse() {
        // After reversing, each component's incoming and outgoing spiro atoms swap roles, so their
        // local lists are reversed too.
        Collections.reverse(components);
        Iterator it = components.iterator();
        while (it.hasNext()) {
            NameComponent component = (NameComponent) it.next();
            component.localSpiroAtoms.reverse();
        }
        for (int i = 0; i < primes.length; i++) {
            if (primes[i] != -1) {
                // Prime indices are mirrored to match the reversed list; for example, with 4
                // components index 0 becomes 3 and index 1 becomes 2. The value -1 is left alone.
                primes[i] = components.size() - primes[i] - 1;
            }
        }
    }

    /**
     * Checks whether the molecule must be named in reverse order. This can
     * happen only if the last two, or the first two components have different
     * names. If both have the two same names, this rule does not apply.
     * <ol>
     * <li>The reverse order is chosen when the order (1) has lower locants for
     * indicated hydrogen (2) has lower locants for substituents.</li>
     * </ol>
     * 
     * @return -1 if there is no need to reverse; 1 if there is a need to
     *         reverse, 0 if both orders are equal.
     */
    private int mustReverse() {
        int size = components.size();
        // The components are compared in pairs from both ends inward; the middle component of an
        // odd-length chain has no partner and is skipped.
        for (int i = 0; i < size / 2; i++) {
            NameComponent c1 = (NameComponent) components.get(i);
            NameComponent c2 = (NameComponent) components.get(size - 1 - i);
            int diff = c1.compareTo(c2);
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
        }

        // Rule 1: more indicated hydrogens

        for (int i = 0; i < (size + 1) / 2; i++) {
            NameComponent c1 = (NameComponent) components.get(i);
            NameComponent c2 = (NameComponent) components.get(size - 1 - i);

            // Check incoming spiro atom.
            int incoming1 = locant(c1, 0);
            // In the reversed order, c2's last spiro atom becomes its incoming one, so it is
            // compared with c1's first.
            int incoming2 = locant(c2, c2.localSpiroAtoms.size() - 1);

            if (incoming1 < incoming2) {
                return -1;
            } else if (incoming2 < incoming1) {
                return 1;
            }

            int outgoing1 = locant(c1, c1.localSpiroAtoms.size() - 1);
            int outgoing2 = locant(c2, 0);
            
            if (outgoing1 < outgoing2) {
                return -1;
            } else if (outgoing2 < outgoing1){
               return 1;
            }

        }
        return 0;
    }

    /**
     * Returns the order number of the given spiro atom that has the most number
     * of indicated hydrogens. All return locants indicate the same number of
     * reduced atoms. This number is (1) maximal (2) greater than 0.
     * 
     * @return -1 if there isn't atom with maximal indicated hydrogens in all
     *         resultsets, otherwise the number of the localSpiroAtom which has
     *         maximal indicated hydrogens.
     */
    int locant(NameComponent component, int spiroIndex) {
        // An index past the end, such as 0 on a component with no spiro atoms, yields -1 as an
        // undetermined locant.
        if (spiroIndex >= component.localSpiroAtoms.size()) {
            return -1;
        }
        int spiroAtom = component.localSpiroAtoms.get(spiroIndex);
        int results[][][] = component.results;

        // A locant counts only if every result set agrees on it; any disagreement gives -1.
        int res = results[0][1][spiroAtom];
        for (int i = 1; i < results.length; i++) {
            if (results[i][1][spiroAtom] != res) {
                return -1;
            }
        }
        return res;
    }

    int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        // Only the first component has no incoming spiro atom, so its outgoing atom is at index 0;
        // every later component keeps it at index 1.
        return numbering[localSpiroAtoms.get(rank == 0 ? 0 : 1)];
    }

    int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(0)];
    }

    /**
     * Determines if the compound can be named as spirobi, spiroter or
     * dispiroter: it has at most three components, all of them equal.
     */
    private boolean spiroBiOrTer() {
        int size = components.size();
        // More than three components can never take the spirobi, spiroter or dispiroter form.
        if (size > 3) {
            return false;
        }
        NameComponent c0 = component(0);
        NameComponent c1 = component(1);
        // With two components, cN is the same as c1, so the second comparison is trivially true.
        NameComponent cN = component(size - 1);

        if (c0.compareTo(c1) != 0) {
            return false;
        }
        if (c1.compareTo(cN) != 0) {
            return false;
        }
        return true;
    }

    /*
     * Checks locants and the principal characteristic groups to decide between
     * the current and the reverse order.
     */
    private void chooseDirection() {
        // The current numbering and primes are cloned because reverse and computeNumbering
        // overwrite the fields in place.
        int numberingOrig[] = numbering.clone();
        int primesOrig[] = primes.clone();

        reverse();
        computeNumbering();
        int numberingNew[] = numbering;
        int primesNew[] = primes;

        // Compare suffixes, modifiers, and heteroatoms.
        int diff = modifiers.compare(numberingOrig, primesOrig, numberingNew,
                                     primesNew);
        // On a tie the direction is picked at random, so equal directions can give different but
        // equivalent names from run to run.
        if (diff < 0 || (diff == 0 && Util.randomBoolean())) {
            reverse();
            computeNumbering();
        }
    }

    protected void
            computeName(StringBuffer name) {
        if (mustTryBothDirections) {
            chooseDirection();
        }

        /*
         * 1. Where choice is still possible the numbers cited in specified
         * fusion nomenclature should be num. for prefixes as a set as low as
         * possible. 2. Suffixes, modifying prefixes, multiplying prefixes
         * (which becode part of compound prefixes), and skeletal atoms that
         * characterise heterocycles (named by the a system), in this order, are
         * considered together as a single series and should receive locants as
         * low as possible.
         */
        int size = components.size();
        if (!spiroBiOrTer()) {
            super.computeName(name);

            return;
        }

        modifiers.printPrefix(numbering, primes, name);
        HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, primes,
                                       false, name);
        // A dash is added only when a prefix or heteroatom part has already been written.
        if (name.length() > 0) {
            Util.appendDash(name);
        }

        NameComponent component = null;
        int i = 0;
        // This local primes string shadows the field; one apostrophe is added per component after
        // the first.
        String primes = "";
        boolean monoSpiro = this instanceof MonoSpiroNamer;
        Iterator it = components.iterator();
        while (it.hasNext()) {
            component = (NameComponent) it.next();
            int numbering[] = component.getNumbering();
            if (i > 0) {
                primes += "'";
                name.append(getSecondSpiroLocant(i, component.localSpiroAtoms, numbering));
                name.append(primes);
                // Locant groups are separated by ',' for mono spiro and ':' otherwise, and the
                // last group ends with '-'.
                name.append(it.hasNext()
                            ? (monoSpiro ? ',' : ':')
                            : '-');
            }
            // For mono spiro, only the first component writes an outgoing locant.
            if (it.hasNext() && (i == 0 || !monoSpiro)) {
                name.append(getFirstSpiroLocant(i, component.localSpiroAtoms, numbering));
                name.append(getFirstPrime(i, primes)).append(',');
            }
            i++;
        }
        if (size == 3) {
            // Three components sharing a single spiro atom give spiroter; otherwise dispiroter.
            if (tree.threeRingSpiroAtoms.size() == 1) {
                name.append("spiroter[");
            } else {
                name.append("dispiroter[");
            }
        } else {
            name.append("spirobi["); 
        }
        // The prefix comes from the last component iterated, while the base name comes from
        // component 0; spiroBiOrTer ensures all components are equal.
        component.part
                .namePrefix(component.getDescriptor(),
                            component.getNumbering(), true, false, false, name);
        name.append(component(0).name);
        name.append(']');
        // this is needed because the loop's local variables numbering and primes would otherwise
        // shadow the fields.
        modifiers.printSuffix(this.numbering, this.primes, true, false, name);
    }

}
