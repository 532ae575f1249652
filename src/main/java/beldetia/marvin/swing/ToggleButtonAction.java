package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

/**
 * An {@link MAction} with a selected state (check box or radio button). The
 * state is kept in the {@code "selected"} property, which the action
 * components mirror.
 */
public class ToggleButtonAction extends MAction {
    private static final long serialVersionUID = 1L;

    public ToggleButtonAction(String cmd, String label) {
        this(cmd, label, null);
    }

    public ToggleButtonAction(String cmd, String label, KeyStroke accel) {
        super(cmd, label, accel);
        putValue("selected", Boolean.FALSE);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue("selected"));
    }

    public void setSelected(boolean selected) {
        putValue("selected", Boolean.valueOf(selected));
    }

    /**
     * The state follows the button that fired the action; from any other
     * source the state is flipped.
     */
    @Override
    protected void setActionState(ActionEvent ev) {
        Object src = ev.getSource();
        setSelected(src instanceof AbstractButton ? ((AbstractButton)src).isSelected()
                    : !isSelected());
    }

    /**
     * Adds a check box menu item.
     */
    @Override
    public Component addTo(Container menu, int flags, Object t) {
        ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this, t);
        setMenuItem(mi, flags);
        menu.add(mi);
        if ((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
        return mi;
    }
}
