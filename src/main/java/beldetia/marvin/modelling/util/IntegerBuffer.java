package beldetia.marvin.modelling.util;

/**
 * An int that a callee can hand back through its argument.
 */
public class IntegerBuffer {
    public int v;
}
