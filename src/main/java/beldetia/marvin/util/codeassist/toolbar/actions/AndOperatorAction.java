/*
 * Toolbar action that, through InsertTextAction, has the code-assist factory insert the word
 * "and".
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

public class AndOperatorAction extends InsertTextAction {

    private static final long serialVersionUID = -6536931333618021657L;

    @Override
    protected String getText() {
        return "and";
    }
}
