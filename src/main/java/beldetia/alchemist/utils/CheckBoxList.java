/*
 * A JList whose model holds JCheckBox objects themselves. The cell renderer hands back each stored
 * check box, restyled for its selection state, and a mouse press flips the check box under the
 * pointer. Every element must be a JCheckBox, because both the renderer and the press handler cast
 * to it.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * List of check boxes which toggles an item when it is pressed.
 */
public class CheckBoxList extends JList {

    /** Serial Version UID */
    private static final long serialVersionUID = 1846281488928756436L;

    /** The border of the cells which are not selected. */
    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    /**
     * Installs a DefaultListModel so elements can be added after construction; the renderer is set
     * first so every cell is drawn as a check box.
     */
    public CheckBoxList() {
        super();
        setCellRenderer(new CellRenderer());
        setModel(new DefaultListModel());

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // locationToIndex returns -1 only when the list is empty; a press below the last
                // row maps to the nearest cell, so that item is toggled too.
                int index = locationToIndex(e.getPoint());
                if (index != -1) {
                    Object o = getModel().getElementAt(index);

                    JCheckBox cb = (JCheckBox)o;
                    cb.setSelected(!cb.isSelected());
                    // The check box is only stamped by the renderer and is not a child component,
                    // so changing its state does not redraw it; the list must be repainted to show
                    // the new tick.
                    repaint();
                }
            }
        });

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Renders the model's own check box rather than a shared one, copying the list's colours, font
     * and enabled state onto it on every call.
     */
    protected class CellRenderer implements ListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, 
                                                      Object value,
                                                      int index, 
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {

            JCheckBox checkbox = (JCheckBox) value;
            checkbox.setBackground(isSelected ? 
                                 getSelectionBackground() : getBackground());
            checkbox.setForeground(isSelected ? 
                                 getSelectionForeground() : getForeground());
            checkbox.setEnabled(isEnabled());
            checkbox.setFont(getFont());
            checkbox.setFocusPainted(false);
            checkbox.setBorderPainted(true);
            // The empty one-pixel border takes the same space as a typical focus border, so text
            // does not shift when a row becomes selected.
            checkbox.setBorder(isSelected ? 
                             UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
            return checkbox;
        }
    }
}
