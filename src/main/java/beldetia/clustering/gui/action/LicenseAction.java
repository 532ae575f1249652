/*
 * Menu action labelled "Licenses..." that opens the license manager dialog, parented to the
 * JKlustor cluster viewer.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.license.LicenseManagerGUI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class LicenseAction extends AbstractAction{
    private JKlustor jKlustor;

    public LicenseAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        putValue(AbstractAction.NAME, "Licenses...");
    }

    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on every trigger, and whether setVisible blocks depends on that
        // dialog's modality.
        JDialog d = LicenseManagerGUI.createDialog(jKlustor.getClusterViewer());
        d.setVisible(true);
    }
}
