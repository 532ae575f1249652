package beldetia.metabolizer;

/**
 * Reading or writing error of the metabolizer's importers, exporters and storages.
 */
public class MetabolizerIOException extends MetabolizerException {

    public MetabolizerIOException(String msg) {
        super(msg);
    }

    public MetabolizerIOException(Throwable e) {
        super(e);
    }

    public MetabolizerIOException(String msg, Throwable e) {
        super(msg, e);
    }
}
