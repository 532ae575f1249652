package beldetia.descriptors;

import java.util.ArrayList;

/**
 * Base of the hypothesis generators that combine the components element by element: each
 * descriptor element of the hypothesis is built from the respective values of the components.
 */
abstract class MDElementwiseHypothesisGenerator implements MDHypothesisGenerator {

    private ArrayList hypoComponents = null;

    public void add(MDSet hypothesisComponent) {
        if (hypoComponents == null) {
            hypoComponents = new ArrayList();
        }
        hypoComponents.add(hypothesisComponent.clone());
    }

    public MDSet generate() {
        if (hypoComponents == null)
            throw new RuntimeException("Bad usage. No components have been added yet.");
        MDSet sample = (MDSet)hypoComponents.get(0);
        MDSet toReturn = new MDSet(sample);
        for (int d = 0; d < sample.size(); d++) {
            float[] values = null;
            for (int c = 0; c < hypoComponents.size(); c++) {
                float[] v = ((MDSet)hypoComponents.get(c)).getDescriptor(d).toFloatArray();
                if (values == null) {
                    values = v;
                } else {
                    for (int i = 0; i < values.length; i++) {
                        values[i] = combine(values[i], v[i]);
                    }
                }
            }
            finish(values, hypoComponents.size());
            toReturn.getDescriptor(d).fromFloatArray(values);
        }
        return toReturn;
    }

    /**
     * @return the element so far combined with the next component's element
     */
    protected abstract float combine(float soFar, float value);

    /**
     * Completes the combined elements of n components.
     */
    protected void finish(float[] values, int n) {
    }
}
