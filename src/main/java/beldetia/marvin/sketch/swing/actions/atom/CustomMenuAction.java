/*
 * Wraps a DynamicMenuProvider as a submenu action whose items are fetched from the provider each
 * time the submenu opens. getMenuItem builds the JMenu and attaches a listener that refills it
 * through MenuUtil.fill, keeping to the row limit. setSketchPanel forwards the panel to the
 * provider when the provider is SketchPanelAware, and createLocalInstance derives popup-menu
 * variants from the provider.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Action for opening custom menus implemented by DynamicMenuProvider e.g. a menu containing special
 * incrementer/decrementer actions. If required a maximum rowcount can be set with
 * the apropiate constructor. The default it is -1, which means there is no
 * limit.
 */
public class CustomMenuAction extends AbstractSketchAction implements
    ComponentProvider.MenuItemProvider, PopupActionProvider {

    /**
     * Passed through to MenuUtil.fill. With -1 the items go into one list. Any other value lays
     * them out in a grid with at most this many rows, e.g. 7 items with a limit of 3 give (7+2)/3
     * = 3 columns and (7+2)/3 = 3 rows.
     */
    private int maxRowCount;
    private DynamicMenuProvider delegate;

    public CustomMenuAction(DynamicMenuProvider delegate) {
        this(delegate, -1);
    }

    public CustomMenuAction(DynamicMenuProvider delegate, int maxRowCount) {
        init(delegate, maxRowCount);
    }

    public CustomMenuAction(SketchPanel panel, DynamicMenuProvider delegate) {
        this(panel, delegate, -1);
    }

    public CustomMenuAction(SketchPanel panel, DynamicMenuProvider delegate, int maxRowCount) {
        super(panel);
        init(delegate, maxRowCount);
    }

    private void init(DynamicMenuProvider delegate, int maxRowCount) {
        this.delegate = delegate;
        this.maxRowCount = maxRowCount;
    }

    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        if (delegate instanceof SketchPanelAware) {
            ((SketchPanelAware)delegate).setSketchPanel(panel);
        }
    }

    public JMenuItem getMenuItem() {
        JMenu result = new JMenu(this);
        result.addMenuListener(new MenuHandler(maxRowCount, delegate));
        return result;
    }

    /**
     * If the provider offers popup instances, its local instance is wrapped in a new
     * CustomMenuAction when that instance is itself a DynamicMenuProvider, keeping the panel and
     * the row limit. Otherwise the instance is returned unchanged. A provider without popup
     * support reuses this action.
     */
    public Action createLocalInstance(Context context) {
        if (delegate instanceof PopupActionProvider) {
            PopupActionProvider popupProvider = (PopupActionProvider)delegate;
            Action popupInstance = popupProvider.createLocalInstance(context);
            if (popupInstance instanceof DynamicMenuProvider) {
                return new CustomMenuAction(getPanel(), (DynamicMenuProvider)popupInstance, maxRowCount);
            } else {
                return popupInstance;
            }
        } else {
            return this;
        }
    }

    /**
     * Does nothing on click; the submenu is shown by the JMenu built in getMenuItem.
     */
    public void actionPerformed(ActionEvent e) {}

    private static class MenuHandler implements MenuListener {

        private int maxRow;
        private DynamicMenuProvider provider;
        private Action[] currentActions;

        public MenuHandler(int maxRow, DynamicMenuProvider provider) {
            this.maxRow = maxRow;
            this.provider = provider;
        }

        public void menuCanceled(MenuEvent e) {}

        public void menuDeselected(MenuEvent e) {}

        /**
         * Runs on every opening, so the popup always shows the provider's current actions and the
         * previous items are removed first.
         */
        public void menuSelected(MenuEvent e) {
            JMenu menu = (JMenu)e.getSource();
            Action[] actions = provider.getMenuItems();
            currentActions = actions;
            MenuUtil.fill(menu, Arrays.asList(currentActions), maxRow);
        }

    }

}
