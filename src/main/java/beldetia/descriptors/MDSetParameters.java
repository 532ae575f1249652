package beldetia.descriptors;

/**
 * Weights of the components of an MDSet.
 */
public class MDSetParameters {

    public float[] weights = new float[0];

    public MDSetParameters() {
    }

    /**
     * Every component gets weight 1.
     */
    public MDSetParameters(int nComponents) {
        setSize(nComponents);
    }

    /**
     * Sets the number of components; every weight becomes 1.
     */
    public void setSize(int nComponents) {
        weights = new float[nComponents];
        for (int i = 0; i < nComponents; i++) {
            weights[i] = 1.0f;
        }
    }

    public void setWeight(int componentIndex, float weight) {
        weights[componentIndex] = weight;
    }
}
