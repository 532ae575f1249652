package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Supplies zoom controls as a toolbar item and as a menu; firing the action itself does nothing.
 */
public class ZoomToolAction extends AbstractSketchAction implements ComponentProvider.ToolBarItemProvider, ComponentProvider.MenuItemProvider {
    public ZoomToolAction() {
    }

    public ZoomToolAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Builds a new ZoomTool on every call, so each toolbar gets its own component.
     */
    public JComponent getToolBarItem() {
        return new ZoomTool(this.getPanel()).getTool();
    }

    public JMenuItem getMenuItem() {
        final JMenu result = new JMenu();
        // The menu starts empty and is filled only when it opens, from a model created for this
        // menu alone.
        result.addMenuListener(new ZoomToolAction.MenuFiller(new ZoomModel(this.getPanel())));
        return result;
    }

    private static class MenuFiller implements MenuListener {
        private ZoomModel model;

        public MenuFiller(ZoomModel model) {
            this.model = model;
        }

        public void menuSelected(MenuEvent e) {
            JMenu menu = (JMenu)e.getSource();
            // Clears the entries from the previous opening so they are not added twice.
            menu.removeAll();
            String[] items = this.model.getItems();

            for(int i = 0; i < items.length; ++i) {
                menu.add(new AbstractAction(items[i]) {
                    public void actionPerformed(ActionEvent evt) {
                        // "Name" is the key the AbstractAction constructor stores the label under,
                        // so the label shown is the value passed back to the model.
                        MenuFiller.this.model.setSelectedItem(this.getValue("Name").toString());
                    }
                });
            }

        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }
}
