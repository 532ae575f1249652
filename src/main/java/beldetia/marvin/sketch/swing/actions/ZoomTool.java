/*
 * Provides an editable combo box that shows and sets the sketch panel's zoom. Changes to the panel
 * scale flow into the box through ScaleHandler and scaleChanged, while user picks flow back out
 * through ItemHandler and selectedItemChanged into ZoomModel. The updating flag on Model is shared
 * by both directions, so that programmatic changes to the box are not treated as user input. The
 * item list is rebuilt from ZoomModel whenever the box asks for its item count.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * An editable combo box toolbar item for selecting scale factor.
 */
public class ZoomTool {
    private static final String TOOLTIP = "Zoom Level";
    private static final String PROTOTYPE_VALUE = "9999%";

    private SketchPanel panel;
    private ZoomModel zoomModel;
    private JComboBox comboBox;
    private Model comboBoxModel;

    public ZoomTool(SketchPanel panel) {
        this.panel = panel;
        zoomModel = new ZoomModel(panel);
        comboBoxModel = new Model(zoomModel);
    }

    /**
     * The combo box, its scale listener and the initial selection are created once, on the first
     * call.
     */
    public JComponent getTool() {
        if (comboBox == null) {
            comboBox = createTool();
            panel.addPropertyChangeListener(new ScaleHandler(this, panel));
            scaleChanged();
        }
        return comboBox;
    }

    private JComboBox createTool() {
        JComboBox result = new JComboBox(comboBoxModel) {
            // Caps the width at the preferred size so a toolbar layout does not stretch the box.
            public Dimension getMaximumSize() {
                return super.getPreferredSize();
            }
            public int getItemCount() {
                // Rebuilds the items on every count query, for example when the popup opens, so
                // selection and R-group entries follow the current molecule. The updating check
                // stops the rebuild from recursing through its own model calls.
                if (dataModel instanceof Model) {
                    Model dm = (Model) dataModel;
                    if (!dm.isUpdating()) {
                        dm.update();
                    }
                }
                return super.getItemCount();
            }
        };
        result.setToolTipText(TOOLTIP);
        result.setAlignmentX(Component.LEFT_ALIGNMENT);
        result.setAlignmentY(Component.CENTER_ALIGNMENT);
        result.setEditable(true);
        result.setPrototypeDisplayValue(PROTOTYPE_VALUE);
        // The editor component can be replaced, for example on a look-and-feel change; this
        // reapplies the column width and tooltip to each new text field.
        result.addPropertyChangeListener("editor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                JComboBox box = (JComboBox) evt.getSource();
                if (box.getEditor() != null && box.getEditor().getEditorComponent() instanceof JTextField) {
                    JTextField field = (JTextField) box.getEditor().getEditorComponent();
                    field.setColumns(PROTOTYPE_VALUE.length());
                    field.setToolTipText(TOOLTIP);
                }
            }
        });
        result.addItemListener(new ItemHandler());
        // Stores the tool on the combo box under itself as key, so the combo box holds a reference
        // to this tool.
        result.putClientProperty(this, this);
        return result;
    }

    private void scaleChanged() {
        if (comboBoxModel.isUpdating()) {
            return;
        }
        // While updating is set, the item event fired by setSelectedItem is ignored by
        // selectedItemChanged, so showing the current scale does not zoom again.
        comboBoxModel.setUpdating(true);
        try {
            comboBox.setSelectedItem(zoomModel.getSelectedItem());
        } finally {
            comboBoxModel.setUpdating(false);
        }
    }

    private void selectedItemChanged() {
        if (comboBoxModel.isUpdating()) {
            return;
        }
        // An empty selection restores the text of the current scale instead of zooming.
        if (comboBox.getSelectedItem() == null) {
            scaleChanged();
            return;
        }
        zoomModel.setSelectedItem(comboBox.getSelectedItem().toString());
    }

    private static class Model extends DefaultComboBoxModel {
        private boolean updating;
        private ZoomModel zoomModel;

        public Model(ZoomModel zoomModel) {
            this.zoomModel = zoomModel;
        }

        public boolean isUpdating() {
            return updating;
        }

        public void setUpdating(boolean value) {
            updating = value;
        }

        public void update() {
            // Clearing and refilling the model fires selection events; the flag keeps them from
            // reaching ZoomModel. The previous selection is then put back.
            updating = true;
            try {
                Object selected = getSelectedItem();
                removeAllElements();
                // zoom items
                String[] values = zoomModel.getItems();
                for (int i = 0; i < values.length; i++) {
                    addElement(values[i]);
                }
                setSelectedItem(selected);
            } finally {
                updating = false;
            }
        }
    }

    private static class ScaleHandler extends WeakPropertyChangeListener {
        public ScaleHandler(ZoomTool target, SketchPanel source) {
            super(target, source);
        }

        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // A null property name signals that any property may have changed, so the box resyncs
            // in that case too.
            if (evt.getPropertyName() == null || "scale".equals(evt.getPropertyName())) {
                ((ZoomTool) target).scaleChanged();
            }
        }
    }

    private class ItemHandler implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Each change also fires a DESELECTED event for the old item; acting only on SELECTED
            // applies each choice once.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                selectedItemChanged();
            }
        }
    }
}
