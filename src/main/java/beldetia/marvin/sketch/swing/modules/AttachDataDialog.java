package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for attaching data (a data S-group: name, value, units) to the selected atoms, or to the
 * whole structure without a selection ("setEditorAction" 12), or for editing the data of the
 * S-group given by "setDataSgroup" (13). OK hands the fields to the editor in the form
 * MolEditor.edit(int, String) reads.
 */
public class AttachDataDialog implements CallbackIface, ActionListener {

    /** Separates the fields of the editor's string; the second marks empty units. */
    private static final String SEP = "\u9999";
    private static final String NO_UNITS = "\u9998";

    private SketchPanel sketchPanel;
    private DataSgroup dataSgroup;
    private int editorAction = 12;

    private JDialog dialog;
    private JTextField nameField;
    private JTextField valueField;
    private JTextField unitsField;
    private JCheckBox detachedBox;
    private JButton okButton;

    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)arg;
        } else if (method.equals("setDataSgroup")) {
            dataSgroup = (DataSgroup)arg;
        } else if (method.equals("setEditorAction")) {
            editorAction = ((Integer)arg).intValue();
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }
        dialog.setTitle(editorAction == 13 ? "Edit Data" : "Attach Data");
        DataSgroup sg = dataSgroup != null ? dataSgroup : new DataSgroup(null);
        nameField = new JTextField(text(sg.getFieldName()), 20);
        valueField = new JTextField(text(sg.getData()), 20);
        unitsField = new JTextField(text(sg.getUnits()), 20);
        detachedBox = new JCheckBox("Show the data apart from the atoms", sg.isDataDetached());

        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Name:"));
        fields.add(nameField);
        fields.add(new JLabel("Value:"));
        fields.add(valueField);
        fields.add(new JLabel("Units:"));
        fields.add(unitsField);
        fields.add(detachedBox);

        JPanel buttons = new JPanel();
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        buttons.add(okButton);
        buttons.add(cancel);

        dialog.getContentPane().add(fields, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    private static String text(String s) {
        return s != null ? s : "";
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton && !apply()) {
            return;
        }
        dialog.dispose();
    }

    /**
     * Attaches or edits the data; false (the dialog stays) when the name or the value is missing.
     */
    private boolean apply() {
        String name = nameField.getText().trim();
        String value = valueField.getText().trim();
        if (name.length() == 0 || value.length() == 0) {
            JOptionPane.showMessageDialog(dialog, "Give the name and the value of the data.");
            return false;
        }
        String units = unitsField.getText().trim();
        DataSgroup sg = dataSgroup != null ? dataSgroup : new DataSgroup(null);
        // absolute placement, data, detached, displayed chars, displayed lines, field name,
        // query code, query operator, tag, unit displayed, units
        String arg = sg.isAbsolutePlacement() + SEP + value + SEP + detachedBox.isSelected()
            + SEP + sg.getDisplayedChars() + SEP + sg.getDisplayedLines() + SEP + name
            + SEP + "none" + SEP + "none" + SEP + sg.getTag() + SEP + sg.isUnitDisplayed()
            + SEP + (units.length() > 0 ? units : NO_UNITS);
        MolEditor editor = sketchPanel.getEditor();
        if (editorAction == 13) {
            editor.setDataSgroupObject(dataSgroup);
        }
        editor.edit(editorAction, arg);
        sketchPanel.updateControls();
        sketchPanel.getCanvas().repaint();
        return true;
    }
}
