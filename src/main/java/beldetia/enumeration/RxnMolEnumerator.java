package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

/**
 * Enumerates a RxnMolecule.<br>
 * Acts like a combinatorial reaction. If the RxnMolecule has reactants (A, B)
 * products (C) and agents then returns all combinations of the
 * enumerates of A and B having the same form. That is if A has 2 reactants
 * (a1, a2) having 2 isomers (b1, b2) and B has 3 isomers (c1, c2, c3)
 * then A_B returns 2*3 structures: A'(b1, b2)_B'(c1), A'(b1,b2)_B'(c2)
 * A'(b1, b2)_B'(c3). Assuming that the number of isomers of
 * A are the same in any linear arrangement of atoms.<br>
 * If the for example the previous A has only fixed
 * valences (in the original molecule) at first reactant.(a1) then it returns 3
 * structures because first reactant won't be enumerated: A(b1)_B'(c1),
 * A(b1)_B'(c2) A(b1)_B'(c3).<br>
 * This may only be called with a RxnMolecule, otherwise there won't be any
 * structures return.
 */
public class RxnMolEnumerator extends MolEnumerator {
    /**
     * Passed to EnumeratorFactory whenever enumerators are created, both when init builds them
     * and when step restarts exhausted ones.
     */
    private int features = 1;
    /**
     * components, enumerators and nextComponents are parallel by index: reactants first, then
     * agents, then products.
     */
    private ArrayList components = new ArrayList();
    private ArrayList enumerators = new ArrayList();
    /**
     * A null entry marks an exhausted slot, and any null ends the whole enumeration.
     */
    private ArrayList nextComponents = new ArrayList();
    private RxnMolecule mol = null;
    private int reactantCount, agentCount, productCount;

    /**
     * Default constructor should be used if used with various setter methods.
     */
    public RxnMolEnumerator() {
        // no code
    }

    /**
     * Creates a "component wise" enumerator. That is enumerates every
     * reactant, agent and product and returns their assembly by all possible
     * combinations.
     *
     * @param features the features passed to the enumerator factory.
     */
    public RxnMolEnumerator(Molecule m, int features) {
        setMol(m);
        setFeatures(features);
    }

