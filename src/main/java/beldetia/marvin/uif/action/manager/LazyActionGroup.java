package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.support.DefaultActionGroup;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The action group made for an {@code <action-group>} without a class: its members are
 * resolved from the registry when first used, and performing the group performs its default
 * member.
 */
public class LazyActionGroup extends DefaultActionGroup {

    private static final long serialVersionUID = 1L;

    public LazyActionGroup() {
        super();
    }

    public void actionPerformed(ActionEvent e) {
        Action action = getDefaultAction();
        if (action != null) {
            action.actionPerformed(e);
        }
    }
}
