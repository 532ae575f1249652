package beldetia.jep;

/**
 * Base of the dissimilarity functions: descriptors lists the names of the molecular
 * descriptors that can be used (null: none configured), metrics the metric names configured
 * for them.
 */
public abstract class DissimilarityFunction extends ChemFunction {

    protected String[] descriptors;

    protected String[] metrics;

    protected DissimilarityFunction(String[] descriptors, String[] metrics) {
        super(-1);
        this.descriptors = descriptors;
        this.metrics = metrics;
    }
}
