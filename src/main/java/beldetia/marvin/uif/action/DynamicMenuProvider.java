package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action whose menu entry is replaced by a list of actions computed each time the menu opens.
 * A null entry of the list stands for a separator.
 */
public interface DynamicMenuProvider {

    Action[] getMenuItems();
}
