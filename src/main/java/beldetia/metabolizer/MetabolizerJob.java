/*
 * Runs reaction rules over substrates in phases and groups the products by phase number.
 * initializeJob must be called first, since it stores the rules and builds the reactors that
 * calculateParalel reuses; each phase's products become reactant arrays for the next phase.
 */
package beldetia.metabolizer;

import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetabolizerJob {

	private RxnMolecule[] reactions;
	private Reactor[] reactors;
	private boolean isMultiReactorMode;

	public MetabolizerJob() {

	}

    /**
     * With the flag off, one reactor is made and given no reaction here; with it on, reactor i is
     * bound once to reactions[i], so calculateParalel need not reset it.
     */
    public void initializeJob(RxnMolecule[] reactions, boolean isMultiReactorMode) throws ReactionException{
		this.reactions = reactions;
		this.isMultiReactorMode = isMultiReactorMode;
		if(!isMultiReactorMode){
			reactors = new Reactor[1];
			reactors[0] = new Reactor();
		} else{
			reactors = new Reactor[reactions.length];
			for(int i = 0;i < reactions.length;i++){
				reactors[i] = new Reactor();
				reactors[i].setReaction(reactions[i]);
			}
		}
    }

    /**
     * Each list entry must be a Molecule[] of reactants. The map goes from phase index to the
     * Molecule[] results of react(); a phase with no products gets no key, and a limit of 0
     * returns an empty map.
     */
    public Map calculateParalel(List startingSubstrates, int pahseLimit) throws ReactionException {
        List substrates = startingSubstrates;
        Map resultsMap = new HashMap();
        Molecule[] result;
        for (int phaseIterator = 0; phaseIterator < pahseLimit; phaseIterator++) {
            for (int ruleIterator = 0; ruleIterator < reactions.length; ruleIterator++) {
                // a single shared reactor needs the current rule set before reacting
                if(!isMultiReactorMode){
                	reactors[0].setReaction(reactions[ruleIterator]);
                }
                for (Iterator substrateIterator = substrates.iterator(); substrateIterator.hasNext(); ) {
                    reactors[isMultiReactorMode ? ruleIterator : 0].setReactants((Molecule[]) substrateIterator.next());
                    // react() is called until it returns null, so one substrate can yield several
                    // product sets.
                    while ((result = reactors[isMultiReactorMode ? ruleIterator : 0].react()) != null) {
                        // The key is the phase; every product of the phase is kept in its list.
                        List phaseProducts = (List) resultsMap.get(new Integer(phaseIterator));
                        if (phaseProducts == null) {
                            phaseProducts = new LinkedList();
                            resultsMap.put(new Integer(phaseIterator), phaseProducts);
                        }
                        phaseProducts.add(result);
                    }
                }
            }
            // values() holds every phase filled so far, so phase 2 reacts the products of phases 0
            // and 1, not only 1.
            substrates = new LinkedList();
            for (Iterator phaseIterator2 = resultsMap.values().iterator(); phaseIterator2.hasNext(); ) {
                substrates.addAll((List) phaseIterator2.next());
            }
        }
        return resultsMap;
    }
    
    public List calculateSequential(Molecule[] substrates) {
        List metaboliteSet = new LinkedList();

        return metaboliteSet;
    }

}
