package beldetia.formats.recognizer;

/**
 * Base of the format recognizers. The recognition subsystem passes the lines of the input one
 * by one to {@link #tryToRecognize}; a recognizer removes the formats that the lines rule out
 * from the list (or all others when the lines prove its format) and tells by
 * {@link #needsMore()} whether it needs further lines to decide.
 * Each subclass has a public constructor taking the format name it is made for.
 */
public abstract class Recognizer {
    private int lastProcessedLineNum = 0;
    private boolean lastLine = false;

    /**
     * Examines a line of the input.
     * @param line the line
     * @param linenum the 1-based line number
     * @param reclist the formats still possible
     */
    public abstract void tryToRecognize(String line, int linenum, RecognizerList reclist);

    /** Tells whether the recognizer needs more lines. */
    public abstract boolean needsMore();

    public int getLastProcessedLineNum() {
        return lastProcessedLineNum;
    }

    public void setLastProcessedLineNum(int n) {
        lastProcessedLineNum = n;
    }

    /** Marks that the next line passed is the last line of the input. */
    public void setLastLine() {
        lastLine = true;
    }

    /** Tells whether the line being examined is the last line of the input. */
    protected boolean isLastLine() {
        return lastLine;
    }
}
