/*
 * Offers the zoom control as a toolbar component built by ZoomTool and as a menu backed by a
 * ZoomModel. The menu is rebuilt from the model's item strings on every opening, and picking an
 * item hands its label back to that same model through setSelectedItem. actionPerformed is empty,
 * so invoking this action directly changes nothing; all zooming goes through the tool or the
 * model.
 */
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

public class ZoomToolAction extends AbstractSketchAction implements ComponentProvider.ToolBarItemProvider, ComponentProvider.MenuItemProvider {
    public ZoomToolAction() {
    }

    public ZoomToolAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Intentionally inert: the action exists to supply components, not to act when fired.
     */
    public void actionPerformed(ActionEvent e) {
    }

    public JComponent getToolBarItem() {
        return new ZoomTool(this.getPanel()).getTool();
    }

    public JMenuItem getMenuItem() {
        final JMenu result = new JMenu();
        // The menu starts empty and is filled each time it opens, from a model created for this
        // menu alone, because its items depend on the current selection and R-groups.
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
            // Clearing is required because menuSelected fires on every opening; without it, items
            // would pile up with each display.
            menu.removeAll();
            String[] items = this.model.getItems();

            for(int i = 0; i < items.length; ++i) {
                menu.add(new AbstractAction(items[i]) {
                    public void actionPerformed(ActionEvent evt) {
                        // The item's NAME value is the label shown, so each model item string
                        // serves as both display text and the key passed back to the model.
                        MenuFiller.this.model.setSelectedItem(this.getValue(Action.NAME).toString());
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
