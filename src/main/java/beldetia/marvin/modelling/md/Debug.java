package beldetia.marvin.modelling.md;

import java.io.PrintStream;

/**
 * Debug switches shared by the dynamics classes. MolecularDynamics.setDebugLevel sets both.
 */
class Debug {
    /** Bit mask of the detail to print; 0 prints nothing. */
    static int debuglevel = 0;
    static PrintStream debugstream = System.err;
}
