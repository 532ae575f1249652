/*
 * A database search exception for an exceeded per-minute search limit, carrying either a fixed
 * default message or the caller's.
 */
package beldetia.jchem.db;

public class MaxSearchFrequencyExceededException extends 
    DatabaseSearchException {
    
    public MaxSearchFrequencyExceededException() {
        super("Maximum number of searches allowed per minute is exceeded. " +
                "Please try it later.");
    }
    

    /**
     * Passes the caller's message on unchanged in place of the default text.
     */
    public MaxSearchFrequencyExceededException(String s) {
        super(s);
    }
}
