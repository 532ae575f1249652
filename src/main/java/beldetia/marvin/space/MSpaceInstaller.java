package beldetia.marvin.space;

import java.net.URL;

/**
 * Checks that the OpenGL binding (JOGL) and its native libraries can be loaded before the 3D
 * scene is made. A failure does not stop the program: the scene then stays empty and says why.
 */
public class MSpaceInstaller {

    /** version of the JOGL classes and the state of its native libraries, for the about box */
    public static String joglVersion = "";

    private boolean verbose;

    public MSpaceInstaller(boolean verbose) {
        this.verbose = verbose;
    }

    public void install(boolean verbose) {
        install(null, verbose);
    }

    /**
     * @param codeBase where the program was started from (reported only)
     */
    public void install(URL codeBase, boolean verbose) {
        this.verbose = verbose;
        Package p = javax.media.opengl.GL.class.getPackage();
        String version = p != null ? p.getImplementationVersion() : null;
        joglVersion = "JOGL " + (version != null ? version : "(unknown version)");
        try {
            System.loadLibrary("gluegen-rt");
            System.loadLibrary("jogl");
        } catch (Throwable t) {
            joglVersion += ", native libraries not found: " + t.getMessage();
        }
        if (this.verbose) {
            System.out.println(joglVersion + (codeBase != null ? " (code base " + codeBase + ")" : ""));
        }
    }
}
