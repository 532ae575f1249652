package beldetia.descriptors;

/**
 * Builds a hypothesis descriptor set from the descriptor sets of its components.
 */
public interface MDHypothesisGenerator {
    /**
     * Adds a component; the set is copied.
     */
    public void add(MDSet hypothesisComponent);

    /**
     * @return the hypothesis of the components added so far
     */
    public MDSet generate();

    public String getTypeName();
}
