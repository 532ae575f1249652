package beldetia.alchemist.configbuilder.standardizer;

/**
 * Standardizer configuration file editor.
 * 
 */
public class StandardizerConfigBuilder {
    /**
     * Static entry point of the application.
     * 
     * @param args
     *            command line arguments, not used at the moment.
     */
    public static void main(String[] args) {
        // Delegates straight to the Alchemist application, so both entry points start the same
        // Swing editor on the event dispatch thread.
        StandardizerConfigBuilderAlchemist.main(args);
    }
}
