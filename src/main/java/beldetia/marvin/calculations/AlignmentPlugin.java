package beldetia.marvin.calculations;

/**
 * Alignment calculation settings shared with the alignment engine.
 */
public class AlignmentPlugin {

    /**
     * Number of progress monitor steps that one alignment run may advance;
     * the engine caps its counter at its start value plus this.
     */
    public static final int STEP_DEFAULT = 100;
}
