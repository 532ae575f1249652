package beldetia.marvin.uif.component;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Creates the toolbars and toolbar buttons of the GUI.
 */
public interface ButtonFactory {

    JButton createButton();

    JToggleButton createToggleButton();

    /**
     * Creates a toggle button with a drop-down part showing the popup menu.
     */
    JToggleButton createSplitToggleButton(JPopupMenu popupMenu);

    JToolBar createToolBar();
}
