package beldetia.marvin.alignment;

/**
 * Checked failure for invalid molecules, constraints or map ids.
 */
public class AlignmentException extends Exception {
    
    /**
     * Creates a new instance of <code>AlignmentException</code> without detail message.
     */
    public AlignmentException() {
    }
    
    
    /**
     * Constructs an instance of <code>AlignmentException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public AlignmentException(String msg) {
        super(msg);
    }
}
