package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Shows the molecule format panel (atom font, bond thickness and colours) in a dialog.
 */
public class FormatMoleculeDialog implements CallbackIface, ActionListener
{
    protected SketchPanel sketchPanel;
    protected Object molecule;
    protected JDialog dialog;
    protected FormatMoleculePanel formatMoleculePanel;

    @Override public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setMolecule")) {
            molecule = arg;
        } else if (method.equals("loadAttrPanels")) {
            if (formatMoleculePanel != null) {
                formatMoleculePanel.callback(method, arg);
            }
        } else if (method.equals("show")) {
            dialog = createDialog();
            formatMoleculePanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
            dialog.setTitle(
                SketchPanel.getResourceBundle(FormatMoleculePanel.class.getName()).getString("title"));
            dialog.getContentPane().add(createContent(), BorderLayout.CENTER);
            dialog.getContentPane().add(createOkCancelPanel(), BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(sketchPanel);
            dialog.setVisible(true);
        }
        return null;
    }

    /** The content of the dialog above the OK and Cancel buttons. */
    protected JComponent createContent() {
        return formatMoleculePanel;
    }

    /** Applies the changes; returns false if the dialog must stay open. */
    protected boolean apply() {
        formatMoleculePanel.applyChanges();
        return true;
    }

    private JDialog createDialog() {
        Component parent = sketchPanel;
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }
        JDialog d = new JDialog((Window) parent);
        d.getContentPane().setLayout(new BorderLayout());
        return d;
    }

    private JPanel createOkCancelPanel() {
        JPanel panel = new JPanel();
        MAction okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        MAction cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("ok")) {
            if (!apply()) {
                return;
            }
            sketchPanel.getEditor().historize();
            sketchPanel.repaintMolComponent(0);
        }
        dialog.setVisible(false);
        dialog.dispose();
        sketchPanel.requestKeyboardFocus();
    }
}
