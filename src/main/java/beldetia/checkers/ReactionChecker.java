package beldetia.checkers;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Checker that tests reactions for certain structural anomalies.
 */
public abstract class ReactionChecker extends StructureChecker {

    protected RxnMolecule reaction;

    /**
     * Returns the reaction set by setReaction(RxnMolecule).
     * 
     * @return The reaction, or <code>null</code> if none was set.
     */
    public RxnMolecule getReaction() {
        return reaction;
    }

    @Override
    public void setMolecule(MoleculeGraph mol) {
        // Only reactions are accepted; any other molecule graph is rejected with an
        // IllegalArgumentException.
        if (!(mol instanceof RxnMolecule)) throw new IllegalArgumentException();
        setReaction((RxnMolecule) mol);
    }
    
    public void setReaction(RxnMolecule reaction) {
        super.setMolecule(reaction);
        this.reaction = reaction;
    }

}
