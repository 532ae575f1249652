/*
 * Routes "runPlugin" callback requests from a molecule panel to calculator plugins taken from a
 * PluginFactory, runs them on a molecule, and shows results, warnings and errors in Swing windows.
 * A request goes from callback to runPlugin(index, ...), which handles the options pane, then to
 * runPlugin(params, plugin, display, mol), which splits the molecule into fragments when the
 * plugin cannot take several fragments at once. Each fragment goes through runPlugin(plugin,
 * display, mol), and the displayResult overloads show the output. The shared parameters field is
 * filled from the options pane before each run and passed to both plugin and display.
 */
package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Class controlling <tt>CalculatorPlugin</tt>s starting and result displaying.
 * This class is responsible for instantiating and running plugins,
 * and controlling display of resulting calculator plugin display.
 * It only requires a calculator plugin factory instance, which must be the same instance
 * which contains used plugin.
 * <p>
 * Callback messages:
 * <ul>
 * <li>"runPlugin", argument: Object[]{plugin-key, molecule, cell-index as Integer, license-environment}</li>
 * </ul>
 */
public class CalculatorPluginManager implements CallbackIface {

    /**
     * Used to put an exception message on its own line below the "Cannot run plugin" text.
     */
    private static final String lineSep =
        System.getProperty("line.separator");

    private MolPanel mpan = null;
    private PluginFactory factory = null;
    /**
     * Shared by every run and filled by the options pane just before a plugin starts; nothing in
     * this class clears it, so values from an earlier run stay in it unless overwritten.
     */
    private Properties parameters = new Properties();

    /**
     * Creates a <tt>CalculatorPlugin</tt> manager.
     * @param factory plugin factory instance containing calculator plugins.
     * @param mpan container molecule panel
     */
    public CalculatorPluginManager(PluginFactory factory, MolPanel mpan) {
        this.factory = factory;
        this.mpan = mpan;
        // The panel becomes both the factory's OK-action listener and its parent component, before
        // any plugin is requested through callback.
        factory.setOKActionListener(mpan);
        factory.setParentComponent(mpan);
    }

    /**
     * Errors are reported through the panel's error display rather than thrown, so callback always
     * returns normally after a failure that is caught in runPlugin.
     */
    private void error(String msg, Throwable e) {
        mpan.getErrorDisplay().error(msg, e);
    }

    /**
     * Callback implementation
     */
    public Object callback(String method, Object arg) {
        // Any other method name is ignored, and null is returned in every case. The argument must
        // hold at least three elements (key, molecule, Integer cell index); a missing fourth
        // element gives an empty license environment, so {"key", mol, 0} runs with lenv "".
        if (method.equals("runPlugin")) {
            Object[] args = (Object[])arg;
            String key = (String)args[0];

            int index = factory.getPluginIndex(key);
            Molecule mol = (Molecule)args[1];
            int icell = ((Integer)args[2]).intValue();
            String lenv = args.length > 3 ? (String)args[3] : "";
            
            runPlugin(index, mol, icell, lenv);
        }
        return null;
    }


