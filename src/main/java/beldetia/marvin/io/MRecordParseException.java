package beldetia.marvin.io;

/**
 * Thrown by a record reader when the text of a record cannot be split from the input.
 * The message begins with the position (line and record number) where reading stopped.
 */
public class MRecordParseException extends Exception {
    public MRecordParseException(MRecordReader.Position pos, String msg) {
        super(pos != null ? pos + ": " + msg : msg);
    }

    public MRecordParseException(MRecordReader.Position pos, Throwable cause) {
        super(pos != null ? pos + ": " + cause.getMessage() : cause.getMessage(), cause);
    }
}
