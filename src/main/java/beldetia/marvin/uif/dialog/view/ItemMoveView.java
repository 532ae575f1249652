package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.model.Item;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The items of a group with the buttons to add, remove, move and open them.
 */
public class ItemMoveView {

    private final ItemGroupModel model;

    public ItemMoveView(ItemGroupModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        JList list = new JList(model.getItems());
        list.setSelectionModel(model.getSelection());
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index,
                                                          boolean selected, boolean focus) {
                Item item = (Item) value;
                String text = model.getDisplayName(item);
                if (!item.isVisible()) {
                    text = "(" + text + ")";
                }
                return super.getListCellRendererComponent(l, text, index, selected, focus);
            }
        });
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(240, 300));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(new JButton(model.getAddAction()));
        buttons.add(new JButton(model.getAddSeparatorAction()));
        buttons.add(new JButton(model.getRemoveAction()));
        buttons.add(new JButton(model.getMoveUpAction()));
        buttons.add(new JButton(model.getMoveDownAction()));
        buttons.add(new JButton(model.getEditAction()));
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel result = new JPanel(new BorderLayout(8, 0));
        result.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        result.add(scrollPane, BorderLayout.CENTER);
        result.add(east, BorderLayout.EAST);
        model.setComponent(result);
        return result;
    }
}
