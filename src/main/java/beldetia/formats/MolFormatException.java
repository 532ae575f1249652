/*
 * An IOException for unreadable molecule data that can hold the error's line number within its
 * record and within the file, each zero until set, and can follow its cause chain to the deepest
 * cause.
 */
package beldetia.formats;

import beldetia.marvin.util.JavaLangUtil;

import java.io.IOException;

/**
 * Molecule format exception.
 */
public class MolFormatException extends IOException {
    private int lineNumberInRecord;
    private int lineNumberInFile;

    public MolFormatException() {
    }

    public MolFormatException(String s) {
        super(s);
    }

    public MolFormatException(final String s, final Throwable cause) {
        super(s);
        // The cause is attached through JavaLangUtil rather than through the superclass
        // constructor.
        JavaLangUtil.setCauseIfPossible(this, cause);
    }

    public MolFormatException(final Throwable t) {
        super(t.getMessage());
        JavaLangUtil.setCauseIfPossible(this, t);
    }

    public int getLineNumberInRecord() {
        return lineNumberInRecord;
    }

    public void setLineNumberInRecord(int l) {
        lineNumberInRecord = l;
    }

    public int getLineNumberInFile() {
        return lineNumberInFile;
    }

    public void setLineNumberInFile(int l) {
        lineNumberInFile = l;
    }

    /**
     * Returns the last cause in the causal chain of this exception.
     *
     * @return the last exception in the causal chain.
     */
    public Throwable getFinalCause() {
        Throwable t = this;
        Throwable tt;

        while (true) {
            tt = t.getCause();
            // Stops at a throwable with no cause or whose cause is itself; for this -> A -> B, it
            // returns B.
            if (tt == null || tt == t) {
                return t;
            }
            t = tt;
        }
    }
}