    /**
     * Creates a "component wise" enumerator. That is enumerates every
     * reactant, agent and product and returns their assembly by all possible
     * combinations. It uses the default features.
     */
    public RxnMolEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Overrides hasMoreElements0 to provide proper default implementation by
     * storing (at least) one result in buffer.
     *
     * @return true if has more elements to give.
     */
    protected boolean hasMoreElements0() {
        // setMol sets mol to null for anything but a RxnMolecule, so such input yields no
        // structures.
        if (mol == null) {
            return false;
        }
        // Lazy: the lists are built only while components is empty.
        init();

        for (int i = 0; i < nextComponents.size(); i++) {
            if (nextComponents.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the components, their enumerators and first elements if not
     * yet initialized.
     */
    private void init() {
        if (components == null || components.size() == 0) {
            // init
            fillComponents();
            EnumeratorFactory factory = new EnumeratorFactory(features);

            // fill all enumerators
            int size = components.size();
            for (int i = 0; i < size; i++) {
                Molecule m = (Molecule)components.get(i);
                MolEnumerator enumerator = factory.
                        createEnumerator(m);
                setInArrayList(enumerators, i, enumerator);
                // Each slot is primed with its first element so that the first combination is
                // ready before any step.
                setInArrayList(nextComponents, i, enumerator.nextElement());
            }
        }
    }

    /**
     * Sets object in arraylist, appending it if the index equals the
     * arraylist's existing size.
     */
    private void setInArrayList(ArrayList al, int i, Object o) {
        // ArrayList.add(i, o) throws when i exceeds size, so slots must be filled in increasing
        // order, as init does.
        if (al.size() <= i) {
            al.ensureCapacity(i);
            al.add(i, o);
        } else {
            al.set(i, o);
        }
    }

    /**
     * Fills the list components with all components (reactants + agents +
     * products).
     */
    private void fillComponents() {
        if (components == null) {
            components = new ArrayList();
        }

        // add molecules
        reactantCount = mol.getReactantCount();
        // The order reactants, agents, products must match assemble, which reads the same indexes
        // using these counts.
        for (int i = 0; i < reactantCount; i++) {
            Molecule r = mol.getReactant(i);
            components.add(r);
        }
        agentCount = mol.getAgentCount();
        for (int i = 0; i < agentCount; i++) {
            Molecule a = mol.getAgent(i);
            components.add(a);
        }
        productCount = mol.getProductCount();
        for (int i = 0; i < productCount; i++) {
            Molecule p = mol.getProduct(i);
            components.add(p);
        }
    }

    /**
     * Returns a combined molecule.
     *
     * @param random ignored
     */
    protected Molecule nextElement0(boolean random) {
        if (!hasMoreElements0()) {
            return null;
        }

        RxnMolecule result = new RxnMolecule();
        setProperties(result);

        // Assemble before step, because step overwrites the entries of nextComponents.
        assemble(result, nextComponents);
        step();

        return result;
    }

    /**
     * Sets aditional properties of the new reaction.
     */
    private void setProperties(RxnMolecule result) {
        result.setDim(mol.getDim());
    }

    /**
     * Adds components from a list to the result in right sequence.
     *
     * @param comps reactants, agents and products in this order
     */
    private void assemble(RxnMolecule result, ArrayList comps) {
        int i = 0;

        // add reactants
        for (i = 0; i < reactantCount; i++) {
            // The second argument is the role code: 0 for reactants, 2 for agents, 1 for products,
            // as used here.
            result.addComponent((Molecule)comps.get(i), 0);
        }

        // add agents
        for (; i < reactantCount + agentCount; i++) {
            result.addComponent((Molecule)comps.get(i), 2);
        }

        // add products
        for (; i < (reactantCount + agentCount + productCount); i++) {
            result.addComponent((Molecule)comps.get(i), 1);
        }
    }

    /**
     * Implements odometerlike behavior.<br>
     * Moves to next combination where applicable. For example:<br>
     * The generator was (for 3 components) returning now such combinations:
     * A(a0)_B(b0)_C(c0), A(a0)_B(b1)_C(c0), A(a0)_B(b1)_C(c1) ...<br>
     * The last enumerator having more elements is moved by one, the
     * exhausted enumerators after it are moved as well.
     */
    private void step() {
        boolean backtrack = false;
        int i = 0;

        MolEnumerator me = null;
        // The scan runs from the last slot back, so the last slot changes fastest, like the lowest
        // digit of an odometer.
        for (i = enumerators.size() - 1; i >= 0; i--) {
            me = (MolEnumerator)enumerators.get(i);
            if (me != null) { // get last not null
                if (me.hasMoreElements()) {
                    // move one
                    Molecule next = (Molecule)me.nextElement();
                    nextComponents.set(i, next);
                    break;
                } else {
                    // try next
                    backtrack = true;
                    // The exhausted slot is nulled so that hasMoreElements0 sees it even if no
                    // earlier slot can advance.
                    nextComponents.set(i, null);
                    continue;
                }
            }
        }
        // i ends at -1 only when no slot could advance. Nulling slot 0 makes hasMoreElements0
        // return false, which needs at least one component.
        if (i == -1) { // no elements left
            nextComponents.set(0, null);
            return;
        }

        // Slots after i were found exhausted in the scan above, so their enumerators are recreated
        // and restarted from their first element.
        if (backtrack) {
            EnumeratorFactory factory = new EnumeratorFactory(features);
            // move the enumerators after 'i'
            for (i++; i < enumerators.size(); i++) {
                me = (MolEnumerator)enumerators.get(i);

                if (me != null) {
                    me = factory.
                            createEnumerator((Molecule)components.get(i));
                    setInArrayList(enumerators, i, me);
                    if (me.hasMoreElements()) {
                        // next element
                        setInArrayList(nextComponents, i, me.nextElement());
                    } else {
                        setInArrayList(nextComponents, i, null);
                    }

                }
            }
        }
    }

    /**
     * Sets the molecule to enumerate. Clears the components and enumerators
     * so that they are recreated on next use.
     *
     * @see MolEnumerator#setMol(Molecule)
     */
    public void setMol(Molecule molP) {
        // Clearing components is what makes init rebuild everything on next use.
        components.clear(); // recreate components
        enumerators.clear(); // reset enumerators
        nextComponents.clear();
        if (molP instanceof RxnMolecule) {
            this.mol = (RxnMolecule)molP;
        } else { // make it invalid
            mol = null;
        }
    }

    /**
     * Sets the features.<br>
     * Default features value is 1.
     *
     * @see ChemicalEnumerator#setFeatures(int)
     */
    protected void setFeatures(int features) {
        this.features = features;
    }

}
