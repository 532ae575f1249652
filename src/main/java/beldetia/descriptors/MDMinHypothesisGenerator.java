package beldetia.descriptors;

/**
 * A generator for minimum hypothesis descriptors: each descriptor element of the hypothesis is
 * the minimum of the respective values of the components.
 */
public class MDMinHypothesisGenerator extends MDElementwiseHypothesisGenerator {

    protected float combine(float soFar, float value) {
        return Math.min(soFar, value);
    }

    public String getTypeName() {
        return "Minimum";
    }
}
