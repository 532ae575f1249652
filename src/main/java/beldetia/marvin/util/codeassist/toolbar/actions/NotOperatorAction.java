/*
 * Supplies "not" to InsertTextAction, which hands it to the factory's insertText when the action
 * fires.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

public class NotOperatorAction extends InsertTextAction {

    private static final long serialVersionUID = 2661975872654872760L;

    @Override
	protected String getText() {
        return "not";
    }
}
