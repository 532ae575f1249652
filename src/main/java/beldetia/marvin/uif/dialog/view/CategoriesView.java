package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.CategoriesModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The categories and their commands, with the button adding the selected command.
 */
public class CategoriesView {

    private final CategoriesModel model;

    private final JButton addButton;

    private final JComponent component;

    public CategoriesView(CategoriesModel model) {
        this.model = model;
        addButton = new JButton(model.getAddAction());
        component = build();
    }

    private JComponent build() {
        JList categories = new JList(model.getCategoriesList());
        categories.setSelectionModel(model.getCategorySelection());
        JList commands = new JList(model.getCommandsList());
        commands.setSelectionModel(model.getCommandSelection());
        commands.addMouseListener(model.getDoubleClickHandler());
        commands.setCellRenderer(new ActionRenderer());
        JScrollPane categoriesPane = new JScrollPane(categories);
        categoriesPane.setPreferredSize(new Dimension(160, 260));
        JScrollPane commandsPane = new JScrollPane(commands);
        commandsPane.setPreferredSize(new Dimension(220, 260));
        JPanel lists = new JPanel(new GridLayout(1, 2, 8, 0));
        lists.add(categoriesPane);
        lists.add(commandsPane);
        final JLabel description = new JLabel(" ");
        model.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String text = model.getDescription();
                description.setText((text != null && text.length() > 0) ? text : " ");
            }
        });
        JPanel south = new JPanel(new BorderLayout(8, 0));
        south.add(description, BorderLayout.CENTER);
        south.add(addButton, BorderLayout.EAST);
        JPanel result = new JPanel(new BorderLayout(0, 8));
        result.add(lists, BorderLayout.CENTER);
        result.add(south, BorderLayout.SOUTH);
        return result;
    }

    public JButton getDefaultButton() {
        return addButton;
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Shows an action with its name and small icon.
     */
    static class ActionRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean selected, boolean focus) {
            Action action = (Action) value;
            String name = (action != null) ? (String) action.getValue(Action.NAME) : null;
            super.getListCellRendererComponent(list,
                    (name != null) ? LabelInfo.parse(name).getName() : "", index, selected, focus);
            setIcon((action != null) ? (javax.swing.Icon) action.getValue(Action.SMALL_ICON) : null);
            return this;
        }
    }
}
