package beldetia.descriptors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MDHitEvaluatorTest {

    /** Reader over one-value float descriptors. */
    private static MDReader reader(final float[] values) {
        return new MDReader() {
            int pos = 0;

            public MDSet next() {
                if (pos >= values.length) {
                    return null;
                }
                return set(values[pos++]);
            }

            public int getLastID() {
                return pos;
            }

            public void reset() {
                pos = 0;
            }

            public void close() {
            }
        };
    }

    private static final CustomDescriptor TEMPLATE =
        new CustomDescriptor(CDParameters.FLOAT_DESCRIPTOR, 1);

    private static MDSet set(float v) {
        CustomDescriptor d = (CustomDescriptor)TEMPLATE.clone();
        d.fromFloatArray(new float[] {v});
        MDSet s = new MDSet(1);
        s.setDescriptor(0, d);
        return s;
    }

    @Test
    public void screensAtThresholdOfRequiredPercentage() throws Exception {
        MDSimilarity sim = new MDSimilarity();
        sim.addQuery(set(0f));
        MDHitEvaluator ev = new MDHitEvaluator(sim);
        ev.setCurrentEvaluatorFunction(ev.getEvaluatorFunctionIndex("enrichment"));
        MDReader actives = reader(new float[] {0.1f, 0.2f, 0.3f, 0.4f});
        MDReader decoys = reader(new float[] {0.25f, 0.9f, 1f, 2f});
        int euclidean = 1;

        // half of the actives must be hits: threshold 0.2, no decoy hit
        assertEquals(2f, ev.evaluateByMetric(0, euclidean, 50f, actives, decoys), 1e-6f);
        assertEquals(0.2f, ev.getThreshold(0, euclidean), 1e-6f);
        assertEquals(2, ev.getNumberOfSimilarHits());
        assertEquals(0, ev.getNumberOfDissimilarHits());

        // all actives: threshold 0.4 lets the first decoy in
        assertEquals(1.6f, ev.evaluateByMetric(0, euclidean, 100f, actives, decoys), 1e-6f);
        assertEquals(1, ev.getNumberOfDissimilarHits());
        assertEquals(0, ev.getNextDissimilarHit());
        assertEquals(1, ev.getInsertedDissimilars()[0].size());
    }
}
