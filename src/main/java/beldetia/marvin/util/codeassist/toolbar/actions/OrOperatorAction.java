/*
 * Supplies "or" to InsertTextAction, which hands it to the factory's insertText when the action
 * fires.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

public class OrOperatorAction extends InsertTextAction {

    private static final long serialVersionUID = -1966611957395654285L;

    @Override
	protected String getText() {
        return "or";
    }
}
