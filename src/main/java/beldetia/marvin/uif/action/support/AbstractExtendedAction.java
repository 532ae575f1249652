/*
 * Gives Swing actions a base class that only passes its constructors through to AbstractAction,
 * plus static helpers that read and write the "Selected" and "DisplayedMnemonicIndex" entries of
 * any Action's value map, so code holding a plain Action can use them.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ExtendedAction;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class AbstractExtendedAction extends AbstractAction implements ExtendedAction {

    public static void setDisplayedMnemonicIndex(final AbstractButton button, final Action action) {
        // A missing entry leaves the button untouched; a value that is not an Integer throws
        // ClassCastException.
        final Integer index = (Integer)action.getValue("DisplayedMnemonicIndex");
        if (index == null) {
            return;
        }
        button.setDisplayedMnemonicIndex(index.intValue());
    }

    public static boolean isSelected(final Action action) {
        return Boolean.TRUE.equals(action.getValue("Selected"));
    }

    public static void setSelected(final Action action, final boolean isSelected) {
        action.putValue("Selected", Boolean.valueOf(isSelected));
    }

    /**
     * Creates a new instance of AbstractExtendedAction
     */
    public AbstractExtendedAction() {
        super();
    }

    public AbstractExtendedAction(final String name) {
        super(name);
    }

    public AbstractExtendedAction(final String name, final Icon icon) {
        super(name, icon);
    }
}
