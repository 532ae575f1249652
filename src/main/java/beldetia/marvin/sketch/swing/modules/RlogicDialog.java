/*
 * Shows a dialog for editing the R-logic of each R-group in an RgMolecule: its occurrence range,
 * its rest-H flag and an optional "if this then that" link to another R-group. The host passes in
 * the sketch panel with callback("setSketchPanel") and then opens the dialog with
 * callback("show"), which rebuilds the whole window from the molecule's current values. Pressing
 * OK, or Enter in a range field, and moving focus out of a range field all normalize the range
 * text. OK also writes changed values back to the molecule and pushes it to the editor as one
 * SETMOL edit.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.RgMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class RlogicDialog implements CallbackIface, Serializable,
                                     WindowListener, ActionListener, FocusListener {
    private static final int maxRows = 40;
    /**
     * Set by the "setSketchPanel" callback and needed before "show", since building, showing and
     * closing the dialog all go through it.
     */
    private SketchPanel sketchPanel;
    private JDialog dialog = null;
    /**
     * Molecule being edited; null when "show" received something that is not an RgMolecule, which
     * produces the "No R-groups" layout.
     */
    private transient RgMolecule rmol;
    /**
     * Per-row R-group id taken from the low bits of each row's R-logic word; row i of every array
     * below belongs to row i of rmol.
     */
    private transient int[] rgids = null;
    private transient JTextField[] rangetxt = null;
    private transient JCheckBox[] restHcb = null;
    private transient JComboBox[] otherCombo = null;
    /**
     * For each row, the R-group ids offered in that row's combo box: combo entry k > 0 stands for
     * otherGroup[row][k - 1], and entry 0 is "none".
     */
    private int[][] otherGroup = null;

    /**
     * Always returns null; unknown method names are ignored.
     */
    public Object callback(String method, Object arg){
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)arg;
        }
        else if (method.equals("show")) {
            rmol = arg instanceof RgMolecule ? (RgMolecule)arg : null;
            init1();
        }
        return null;
    }

    /**
     * A new JDialog is created on every call, owned by the panel's parent dialog when the panel
     * lives in one and by its parent frame otherwise.
     */
    private void init0(){
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }
        dialog.setTitle("R-logic");
    }

    private void init1(){
        init0();
        Container contentPane = dialog.getContentPane();
        contentPane.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        contentPane.setLayout(gbl);
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());

        gbc.gridx = 0;
        gbc.gridy = 0;
        // Horizontal padding two characters wide, used for the header labels and as the top inset
        // of the Close button.
        int ipad = fm.stringWidth("aa");

        JLabel[] labels;
        // A null molecule and one with zero R-groups both fall through to the single-message
        // layout.
        if (rmol != null && rmol.getRgroupCount() != 0) {
            int n = rmol.getRgroupCount();
            gbc.ipadx = ipad;
            labels = new JLabel[4];
            labels[0] = new JLabel("R-group");
            labels[1] = new JLabel("Occurence Range");
            labels[2] = new JLabel("Rest H");
            labels[3] = new JLabel("If .. then ..");
            for (int i = 0; i < labels.length; ++i) {
                gbc.gridx = i;
                gbl.setConstraints(contentPane.add(labels[i]), gbc);
            }
            gbc.ipadx = 0;
            // Rows not yet reached still hold -1 when the combo loop below compares against them.
            rgids = new int[n];
            for (int i = 0; i < n; ++i) {
                rgids[i] = -1;
            }
            rangetxt = new JTextField[n];
            restHcb = new JCheckBox[n];
            otherCombo = new JComboBox[n];
            otherGroup = new int[n][];
            for (int i = 0; i < n; ++i) {
                int rlogic = rmol.getRlogic(i);
                // Decodes the R-logic word: the masked low bits are this row's R-group id. When
                // RG_ID2_FLAG is set, the same mask applied after shifting by RG_ID2_OFF gives the
                // linked group. rgroup2 stays -1 when there is no link.
                rgids[i] = rlogic & RgMolecule.RG_ID_MASK;
                int rgroup2 = -1;
                if ((rlogic & RgMolecule.RG_ID2_FLAG) != 0) {
                    rgroup2 = (rlogic >> RgMolecule.RG_ID2_OFF) & RgMolecule.RG_ID_MASK;
                }
                rmol.getRlogicRange(i);
                boolean restH = (rlogic & RgMolecule.RG_RESTH) != 0;
                gbc.gridy++;
                gbc.gridx = 0;
                JLabel label = new JLabel("R" + rgids[i]);
                gbl.setConstraints(contentPane.add(label), gbc);
                // Enter in a range field fires the same "ok" command as the OK button, and losing
                // focus normalizes the field's text.
                rangetxt[i] = new JTextField(rmol.getRlogicRange(i));
                rangetxt[i].addActionListener(this);
                rangetxt[i].setActionCommand("ok");
                rangetxt[i].addFocusListener(this);
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridx = 1;
                gbl.setConstraints(contentPane.add(rangetxt[i]), gbc);
                restHcb[i] = new JCheckBox("", restH);
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridx = 2;
                gbl.setConstraints(contentPane.add(restHcb[i]), gbc);

                // The combo has n slots: "none" at 0 followed by one entry per other row. With
                // three rows whose R-group ids are 1, 2 and 3, row R1 shows none, If R1 then R2,
                // If R1 then R3, and otherGroup[0] becomes {2, 3}; a stored link to R3 preselects
                // index 2.
                String[] otherList = new String[n];
                otherList[0] = "none";
                otherGroup[i] = new int[n - 1];
                int pos = 1;
                int index = 0;
                for (int j = 0; j < n; ++j) {
                    if (rgids[j] != rgids[i]) {
                        int other = rmol.getRgroupId(j);
                        otherList[pos] = "If R" + rgids[i] + " then R" + other;
                        otherGroup[i][pos - 1] = other;
                        // Preselects the entry for the stored linked group; with no link, or a
                        // link to a group not listed, index stays 0 ("none").
                        if (other == rgroup2) {
                            index = pos;
                        }
                        pos++;
                    }
                }

                otherCombo[i] = new JComboBox<>(otherList);
                otherCombo[i].setSelectedIndex(index);
                gbc.gridx = 3;
                gbl.setConstraints(contentPane.add(otherCombo[i]), gbc);
            }


            // A final row spanning all four columns holds the OK and Cancel buttons.
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = labels.length;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1.0D;
            JPanel panel = new JPanel();
            gbl.setConstraints(contentPane.add(panel), gbc);
            JButton okay = new JButton("OK");
            panel.add(okay);
            okay.setMnemonic('O');
            okay.addActionListener(this);
            okay.setActionCommand("ok");
            JButton cancel = new JButton("Cancel");
            panel.add(cancel);
            cancel.setMnemonic('C');
            cancel.addActionListener(this);
            cancel.setActionCommand("cancel");
        } else {
            JLabel label = new JLabel("No R-groups in this molecule");
            gbl.setConstraints(contentPane.add(label), gbc);
            JButton okay = new JButton("Close");
            okay.setMnemonic('C');
            okay.addActionListener(this);
            okay.setActionCommand("ok");
            gbc.insets.top = ipad;
            gbc.gridy = 1;
            gbl.setConstraints(contentPane.add(okay), gbc);
        }

        dialog.addWindowListener(this);
        dialog.pack();
        // setLocationRelativeTo is looked up reflectively; any failure is swallowed and the dialog
        // keeps its default position.
        try {
            Method m = JDialog.class.getMethod("setLocationRelativeTo", Component.class);
            m.invoke(dialog, sketchPanel);
        }
        catch (Exception ex) {
        }
        // Showing is deferred: the one-shot 20 ms timer calls actionPerformed with a Timer source,
        // which hands the dialog to the sketch panel's showWindow.
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }

    public void windowOpened(WindowEvent e) {}
    /**
     * Invoked by the window system and also directly, with null, by Cancel and by an OK with no
     * range errors; closing is left to the sketch panel.
     */
    public synchronized void windowClosing(WindowEvent e) {
        sketchPanel.closeRlogicDialog(dialog);
    }

    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

    /**
     * The timer started in init1 also arrives here and is recognized by its source before the
     * command string is checked.
     */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (ev.getSource() instanceof Timer) {
            sketchPanel.showWindow(dialog);
        } else if (cmd.equals("cancel")) {
            windowClosing(null);
        } else if (cmd.equals("ok")) {
            // error keeps the dialog open so a rejected range can be corrected; rows after a bad
            // one are still processed and written.
            boolean error = false;
            if (rgids != null) {
                boolean changed = false;
                for (int i = 0; i < rgids.length; ++i) {
                    boolean restH = restHcb[i].isSelected();
                    int otherIndex = otherCombo[i].getSelectedIndex();
                    // Combo index k > 0 maps to otherGroup[i][k - 1]; -1 means no link.
                    int other = otherIndex > 0 ? otherGroup[i][otherIndex - 1] : -1;
                    int index = rmol.findRgroupIndex(rgids[i]);
                    if (index >= 0) {
                        // Rebuilds the R-logic word from the controls. For id 2 linked to R3 with
                        // rest H on, f = 2 | RG_ID2_FLAG | (3 << RG_ID2_OFF) | RG_RESTH; it is
                        // written only when it differs from the stored word.
                        int f = rgids[i];
                        if (other >= 0) {
                            f |= RgMolecule.RG_ID2_FLAG | (other << RgMolecule.RG_ID2_OFF);
                        }

                        if (restH) {
                            f |= RgMolecule.RG_RESTH;
                        }

                        if (rmol.getRlogic(i) != f) {
                            rmol.setRlogic(i, f);
                            changed = true;
                        }

                        // The range is normalized before it is compared and stored, so a non-blank
                        // field is saved in the form checkRlogicRange returned. An
                        // IllegalArgumentException from either step shows its message instead.
                        try {
                            normalizeOccurenceRange(i);
                            changed |= setOccurenceRange(i);
                        } catch (IllegalArgumentException ex) {
                            showIllegalOccurenceRangeDialog(ex);
                            error = true;
                        }
                    }
                }
                // All row changes reach the editor as a single SETMOL edit of the same molecule
                // object.
                if (changed) {
                    MolEditor medit = sketchPanel.getEditor();
                    medit.edit(MolEditor.SETMOL, rmol);
                }
            }
            if (!error) {
                windowClosing(null);
            }
        }
    }

    public void focusGained(FocusEvent ev) {}
    /**
     * Only normalizes: a bad range is reported but left in the field, and nothing is written to
     * the molecule until OK.
     */
    public void focusLost(FocusEvent ev) {
        Object src = ev.getSource();
        for (int i = 0; i < rangetxt.length; i++) {
            if (src == rangetxt[i]) {
                try {
                    normalizeOccurenceRange(i);
                } catch (IllegalArgumentException ex) {
                    showIllegalOccurenceRangeDialog(ex);
                }
                break;
            }
        }
    }

    /**
     * Collapses whitespace in the range text. Tokens are joined directly unless both touching
     * characters are letters or digits, where one space is kept: "1 - 3" becomes "1-3" and "> 2"
     * becomes ">2", while "1 3" stays "1 3". Blank text leaves the field unchanged.
     */
    private void normalizeOccurenceRange(int i) throws IllegalArgumentException {
        String range = rangetxt[i].getText().trim();
        StringTokenizer st = new StringTokenizer(range, " \t\n\r");
        if (st.hasMoreTokens()) {
            StringBuffer sb = new StringBuffer(st.nextToken());
            while (st.hasMoreTokens()) {
                char c1 = sb.charAt(sb.length() - 1);
                String s = st.nextToken();
                char c2 = s.charAt(0);
                if (Character.isLetterOrDigit(c1) && Character.isLetterOrDigit(c2)) {
                    sb.append(' ');
                }
                sb.append(s);
            }
            range = sb.toString();
            // A leading '=' is dropped only when the rest is a single integer: "=5" becomes "5",
            // while "=5-6" or a lone "=" is kept and passed to checkRlogicRange as is.
            if (range.charAt(0) == '=') {
                try {
                    Integer.parseInt(range.substring(1)); // '=' is only allowed for single numbers
                    range = range.substring(1);
                } catch (NumberFormatException ex) {
                    // '=' is not valid in this context
                }
            }

            // The molecule's checked form replaces the field text; a rejection reaches the caller
            // as IllegalArgumentException.
            range = rmol.checkRlogicRange(i, range);
            rangetxt[i].setText(range);
        }
    }

    /**
     * Returns true only when the trimmed field text differs from the range stored for row i, and
     * stores it in that case.
     */
    private boolean setOccurenceRange(int i) throws IllegalArgumentException {
        String range = rangetxt[i].getText().trim();
        if (!rmol.getRlogicRange(i).equals(range)) {
            rmol.setRlogicRange(i, range);
            return true;
        }
        return false;
    }

    /**
     * Modal error box over the R-logic dialog showing the exception's message.
     */
    private void showIllegalOccurenceRangeDialog(IllegalArgumentException ex) {
        JOptionPane.showMessageDialog(dialog,
                        ex.getMessage(),
                        "Illegal occurence range",
                        JOptionPane.ERROR_MESSAGE);
    }
}
