/*
 * Loads the Clean3D module to fetch the conformers stored with a molecule, then shows them in a
 * MolsView-based frame with one label per conformer. The fields set by the constructor are read
 * only in modfunc. It loads Clean3D, checks for a stored descriptor, asks for the conformers, and
 * warns if there are none. Otherwise it builds the labels, configures the view, and loads a
 * MolsFrame under the panel's parent dialog or frame, then builds and shows it. Every path returns
 * null.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

/**
 * Invokes <code>Clean3D</code> module and the <i>view.swing.MolsView</i> frame
 * to show the conformer(s) of a molecule.
 */
public class ShowConformers extends MarvinModule {

    /**
     * Supplies the localized conformer label, energy label, frame title and select-button text.
     */
    private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(ShowConformers.class.getName());
    /**
     * Passed on to the frame as an Integer through the setSourceCell callback.
     */
    private int sourceCell;
    private Molecule molecule;
    private MolPanel molPanel;
    private ErrorDisplay errorDisplay;

    public ShowConformers(int sourceCell, Molecule molecule,
            MolPanel molPanel, ErrorDisplay errorDisplay) {

        this.sourceCell = sourceCell;
        this.molecule = molecule;
        this.molPanel = molPanel;
        this.errorDisplay = errorDisplay;
    }

    public Object modfunc(Object arg) {

        CallbackIface module = null;
        try {
            // A SecurityException is reported as a firewall error and any other failure as a load
            // error. In both cases module stays null, so the check below returns early.
            module = (CallbackIface)MarvinModule.load("Clean3D", molPanel);
        } catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
        } catch (Throwable thw) {
            errorDisplay.error("Error: Clean3D module could not be loaded.", thw);
        }

        if (module == null) {
            return null;
        }

        boolean descriptorPresent = false;
        // Any non-null answer counts as present. The check runs before calcConformers so that a
        // null conformer result can be reported with the matching warning.
        if (module.callback("checkDescriptorPresence", molecule) != null) {
            descriptorPresent = true;
        }

        // A null result means there are no conformers to show, and one of the two warnings below
        // is chosen by descriptorPresent.
        Molecule[] mols = (Molecule[])module.callback("calcConformers", molecule);

        if (mols == null) {
            if (descriptorPresent) {
                errorDisplay.warning("The structure has been changed since the last conformer calculation and" +
                        " the stored conformer descriptor is removed.\nTo be able to use this option, please" +
                        " first calculate the conformers (Tools->Conformation->Conformers) using the\n" +
                        "\"Store conformer information in property field\" option.", null);
            } else {
                errorDisplay.warning("To be able to use this option, please first calculate the conformers" +
                        " (Tools->Conformation->Conformers)\nusing the \"Store conformer information in property field\" option.", null);
            }
            return null;
        }

        String[] labels = new String[mols.length];

        for (int i=0; i<mols.length; i++) {
            // Conformers are numbered from 1, so mols[0] is labelled with 1.
            String label = RESOURCES.getString("clean3dConf")+": "+(i+1);
            String estring = mols[i].getProperty("ENERGY");
            if (estring != null) {
                try {
                    label += " "+RESOURCES.getString("clean3dConfEnergy")+": ";
                    // Rounds to two decimals. For "-12.3456": -1234.56, then rint gives -1235.0,
                    // then dividing by 100 gives -12.35. It is appended as a double, so "5"
                    // becomes "5.0".
                    label += Math.rint(Double.parseDouble(estring)*100)/100;
                    // If parsing fails, the energy caption added above stays in the label and this
                    // unit is not appended.
                    label += " kcal/mol";
                } catch (Exception e) {
                    // unparsable energy value is ignored
                }
            }
            labels[i] = label;
        }

        try {
            CallbackIface view = (CallbackIface)MarvinModule.load("view.swing.MolsView", molPanel);

            // The view gets its dimension, molecules and labels before createViewPanel builds the
            // panel from them.
            view.callback("setDim", new Integer(3));
            view.callback("setMols", mols);
            view.callback("setLabels", labels);
            ViewPanel vpan = (ViewPanel)view.callback("createViewPanel", null);
            CallbackIface frame = null;
            try {
                // The parent window type picks the MolsFrame constructor, taking either a Dialog
                // or a Frame.
                if (molPanel.isParentWindowDialog()) {
                    frame = (CallbackIface)MarvinModule.load("view.swing.MolsFrame", new Class[]{Dialog.class},new Object[]{molPanel.getParentDialog()}, molPanel);
                } else {
                    frame = (CallbackIface)MarvinModule.load("view.swing.MolsFrame", new Class[]{Frame.class},new Object[]{molPanel.getParentFrame()}, molPanel);
                }
            } catch (Throwable t) {
                // If the frame cannot be loaded, nothing is shown and the method returns early.
                errorDisplay.error("Error: MolsFrame module could not be loaded.", t);
                return null;
            }

            frame.callback("setTitle", RESOURCES.getString("clean3dConfFrameTitle"));
            frame.callback("setSelectButton", RESOURCES.getString("clean3dConfFrameSelButtonLabel"));
            frame.callback("setParent", molPanel);
            frame.callback("setSourceCell", new Integer(sourceCell));
            frame.callback("setViewPanel", vpan);
            // The frame takes its document source from the view that was just configured.
            frame.callback("setDocSource", view.callback("getDocSource", null));
            // The frame is built only after all setters have run, and it is shown after the build.
            frame.callback("build", null);
            frame.callback("show", null);

        } catch (SecurityException sex) {
            // Only SecurityException is caught for this block. Any other exception from loading or
            // configuring the view leaves modfunc.
            errorDisplay.firewallError(sex, null);
        }

        return null;
    }
}
