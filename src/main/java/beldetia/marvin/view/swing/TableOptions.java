package beldetia.marvin.view.swing;

import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.EventListenerList;

/**
 * The options of the molecule table of the viewer: which records are read
 * (first record, number of records), the layout (view type, rows, columns,
 * cell sizes) and what is shown besides the molecules (name, generated name,
 * SMILES, data fields). The options dialog changes them and tells the
 * action listeners.
 */
public class TableOptions {

    private static final int FONT_SIZE = 10;

    private final ViewPanel viewPanel;
    private final EventListenerList listeners = new EventListenerList();

    private int startAt = 1;
    private int maxSize;
    private int maxRows = 4;
    private int maxCols = 4;
    /** 0: chosen automatically, 1: molecule grid, 2: spreadsheet. */
    private int viewHandlerType;
    private boolean singleCellLabelShown;
    private boolean subsetChangable;
    private int rowHeight = 64;
    private int columnWidth = 64;
    /** Whether the main molecule has a column: bit 2 set: yes; 0: automatic. */
    private int mainMolFieldness = 2;
    private Font listFont;

    /** The data fields found in the records, in order of appearance. */
    private final List<String> fields = new ArrayList<String>();
    /** The data fields chosen to show, or {@code null} for all found. */
    private String[] selectedFields;

    private final ToggleButtonAction molNameShownAction = toggle("molNameShown", "Molecule Name");
    private final ToggleButtonAction genNameShownAction = toggle("genNameShown", "Generated Name");
    private final ToggleButtonAction smilesShownAction = toggle("smilesShown", "SMILES");
    private final ToggleButtonAction fieldsShownAction = toggle("fieldsShown", "Data Fields");

    public TableOptions(ViewPanel vpan) {
        viewPanel = vpan;
    }

