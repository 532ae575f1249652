/*
 * Supplies "==" to InsertTextAction, which hands it to the factory's insertText when the action
 * fires.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

public class EqOperatorAction extends InsertTextAction {

    private static final long serialVersionUID = -5652077822174990047L;

    @Override
	protected String getText() {
        return "==";
    }
}
