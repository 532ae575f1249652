package beldetia.descriptors;

/**
 * Tunes the parameters of a parametrized metric so that the current evaluator function of an
 * MDHitEvaluator is the highest at the threshold where the given percentage of the similars are
 * hits. An asymmetric metric gets the best asymmetry factor of 0, 0.1, ..., 1; a weighted metric
 * gets each weight in turn set to the best of 0, 0.5, 1 and 2 times its value.
 */
public class MDMetricOptimizer {

    private static final float[] WEIGHT_FACTORS = {0f, 0.5f, 1f, 2f};

    /** Percentage of the similars that must be hits. */
    public float percentage = 80f;

    private final MDHitEvaluator evaluator;

    public MDMetricOptimizer(MDHitEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Optimizes the parameters of a metric of a descriptor; the parameters are shared by the
     * descriptors of the queries and of the compared sets.
     */
    public void optimizeParameters(int d, int m, MDReader similars, MDReader dissimilars)
            throws MDReaderException {
        if (evaluator.similarity.getNrOfQueries() == 0) {
            return;
        }
        MDParameters params = evaluator.similarity.getQuery(0).getDescriptor(d).getParameters();
        params.setCurrentParametrizedMetric(m);
        float best = evaluate(d, m, similars, dissimilars);
        if (params.isAsymmetric()) {
            float bestA = params.getAsymmetryFactor();
            for (int i = 0; i <= 10; i++) {
                params.setAsymmetryFactor(i / 10f);
                float e = evaluate(d, m, similars, dissimilars);
                if (e > best) {
                    best = e;
                    bestA = i / 10f;
                }
            }
            params.setAsymmetryFactor(bestA);
        }
        if (params.isWeighted()) {
            float[] w = params.getWeights();
            for (int i = 0; i < w.length; i++) {
                float start = w[i];
                float bestW = start;
                for (int f = 0; f < WEIGHT_FACTORS.length; f++) {
                    w[i] = start * WEIGHT_FACTORS[f];
                    float e = evaluate(d, m, similars, dissimilars);
                    if (e > best) {
                        best = e;
                        bestW = w[i];
                    }
                }
                w[i] = bestW;
            }
            params.setWeights(w);
        }
    }

    private float evaluate(int d, int m, MDReader similars, MDReader dissimilars)
            throws MDReaderException {
        float e = evaluator.evaluateByMetric(d, m, percentage, similars, dissimilars);
        similars.reset();
        dissimilars.reset();
        return e;
    }
}
