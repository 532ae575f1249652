package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * A list of groups beside the editor of the selected group.
 */
abstract class GroupManagerView {

    private JPanel editorPanel;

    protected abstract Model getModel();

    protected abstract ListModel getGroups();

    protected abstract ListSelectionModel getGroupSelection();

    protected abstract ItemGroupModel getSelectedModel();

    /**
     * @return a component shown under the list, or null
     */
    protected JComponent buildListControls() {
        return null;
    }

    public JComponent getComponent() {
        JList list = new JList(getGroups());
        list.setSelectionModel(getGroupSelection());
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index,
                                                          boolean selected, boolean focus) {
                ItemGroup group = (ItemGroup) value;
                String name = (group.getDisplayProperties() != null)
                        ? group.getDisplayProperties().getDisplayName() : null;
                return super.getListCellRendererComponent(l, (name != null) ? name : group.getID(),
                        index, selected, focus);
            }
        });
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(140, 300));
        JPanel west = new JPanel(new BorderLayout(0, 4));
        west.add(scrollPane, BorderLayout.CENTER);
        JComponent controls = buildListControls();
        if (controls != null) {
            west.add(controls, BorderLayout.SOUTH);
        }
        editorPanel = new JPanel(new BorderLayout());
        updateEditor();
        getModel().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("selectedModel".equals(evt.getPropertyName())) {
                    updateEditor();
                }
            }
        });
        JPanel result = new JPanel(new BorderLayout(8, 0));
        result.add(west, BorderLayout.WEST);
        result.add(editorPanel, BorderLayout.CENTER);
        return result;
    }

    private void updateEditor() {
        editorPanel.removeAll();
        if (getSelectedModel() != null) {
            editorPanel.add(new ItemMoveView(getSelectedModel()).getComponent(), BorderLayout.CENTER);
        }
        editorPanel.revalidate();
        editorPanel.repaint();
    }
}
