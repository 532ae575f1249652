package beldetia.descriptors;

import java.util.ArrayList;

/**
 * A generator for average hypothesis descriptors: each descriptor element of the hypothesis is
 * the average of the respective values of the components.
 */
public class MDAvgHypothesisGenerator implements MDHypothesisGenerator {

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
                        values[i] = values[i] + v[i];
                    }
                }
            }
            for (int i = 0; i < values.length; i++) {
                values[i] /= hypoComponents.size();
            }
            toReturn.getDescriptor(d).fromFloatArray(values);
        }
        return toReturn;
    }

    public String getTypeName() {
        return "Average";
    }
}
