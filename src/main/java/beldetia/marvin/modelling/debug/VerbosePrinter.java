package beldetia.marvin.modelling.debug;

/**
 * Nested verbose output. incDetail opens a printer one level deeper; close ends a level.
 */
public interface VerbosePrinter {
    public void print(String s);
    /** Prints s with a detail text beside it. */
    public void print(String s, String detail);
    public VerbosePrinter incDetail(String s);
    public void close();
}
