package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ZoomToolAction extends AbstractSketchAction
        implements ComponentProvider.ToolBarItemProvider, ComponentProvider.MenuItemProvider {

    public ZoomToolAction() {
    }

    public ZoomToolAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
    }

    public JComponent getToolBarItem() {
        return new ZoomTool(getPanel()).getTool();
    }

    public JMenuItem getMenuItem() {
        JMenu result = new JMenu();
        // The menu is filled each time it opens, because its items depend on the current selection
        // and R-groups.
        result.addMenuListener(new MenuFiller(new ZoomModel(getPanel())));
        return result;
    }

    private static class MenuFiller implements MenuListener {
        private ZoomModel model;

        public MenuFiller(ZoomModel model) {
            this.model = model;
        }

        public void menuSelected(MenuEvent e) {
            JMenu menu = (JMenu) e.getSource();
            menu.removeAll();
            String[] items = model.getItems();
            for (int i = 0; i < items.length; i++) {
                menu.add(new AbstractAction(items[i]) {
                    public void actionPerformed(ActionEvent e) {
                        // The item's label is passed back to the model, which accepts the same
                        // strings it produced in getItems.
                        model.setSelectedItem(getValue(Action.NAME).toString());
                    }
                });
            }
        }

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }
    }
}