    private static ToggleButtonAction toggle(String cmd, String label) {
        return new ToggleButtonAction(cmd, label);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    private void fireActionPerformed() {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "tableOptions");
        ActionListener[] ls = listeners.getListeners(ActionListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].actionPerformed(ev);
        }
    }

    public int getStartAt() {
        return startAt;
    }

    /**
     * Sets the first record to read.
     * @param i the 1-based index
     */
    public void setStartAt(int i) {
        startAt = Math.max(1, i);
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Sets the number of records to read.
     * @param n the number, 0 for all
     */
    public void setMaxSize(int n) {
        maxSize = Math.max(0, n);
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int n) {
        maxRows = n;
    }

    public int getMaxCols() {
        return maxCols;
    }

    public void setMaxCols(int n) {
        maxCols = n;
    }

    public int getViewHandlerType() {
        return viewHandlerType;
    }

    public void setViewHandlerType(int t) {
        viewHandlerType = t;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public int getMainMolFieldness() {
        return mainMolFieldness;
    }

    public boolean isMolNameShown() {
        return molNameShownAction.isSelected();
    }

    public void setMolNameShown(boolean v) {
        molNameShownAction.setSelected(v);
    }

    public boolean isGenNameShown() {
        return genNameShownAction.isSelected();
    }

    public void setGenNameShown(boolean v) {
        genNameShownAction.setSelected(v);
    }

    public boolean isSMILESShown() {
        return smilesShownAction.isSelected();
    }

    public void setSMILESShown(boolean v) {
        smilesShownAction.setSelected(v);
    }

    public boolean getFieldsShown() {
        return fieldsShownAction.isSelected();
    }

    public void setFieldsShown(boolean v) {
        fieldsShownAction.setSelected(v);
    }

    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    public void setSingleCellLabelShown(boolean v) {
        singleCellLabelShown = v;
    }

    public ToggleButtonAction getMolNameShownAction() {
        return molNameShownAction;
    }

    public ToggleButtonAction getGenNameShownAction() {
        return genNameShownAction;
    }

    public ToggleButtonAction getSMILESShownAction() {
        return smilesShownAction;
    }

    public ToggleButtonAction getFieldsShownAction() {
        return fieldsShownAction;
    }

    public int getFieldFontSize() {
        return FONT_SIZE;
    }

    public int getMolNameFontSize() {
        return FONT_SIZE;
    }

    public int getGenNameFontSize() {
        return FONT_SIZE;
    }

    public int getSMILESFontSize() {
        return FONT_SIZE;
    }

    /**
     * Sets whether the first record and the number of records can be
     * changed (only for an input that can be read again).
     * @param v {@code true} if they can
     */
    public void setSubsetChangable(boolean v) {
        subsetChangable = v;
    }

    /**
     * Sets the font of the field list of the dialog.
     * @param f the font
     */
    public void setListFont(Font f) {
        listFont = f;
    }

    /**
     * Forgets the data fields found so far.
     */
    public synchronized void initFields() {
        fields.clear();
    }

    /**
     * Adds the data fields of a record to the fields found.
     * @param doc the main document of the record
     */
    public synchronized void updateFields(MDocument doc) {
        Molecule m = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
        if (m == null) {
            return;
        }
        for (int i = 0; i < m.getPropertyCount(); i++) {
            String key = m.getPropertyKey(i);
            if (!fields.contains(key)) {
                fields.add(key);
            }
        }
    }

    /**
     * The data fields shown: the chosen ones, or all found.
     * @return the field names
     */
    public synchronized String[] getSelectedFields() {
        return selectedFields != null ? selectedFields.clone()
                                      : fields.toArray(new String[fields.size()]);
    }

    public synchronized void setSelectedFields(String[] f) {
        selectedFields = f != null ? f.clone() : null;
    }

    public synchronized int getSelectedFieldCount() {
        return selectedFields != null ? selectedFields.length : fields.size();
    }

    /**
     * Shows the options dialog; on OK the options are changed and the action
     * listeners are told.
     */
    public void showDialog() {
        JSpinner startSp = new JSpinner(new SpinnerNumberModel(startAt, 1, Integer.MAX_VALUE, 1));
        JSpinner sizeSp = new JSpinner(new SpinnerNumberModel(maxSize, 0, Integer.MAX_VALUE, 1));
        startSp.setEnabled(subsetChangable);
        sizeSp.setEnabled(subsetChangable);
        JSpinner rowsSp = new JSpinner(new SpinnerNumberModel(maxRows, 1, 100, 1));
        JSpinner colsSp = new JSpinner(new SpinnerNumberModel(maxCols, 1, 100, 1));
        JComboBox typeCb = new JComboBox(new String[] {"Automatic", "Molecule matrix", "Spreadsheet"});
        typeCb.setSelectedIndex(viewHandlerType);
        JCheckBox nameCb = new JCheckBox("Molecule name", isMolNameShown());
        JCheckBox genCb = new JCheckBox("Generated name", isGenNameShown());
        JCheckBox smilesCb = new JCheckBox("SMILES", isSMILESShown());
        JCheckBox fieldsCb = new JCheckBox("Data fields", getFieldsShown());
        JCheckBox labelCb = new JCheckBox("Label of a single cell", singleCellLabelShown);
        String[] all;
        synchronized (this) {
            all = fields.toArray(new String[fields.size()]);
        }
        JList list = new JList(all);
        if (listFont != null) {
            list.setFont(listFont);
        }
        String[] sel = getSelectedFields();
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = 0; i < all.length; i++) {
            for (int j = 0; j < sel.length; j++) {
                if (all[i].equals(sel[j])) {
                    idx.add(Integer.valueOf(i));
                }
            }
        }
        int[] ia = new int[idx.size()];
        for (int i = 0; i < ia.length; i++) {
            ia[i] = idx.get(i).intValue();
        }
        list.setSelectedIndices(ia);

        JPanel grid = new JPanel(new GridLayout(0, 2, 4, 4));
        grid.add(new JLabel("First record:"));
        grid.add(startSp);
        grid.add(new JLabel("Number of records (0: all):"));
        grid.add(sizeSp);
        grid.add(new JLabel("View:"));
        grid.add(typeCb);
        grid.add(new JLabel("Rows:"));
        grid.add(rowsSp);
        grid.add(new JLabel("Columns:"));
        grid.add(colsSp);
        grid.add(nameCb);
        grid.add(genCb);
        grid.add(smilesCb);
        grid.add(labelCb);
        grid.add(fieldsCb);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(grid, BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);

        int r = JOptionPane.showConfirmDialog(viewPanel, panel, "Table Options",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) {
            return;
        }
        setStartAt(((Number)startSp.getValue()).intValue());
        setMaxSize(((Number)sizeSp.getValue()).intValue());
        setMaxRows(((Number)rowsSp.getValue()).intValue());
        setMaxCols(((Number)colsSp.getValue()).intValue());
        setViewHandlerType(typeCb.getSelectedIndex());
        setMolNameShown(nameCb.isSelected());
        setGenNameShown(genCb.isSelected());
        setSMILESShown(smilesCb.isSelected());
        setFieldsShown(fieldsCb.isSelected());
        setSingleCellLabelShown(labelCb.isSelected());
        Object[] chosen = list.getSelectedValues();
        String[] f = new String[chosen.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (String)chosen[i];
        }
        setSelectedFields(f.length > 0 ? f : null);
        fireActionPerformed();
    }
}
