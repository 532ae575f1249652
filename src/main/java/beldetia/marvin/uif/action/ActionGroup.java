package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action standing for a group of actions; on a toolbar it shows the default (last selected)
 * member with a drop-down of all members. Fires "defaultAction" when the default changes.
 */
public interface ActionGroup extends Action {

    Action[] getActions();

    Action getDefaultAction();
}
