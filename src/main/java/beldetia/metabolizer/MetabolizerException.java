package beldetia.metabolizer;

import beldetia.util.BeldetiaException;

/**
 * Metabolizer errors wrap a message, a cause, or both.
 */
public class MetabolizerException extends BeldetiaException {

    public MetabolizerException(String msg) {
        super(msg);
    }

    public MetabolizerException(Throwable e) {
        super(e);
    }

    public MetabolizerException(String msg, Throwable e) {
        super(msg, e);
    }
}
