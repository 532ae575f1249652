/*
 * Exception for the reaction package; its four constructors pass a message, a cause, both or
 * neither straight to BeldetiaException.
 */
package beldetia.reaction;

import beldetia.util.BeldetiaException;

public class ReactionException extends BeldetiaException {

	///// CONSTRUCTORS ////////////////////////////////////////////////////////////

	public ReactionException() {
		super();
	}

	public ReactionException(String msg) {
		super(msg);
	}

	public ReactionException(Throwable e) {
		super(e);
	}
	
    public ReactionException(String msg, Throwable e) {
        super(msg, e);
    }
}
