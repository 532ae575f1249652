package beldetia.alchemist.utils.menu;

import javax.swing.Action;

/**
 * An action of an Alchemist application's menus and toolbars. The application
 * hands itself on to the action as the value
 * "AlchemistApplication_AppInstance".
 */
public interface AlchemistAction extends Action {
}