    /**
     * Runs plugin with given index
     * @param index plugin index
     * @param mol target molecule
     * @param icell index of molecule cell
     * @param lenv license environment
     */
    private void runPlugin(int index, Molecule mol, int icell, String lenv) {
        // A request whose options pane exists but is hidden or unfocused only brings that pane up
        // and returns without running, so the plugin runs only when the pane is already visible
        // and focused, or when there is no pane.
        CalculatorPluginDisplay display = null;
        OptionsPane opane = null;

        try {
            opane = factory.getOptionsPane(index);
            if (opane != null && (!opane.isVisible() || !opane.isFocused())) {
                showOptionsPane(opane);
                return;
            }
        }
        catch (PluginException e) {
            // A failure to get the options pane is reported, but the method goes on with opane
            // still null and tries the run anyway.
            error("Cannot get OptionsPane: " +
                  factory.getKey(index), e.getException());
        }

        // With a null molecule, nothing is run; the options pane is only raised again.
        try {
            if (opane != null) {
                showOptionsPane(opane);
            }
            if (mol != null) {
                display = factory.getDisplay(index);
                CalculatorPlugin plugin = display.getPlugin();
                plugin.setLicenseEnvironment(lenv);
                display.setCellIndex(icell);

                if (opane != null) {  // disable option changing while plugin runs
                    // The current options are copied into the shared parameters before the pane's
                    // actions are disabled, so the run uses what the pane showed at that moment.
                    opane.getParameters(parameters);
                    opane.setActionsEnabled(false);
                }

                runPlugin(parameters, plugin, display, mol);
            }
        }
        catch (LicenseException e) {
            error(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            // When the exception has no message, only the plugin's menu name is shown; otherwise
            // the message follows on a new line.
            String msg = e.getMessage() != null ? lineSep + e.getMessage() : "";
            error("Cannot run plugin: " +
                  factory.getMenu(index) + msg, e);
        }
        catch (PluginException e) {
            error("Cannot run plugin: " + factory.getMenu(index) +
                  lineSep + e.getMessage(), e.getException());
        }
        finally {
            // The finally block clears the display and re-enables the options pane on every exit,
            // including exceptions, so a failed run cannot leave the pane locked.
            if (display != null) {
                display.clear();
            }
            if (opane != null) {
                opane.setActionsEnabled(true);
            }
        }
    }

    /**
     * Swing components are touched on the event dispatch thread. A call from another thread only
     * posts the work and returns at once, so the caller does not wait for the pane to appear.
     */
    private void showOptionsPane(final OptionsPane opane) {
        if (SwingUtilities.isEventDispatchThread()) {
            showOptionsPaneImpl(opane);   
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showOptionsPaneImpl(opane);
                }
            });
        }
	}
    
    private void showOptionsPaneImpl(OptionsPane opane) {
        // The pane is refreshed for the current look and feel and re-packed only when it is not
        // already on screen; a pane that is showing is just raised.
        if (!opane.isShowing()) {
            SwingUtilities.updateComponentTreeUI(opane);
            opane.pack();
        }
        opane.setVisible(true);
        opane.toFront();        
    }

    /**
	 * Runs a plugin on a molecule with given parameters.
	 * Errors are not displayed, displayer may return exceptions.
	 * Clears <tt>display</tt> during execution.
	 * @param params parameter properties
	 * @param plugin <tt>CalculatorPlugin</tt> to be run
	 * @param display <tt>CalculatorPluginDisplay</tt> for this <tt>CalculatorPlugin</tt> instance
	 * @param mol target molecule
	 */
	private void runPlugin(Properties params, CalculatorPlugin plugin,
                           CalculatorPluginDisplay display, Molecule mol) throws PluginException {
        if (params != null) {
            plugin.setParameters(params); // storing parameters by plugin,
            display.setParameters(params);// but it will work for multiple same instances running
        }

        // The progress monitor is parented to the display's parent component and handed to the
        // plugin before any molecule is set.
        MProgressMonitor pmon = display.getProgressMonitor(display.getParent());
        plugin.setProgressMonitor(pmon);

        boolean componentDisplayed = false;
        // Example: a three-fragment molecule and a plugin that cannot handle several fragments
        // give three runs. With a single display, fragments 0, 1 and 2 are shown with window
        // offsets 0, 1 and 2; with a multiple display, a single result is shown after the loop
        // with ok forced to true.
        if (!plugin.handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            if (mol.isReaction()) {
                RxnMolecule rxn = RxnMolecule.getReaction(mol);
                // For a reaction, the display gets the reaction arrow before the fragments are run
                // separately.
                display.setReactionArrow(rxn.getReactionArrow());
            }
            Molecule[] frags = mol.convertToFrags();
            for (int i = 0; i < frags.length; i++) {
                runPlugin(plugin, display, frags[i]);
                if (!display.isMultipleDisplay()) {
                    // The OR keeps componentDisplayed true once any fragment has shown a
                    // component.
                    componentDisplayed |= displayResult(display, plugin.isOK(), i);
                }
            }
            if (display.isMultipleDisplay()) {
                componentDisplayed = displayResult(display, true, 0);
            }
        }
        else {
            runPlugin(plugin, display, mol);
            componentDisplayed = displayResult(display, plugin.isOK(), 0);
        }

        // The error component is shown only when no run produced a visible result component.
        if (!componentDisplayed) {
            displayError(display);
        }
	}

	private void runPlugin(CalculatorPlugin plugin,
                           CalculatorPluginDisplay display, Molecule mol) throws PluginException {
        // checkMolecule can throw a PluginException before the molecule is set, which ends the
        // whole request. A result is stored in the display only when run returns true.
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol, true, false);
        if (plugin.run()) {
            display.store();
        }
        
        // The evaluation panel appears only for an unlicensed plugin whose license environment is
        // exactly "SingleModeLicenseEnvironment"; the modal dialog blocks this thread until it is
        // dismissed.
        if (!plugin.isLicensed() && "SingleModeLicenseEnvironment".equals(plugin.licenseEnvironment)) {
            // display licence eval ad, if not the licence has a problem
        	JPanel ep = LicenseManagerGUI.getLicenseEvaluationPanel(plugin.getProductName());
        	JOptionPane.showMessageDialog(this.mpan, ep, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    

    private void displayError(CalculatorPluginDisplay display) throws PluginException {
        // The error component is shown with the display's remark and title, at offset 0, using the
        // parameter panel's component as parent.
        displayResult(display.getParameterPanel().getComponent(),
                      display.getRemark(),
                      display.getErrorComponent(),
                      display.getTitle(),
                      0);
    }

    /**
     * On success, the result component is shown and the display is then cleared; on failure, pop
     * is called instead. The return value is true only when the run was OK and a result component
     * existed.
     */
    private boolean displayResult(CalculatorPluginDisplay display, boolean ok, int windowOffset) throws PluginException {
        Component comp = null;
        if (ok) {
            comp = display.getResultComponent();
            displayResult(display.getParameterPanel().getComponent(),
                          display.getRemark(),
                          comp,
                          display.getTitle(),
                          windowOffset);
            display.clear();
        }
        else {
            display.pop();
        }
        return comp != null;
    }

    
    /**
     * The remark, if any, is shown first as a modal warning; a null component ends the method
     * after that. A JOptionPane gets its own dialog, a JDialog or JFrame is shown directly, and
     * any other component is wrapped in a new JDialog.
     */
    private void displayResult(Component parent, String remark,
                               Component component, String title, int windowOffset) throws PluginException {
        if (remark != null) {
            JOptionPane.showMessageDialog(parent, remark, "Warning", JOptionPane.WARNING_MESSAGE);
        }

        if (component == null) {
            return;
        }

        if (component instanceof JOptionPane) {
            JOptionPane pane = (JOptionPane)component;
            JDialog dialog = pane.createDialog(parent, title);
            dialog.setVisible(true);
            dialog.toFront();
        }
        else if (component instanceof JDialog || component instanceof JFrame) {
            // Each window is offset by windowOffset*30 pixels on both axes; windowOffset=2 moves it
            // 60 px right and 60 px down, so fragment windows do not cover each other exactly.
            if (windowOffset > 0) {
                Point point = component.getLocation();
                component.setLocation(point.x + windowOffset*30, point.y + windowOffset*30);
            }
            component.setVisible(true);
        }
        else {
            try {
                JDialog dialog = null;

                // A Dialog ancestor is checked before a Frame ancestor, so a parent inside a
                // dialog gets a dialog-owned window; with neither ancestor, the dialog has no
                // owner.
                Dialog pd = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
                if (pd != null) {
                    dialog = new JDialog(pd);
                }
                else {
                    Frame pw = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
                    if (pw != null) {
                        dialog = new JDialog(pw);
                    }
                    else {
                        dialog = new JDialog();
                    }
                }

                dialog.setTitle(title);
                dialog.getContentPane().add(component);
                dialog.pack();

                // The dialog is first centred on the parent, and only then is the offset applied.
                dialog.setLocationRelativeTo(parent);
                if (windowOffset > 0) {
                    Point point = component.getLocation();
                    component.setLocation(point.x + windowOffset*30, point.y + windowOffset*30);
                }

                dialog.setVisible(true);
                dialog.toFront();
            }
            catch (Exception e) {
            }
        }

    }

}
