package beldetia.descriptors;

/**
 * A generator for average hypothesis descriptors: each descriptor element of the hypothesis is
 * the average of the respective values of the components.
 */
public class MDAvgHypothesisGenerator extends MDElementwiseHypothesisGenerator {

    protected float combine(float soFar, float value) {
        return soFar + value;
    }

    protected void finish(float[] values, int n) {
        for (int i = 0; i < values.length; i++) {
            values[i] /= n;
        }
    }

    public String getTypeName() {
        return "Average";
    }
}
