/*
 * Runs a modal "go to page" dialog that is controlled through named callbacks. Callers first pass
 * in the document and the sketch or view components; "show" then builds the dialog and opens it
 * from a one-shot timer. The user types a 1-based page number, focusLost checks it against the
 * page count and stores it zero-based in a copy of the page settings. OK writes that copy back to
 * the document and re-centres whichever canvas is set; Cancel only hides the dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class IntegerDialog implements CallbackIface, ActionListener, FocusListener {
    private JDialog dialog = null;
    private MAction okAction;
    private MAction cancelAction;
    /**
     * Tells actionPerformed what a timer event is for; "show" is the only task set.
     */
    private String timerTask = null;
    /**
     * Set by focusLost and read when OK is pressed.
     */
    private boolean isValueProper = true;

    /**
     * A copy of the pageSettings of the document
     */
    private PageSettings pageSettings = null;

    private SketchCanvas sketchCanvas = null;
    private SketchPanel sketchPanel = null;
    private MDocument document;

    /**
     * Text field of the dialog
     */
    private JTextField textField;

    /**
     * The ViewFrame containing the dialog
     */
    private MViewFrame viewFrame = null;

    /**
     * The ViewPanel containing the dialog
     */
    private ViewPanel viewPanel = null;

    private ViewCanvas viewCanvas = null;

    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(IntegerDialog.class.getName());
        } catch (MissingResourceException ex) {
            // Without the bundle, the JVM exits with status 1 while this class is being
            // initialized.
            System.err.println("IntegerDialog.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    public IntegerDialog() {
        okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
    }

    /**
     * Unknown method names are ignored, and every call returns null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) { //Initialize the caller SketchPanel
            sketchPanel = (SketchPanel)arg;
        } else if (method.equals("setViewFrame")) { //Initialize the caller ViewFrame
            viewFrame = (MViewFrame)arg;
        } else if (method.equals("setViewPanel")) { //Initialize the caller ViewPanel
            viewPanel = (ViewPanel)arg;
        } else if (method.equals("show")) { //Show the dialog
            // init reads pageSettings, so "setDocument" has to be called before "show".
            init();
            dialog.pack();
            timerTask = "show";
            //The dialog is made visible later by a one-shot timer
            Timer tmr = new Timer(20,this);
            tmr.setRepeats(false);
            tmr.start();
        } else if (method.equals("setDocument")) {
            document = (MDocument)arg;
            // Edits go to this clone, so Cancel leaves the document's page settings unchanged.
            pageSettings = (PageSettings)document.getPageSettings().clone();
        } else if (method.equals("setSketchCanvas")) {
            sketchCanvas = (SketchCanvas)arg;
        } else if (method.equals("setViewCanvas")) {
            viewCanvas = (ViewCanvas)arg;
        }
        return null;
    }

    /**
     * Arranges the components of the dialog
     */
    private void init() {
        Component parent = null;
        // The owner is chosen from the sketch panel first, then the view frame, then the view
        // panel.
        if (sketchPanel != null) {
            parent = sketchPanel;
        } else if (viewFrame != null) {
            parent = viewFrame;
        } else if (viewPanel != null) {
            parent = viewPanel;
        }
        /*
         * find the first parent which is a Frame or a Dialog
         */
        for (;parent != null; parent = parent.getParent()) {
            if (parent instanceof Frame || parent instanceof Dialog) break;
        }
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, true);
        } else if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent, true);
        }
        ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("goToPage"));

        //Setting the properties of the dialog
        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        // The editor goes one row below the starting row and stretches both ways; the button row
        // follows with no vertical weight, so extra height goes to the editor.
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // addEditorPanel adds its panel to the content pane itself and returns it so its
        // constraints can be set.
        gbl.setConstraints(addEditorPanel(), gbc);

        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0.0;
        gbc.gridy++;
        gbl.setConstraints(addOkCancelPanel(), gbc);
    } // init()

    /**
     * Creates and initialize the middle panel with the
     * textfield and its labels
     * @return The panel
     */
    private Component addEditorPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbc.insets.left = 10;
        // The label shows the valid range as 1 up to columns times rows; with 2 columns and 3 rows
        // it ends "(1...6):".
        gbl.setConstraints(panel.add(new JLabel(new StringBuilder().
                append(RESOURCES.getString("enterPageNumber")).append("(").
                append(1).append("...").
                append(pageSettings.getColumnCount() *
                    pageSettings.getRowCount()).
                append(")").append(":").toString())), gbc);

        gbc.gridx++;
        panel.add(textField = new JTextField(5));
        // The stored page index is zero-based while the field is one-based, so selected page 0
        // shows as "1".
        textField.setText(String.valueOf(pageSettings.getSelectedPage() + 1));
        textField.addFocusListener(this);
        gbl.setConstraints(textField, gbc);

        /*
         * Add "panel" to the content pane of the dialog
         */
        dialog.getContentPane().add(panel);
        return panel;
    } // addEditorPanel()

    /**
     * Creates the panel consisted of the OK and the Cancel button at the bottom of the window.
     * @return The panel
     */
    private Component addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        return panel;
    } // addOkCancelPanel()

    public void focusGained(FocusEvent e) {}

    /**
     * FocusLost event when actual focus is lost from JTextField
     * @param event FocusEvent
     */
    public void focusLost(FocusEvent event) {
		// Text that is not a number leaves x at 0 and fails the range check. With 6 pages, "5"
		// stores page 4, while "7" or "abc" marks the value as not proper.
		Object src = event.getSource();
		isValueProper = true;
		if (src instanceof JTextField) {
			JTextField t = (JTextField)src;
			int x = 0;
			try {
				x = Integer.valueOf(t.getText()).intValue();
			}
			catch (NumberFormatException ex) {
			}
			if (t == textField) {
				//Store values in pageSettings
				if (x > 0 && x <= pageSettings.getColumnCount() *
                        pageSettings.getRowCount()) {
					pageSettings.setSelectedPage(x-1);
					// Writing the parsed number back normalizes the text, so "007" becomes "7".
					textField.setText(String.valueOf(x));
                } else {
                    isValueProper = false;
                }
            }
		}
	} // focusLost()


    /**
     * Timer events open the dialog. The OK action commits only a value that passed validation and
     * otherwise shows an error while the dialog stays open; Cancel hides the dialog without
     * writing anything.
     */
    public void actionPerformed(ActionEvent ev) {
		Object t = ev.getSource();
		if (t instanceof Timer) {
			if (timerTask.equals("show")) {
				dialog.setVisible(true);
            }
        } else if (t instanceof MAction) {
			String cmd = ev.getActionCommand();
			if (cmd.equals("ok")) {
                if (isValueProper) {
                    document.setPageSettings(pageSettings);
                    dialog.setVisible(false);
                    // The sketch side re-centres, repaints and refreshes its status bar; the view
                    // side refreshes the frame's status bar only when the canvas is in a window.
                    if (sketchPanel != null) {
                        sketchPanel.centraliseSelectedPage(pageSettings);
                        sketchCanvas.repaint();
                        sketchPanel.updateStatusBar();
                    }
                    if (viewCanvas != null) {
                        viewCanvas.centralize(pageSettings);
                        if (viewCanvas.isInWin()) {
                            viewFrame.updateStatusBarSettings();
                        }
                        viewCanvas.repaint();
                    }
                } else {
                    PagesActions.showErrorMessageDialog(dialog);
                }
			}
			else if (cmd.equals("cancel")) {
                dialog.setVisible(false);
            }
            isValueProper = false;
        } // else if (t instanceof MAction)
    } // actionPerformed()
} // class IntegerDialog
