package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.resource.BundleUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu related utility methods specific for this package.
 *
 * TODO: move to a more general place.
 */
class MenuUtil {

    private static ResourceBundle bundle = BundleUtil.getBundle(MenuUtil.class.getName(),
            MenuUtil.class);

    private MenuUtil() {
    }

    public static Integer showIntegerInputDialog(Component parent, String message, String title) {
        return showIntegerInputDialog(parent, message, title, null);
    }

    /**
     * Displays a modal input dialog for user input. The prefix is an option. If it is not null,
     * the prefix is removed from the user input if it is present.
     *
     * @param parent    the parent component of the option pane
     * @param message   the description to place in the message area
     * @param title     the title this option pane's window should have
     * @param prefix    the prefix to remove from the user input if it is present, null means no prefix
     * @return    an integer indicating the user input, null means the user canceled the dialog
     *            or the input is not an integer
     */
    static Integer showIntegerInputDialog(Component parent, String message, String title, String prefix) {
        String result = JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE);
        if (result != null) {
            result = result.trim(); // trim the user input
            if (prefix != null) {
                // Matching ignores case, so "r7", "R 7" and "7" all parse as 7 with prefix "R".
                if (result.toUpperCase().startsWith(prefix.toUpperCase())) {
                    result = result.substring(prefix.length()).trim();
                }
            }
            try { // parse integer
                // Anything left over that is not an integer, including an empty string, gives
                // null, just like a cancel.
                return Integer.parseInt(result);
            } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    public static void fill(JMenu menu, List actions, int maxRow) {
        JPopupMenu popup = menu.getPopupMenu();
        // Items are detached from their actions first, so reused actions do not keep references to
        // discarded menu items.
        removeAll(popup);
        // Must run before the popup is refilled, so widths measured for the old items do not size
        // the new ones.
        removeMenuProperties(popup);
        // An empty list shows one disabled placeholder item instead of an empty popup.
        if (actions.size() == 0) {
            fillEmpty(menu);
            return;
        }
        // Only -1 means no limit. maxRow must be positive otherwise, since 0 would divide by zero
        // in fillSpecial.
        if (maxRow != -1) {
            fillSpecial(actions, maxRow, popup);
        } else {
            fill(actions, popup);
        }
        popup.revalidate();
        popup.repaint();
    }

    private static void removeAll(JPopupMenu popup) {
        for (int i = 0; i < popup.getComponentCount(); i++) {
            Component component = popup.getComponent(i);
            if (component instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem)component;
                mi.setAction(null);
            }
        }
        popup.removeAll();
    }

    private static void fillSpecial(List actions, int maxRow, JPopupMenu popup) {

        GridBagLayout layout = new GridBagLayout();
        popup.setLayout(layout);

        // The column count is found first, then the rows are spread evenly, e.g. 10 items with
        // maxRow 4 give 3 columns of 4 rows.
        int cols = (actions.size() + maxRow - 1) / maxRow;
        int rows = (actions.size() + cols - 1) / cols;

        // Constraints for the layout
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;

        // Items fill column by column. A null action still takes a grid cell through a hidden
        // filler, so the items after it keep their positions.
        for (int i = 0; i < actions.size(); i++) {
            Action action = (Action)actions.get(i);
            if (action != null) {
                JMenuItem item = createItem(action);
                layout.addLayoutComponent(item, gbc);
                popup.add(item);
            } else {
                // invisible placeholder for a missing action
                JMenuItem filler = new JMenuItem();
                filler.setVisible(false);
                popup.add(filler);
            }
            // Advance the layout cursor column by column
            if (gbc.gridy < rows - 1) {
                gbc.gridy++;
            } else {
                gbc.gridy = 0;
                gbc.gridx++;
            }
        }

    }

    private static void fill(List actions, JPopupMenu popup) {
        for (Iterator it = actions.iterator(); it.hasNext();) {
            Action action = (Action)it.next();
            if (action != null) {
                popup.add(createItem(action));
            }
        }
    }

    private static JMenuItem createItem(Action action) {
        // Each item is a radio item, bound so it follows the action's selected state.
        JMenuItem item = new JRadioButtonMenuItem(action);
        ToggleButtonBinding.bind(item, action);
        return item;
    }

    private static void fillEmpty(JMenu menu) {
        JMenuItem empty = new JMenuItem(bundle.getString("emptyLabel"));
        empty.setEnabled(false);
        menu.getPopupMenu().add(empty);
    }

    // for removing properties of previous menu creation
    private static final String MAX_ARROW_ICON_WIDTH = "maxArrowIconWidth";
    private static final String MAX_CHECK_ICON_WIDTH = "maxCheckIconWidth";
    private static final String MAX_ICON_WIDTH = "maxIconWidth";
    private static final String MAX_TEXT_WIDTH = "maxTextWidth";
    private static final String MAX_ACC_WIDTH = "maxAccWidth";
    /**
     * These keys are StringBuffers, and client properties match keys with equals, which a
     * StringBuffer does only for the same instance. Clearing works only if these exact objects
     * were the keys used.
     */
    private static final StringBuffer MAX_ICON_OFFSET = new StringBuffer("maxIconOffset");
    private static final StringBuffer MAX_TEXT_OFFSET = new StringBuffer("maxTextOffset");

    private static void removeMenuProperties(JPopupMenu target) {
        // clear the layout sizes cached on the popup by a previous fill,
        // so the popup is laid out again for the new items
        target.putClientProperty(MAX_ARROW_ICON_WIDTH, null);
        target.putClientProperty(MAX_CHECK_ICON_WIDTH, null);
        target.putClientProperty(MAX_ICON_WIDTH, null);
        target.putClientProperty(MAX_TEXT_WIDTH, null);
        target.putClientProperty(MAX_ACC_WIDTH, null);
        target.putClientProperty(MAX_ICON_OFFSET, null);
        target.putClientProperty(MAX_TEXT_OFFSET, null);
    }

}
