package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.model.GUIRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The GUI configurations of a window (the active one in bold) and the buttons managing them.
 */
public class ConfigurationView {

    private final ConfigurationModel model;

    public ConfigurationView(ConfigurationModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        JList list = new JList(model.getConfigurations());
        list.setSelectionModel(model.getConfigurationSelection());
        list.addMouseListener(model.getDoubleClickHandler());
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index,
                                                          boolean selected, boolean focus) {
                GUIRegistry registry = (GUIRegistry) value;
                String name = (registry.getDisplayName() != null) ? registry.getDisplayName()
                        : registry.getID();
                super.getListCellRendererComponent(l, name, index, selected, focus);
                if (index == model.getActiveItemIndex()) {
                    setFont(getFont().deriveFont(Font.BOLD));
                }
                return this;
            }
        });
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(220, 240));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(new JButton(model.getActivateAction()));
        buttons.add(new JButton(model.getEditAction()));
        buttons.add(new JButton(model.getRenameAction()));
        buttons.add(new JButton(model.getCopyAction()));
        buttons.add(new JButton(model.getDeleteAction()));
        buttons.add(new JButton(model.getImportAction()));
        buttons.add(new JButton(model.getExportAction()));
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel result = new JPanel(new BorderLayout(8, 0));
        result.add(scrollPane, BorderLayout.CENTER);
        result.add(east, BorderLayout.EAST);
        model.setComponent(result);
        return result;
    }
}
