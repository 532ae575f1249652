package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.servlets.react.Reactant;

public interface ReactantProducer {
    /**
     *
     * @return the next reactant or null if there is no more reactants
     */
    public Reactant nextReactant() throws Exception;

    /**
     * Restarts the process from the first reactant.
     */
    public void restart() throws Exception;

    /**
     * Releases whatever the producer holds open; ReactantSetProducer calls this on every producer
     * it was given.
     */
    public void cleanup();
}
