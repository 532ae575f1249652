package beldetia.marvin.uif.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.builder.ConfigurationRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.junit.Before;
import org.junit.Test;

public class GUIModuleTest {

    public static class OpenAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
        }
    }

    public static class GridAction extends AbstractStateAction {
        public void actionPerformed(ActionEvent e) {
            setSelected(!isSelected());
        }
    }

    /** Offered in a popup only when the context holds a String. */
    public static class DeleteAction extends AbstractAction implements PopupActionProvider {
        public void actionPerformed(ActionEvent e) {
        }

        public Action createLocalInstance(Context context) {
            return context.lookup(String.class) != null ? this : null;
        }
    }

    private GUIModule module;

    @Before
    public void setUp() throws Exception {
        module = new GUIModule(ConfigurationRegistry.getInstance()
                .getConfiguration(GUIModuleTest.class, "TestModule.xml"));
        module.setUseLazyMenus(false);
    }

    @Test
    public void menuBarIsBuiltFromConfiguration() {
        JMenuBar menuBar = module.getMenuBar();
        assertEquals(1, menuBar.getMenuCount());
        JMenu file = menuBar.getMenu(0);
        assertEquals("File", file.getText());
        assertEquals(KeyEvent.VK_F, file.getMnemonic());
        // The trailing separator is dropped.
        assertEquals(3, file.getItemCount());
        JMenuItem open = file.getItem(0);
        assertEquals("Open", open.getText());
        assertEquals(KeyEvent.VK_O, open.getMnemonic());
        assertTrue(file.getMenuComponent(1) instanceof JSeparator);
        assertTrue(file.getItem(2) instanceof JCheckBoxMenuItem);
    }

    @Test
    public void checkBoxItemFollowsStateAction() {
        JCheckBoxMenuItem grid = (JCheckBoxMenuItem) module.getMenuBar().getMenu(0).getItem(2);
        assertFalse(grid.isSelected());
        ((AbstractStateAction) module.getActions().getAction("grid")).setSelected(true);
        assertTrue(grid.isSelected());
        // A click runs the state action, which flips its own state; the item follows it.
        grid.doClick(0);
        assertFalse(((AbstractStateAction) module.getActions().getAction("grid")).isSelected());
        assertFalse(grid.isSelected());
    }

    @Test
    public void shortcutOfActiveSchemeBecomesAccelerator() {
        Action open = module.getActions().getAction("open");
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
                open.getValue(Action.ACCELERATOR_KEY));
        assertEquals("Open a file", open.getValue(Action.SHORT_DESCRIPTION));
    }

    @Test
    public void toolbarUsesToolbarFace() {
        assertEquals("Open file", module.getActions().getActionFace("open", "toolbar").getName());
        assertEquals("Open", module.getActions().getActionFace("open", "menu").getName());
        // The two items and the toolbar's "more" button.
        assertEquals(3, module.getToolBar("main").getComponentCount());
    }

    @Test
    public void toolBarRemovedFromRegistryIsDropped() {
        module.getToolBar("main");
        module.getGUIRegistry().removeToolBar("main");
        assertNull(module.getToolBar("main"));
    }

    @Test
    public void popupLeavesOutActionsRefusingTheContext() {
        JPopupMenu popup = module.createPopupController("edit").getComponent();
        assertEquals(1, popup.getComponentCount());
        SimpleContext context = new SimpleContext();
        context.bind("selection");
        popup = module.createPopupController("edit", context).getComponent();
        assertEquals(2, popup.getComponentCount());
        assertEquals("Delete", ((JMenuItem) popup.getComponent(0)).getText());
    }
}
