package beldetia.stat;

/**
 * An object whose dissimilarity to another object of its kind can be measured.
 */
public interface Diffable {

    /**
     * Returns the dissimilarity of this object and o.
     */
    float getDissimilarity(Object o);

    /**
     * Returns a lower bound of the dissimilarity of this object and o, computed more cheaply.
     */
    float getLowerBound(Object o);
}
