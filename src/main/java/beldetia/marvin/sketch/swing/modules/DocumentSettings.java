package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The Document Settings dialog of the sketcher, driven by the callbacks "setDocument",
 * "setSketchPanel", "setSketchCanvas" and "show". It shows the page settings of the document
 * (multipage on or off, the grid of pages, the page size and margins in molecule coordinates)
 * and on OK puts them in the document, whose pages the canvas then shows.
 */
public class DocumentSettings implements CallbackIface {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(DocumentSettings.class.getName());

    private static final String[] FIELDS = {"columnCount", "rowCount", "width", "height",
        "leftMargin", "rightMargin", "topMargin", "bottomMargin"};

    private MDocument document;
    private SketchPanel sketchPanel;
    private SketchCanvas sketchCanvas;

    public Object callback(String method, Object arg) {
        if (method.equals("setDocument")) {
            document = (MDocument)arg;
        } else if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)arg;
        } else if (method.equals("setSketchCanvas")) {
            sketchCanvas = (SketchCanvas)arg;
        } else if (method.equals("show")) {
            // shown after the caller has ended its hourglass
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    show();
                }
            });
        }
        return null;
    }

    private void show() {
        PageSettings ps = document.getPageSettings();
        double[] values = {ps.getColumnCount(), ps.getRowCount(), ps.getWidth(), ps.getHeight(),
            ps.getLeftMargin(), ps.getRightMargin(), ps.getTopMargin(), ps.getBottomMargin()};
        JCheckBox enabled = new JCheckBox(RESOURCES.getString("multipageEnabled"), ps.isEnabled());
        JTextField[] fields = new JTextField[FIELDS.length];
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        c.gridwidth = 2;
        p.add(enabled, c);
        c.gridwidth = 1;
        for (int i = 0; i < FIELDS.length; i++) {
            c.gridy++;
            p.add(new JLabel(RESOURCES.getString(FIELDS[i])), c);
            String v = i < 2 ? String.valueOf((int)values[i]) : String.valueOf(values[i]);
            p.add(fields[i] = new JTextField(v, 6), c);
        }
        while (JOptionPane.showConfirmDialog(sketchPanel, p, RESOURCES.getString("title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            int bad = read(fields, values);
            if (bad < 0) {
                apply(enabled.isSelected(), values);
                return;
            }
            JOptionPane.showMessageDialog(sketchPanel, RESOURCES.getString("invalid") + " "
                + RESOURCES.getString(FIELDS[bad]), RESOURCES.getString("title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the fields: whole page counts of at least 1, a positive size, margins not below 0.
     * @return the index of the first invalid field, or -1
     */
    private static int read(JTextField[] fields, double[] values) {
        for (int i = 0; i < fields.length; i++) {
            double v;
            try {
                v = i < 2 ? Integer.parseInt(fields[i].getText().trim())
                          : Double.parseDouble(fields[i].getText().trim());
            } catch (NumberFormatException ex) {
                return i;
            }
            if (i < 4 ? !(v > 0) : !(v >= 0)) {
                return i;
            }
            values[i] = v;
        }
        return -1;
    }

    private void apply(boolean enabled, double[] values) {
        PageSettings ps = (PageSettings)document.getPageSettings().clone();
        ps.setEnabled(enabled);
        ps.setColumnCount((int)values[0]);
        ps.setRowCount((int)values[1]);
        ps.setWidth(values[2]);
        ps.setHeight(values[3]);
        ps.setLeftMargin(values[4]);
        ps.setRightMargin(values[5]);
        ps.setTopMargin(values[6]);
        ps.setBottomMargin(values[7]);
        if (ps.getSelectedPage() >= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(0);
        }
        document.setPageSettings(ps);
        sketchPanel.setScrollbars(); // the pages are scrolled to as the structure is
        sketchPanel.updatePagesMenu();
        sketchPanel.updateStatusBar();
        sketchCanvas.repaint();
    }
}
