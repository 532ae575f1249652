package beldetia.marvin.modelling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CleanArgsTest {

    /** reset() gives the conformer counts that a fresh start has. */
    @Test
    public void resetRestoresTheDefaultConformerCounts() {
        CleanArgs.reset();
        assertEquals(3, CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT);
        assertEquals(729, CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT);
    }
}
