package beldetia.descriptors;

/**
 * Thrown when descriptor sets cannot be read.
 */
public class MDReaderException extends Exception {
    public MDReaderException(String msg) {
        super(msg);
    }
}
