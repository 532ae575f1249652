package beldetia.jchem.db;

/**
 * Checked exception for failed transfers. The message constructor passes the text to Exception.
 */
public class TransferException extends java.lang.Exception {
	
	/** Creates a new instance of TransferException */
	public TransferException() {
    }
	
    public TransferException(String msg) {
        super(msg);
    }
}
