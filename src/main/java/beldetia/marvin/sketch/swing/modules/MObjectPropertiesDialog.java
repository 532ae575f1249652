/*
 * Builds and shows a properties dialog for one or more sketch objects, driven entirely through
 * string-keyed callbacks. A host passes the sketch panel and the objects with "setSketchPanel" and
 * "setMObjects", then "show" builds the dialog under the panel's owning window, centres it on the
 * panel and opens it via a one-shot Swing timer. One actionPerformed handles both the timer tick
 * and the OK/Cancel commands: OK applies valid edits, calls the editor's historize and repaints,
 * while Cancel only hides the dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows a dialog with properties of a selected atom/bond (or other MObjects).
 */
public class MObjectPropertiesDialog implements CallbackIface, ActionListener
{
    //domain
    private SketchPanel sketchPanel;

    //UI
    private JDialog dialog = null;
    /**
     * Always an array here; a single object passed to "setMObjects" is wrapped into a one-element
     * array.
     */
    private MObject[] mObjects;
    private boolean canceled;
    private MObjectPropertiesPanel mObjPropsPanel;
    //buttons
    private MAction okAction;
    private MAction cancelAction;

    /**
     * Names the job for the next timer tick; only "show" is ever set, and it stays null until the
     * first "show" callback.
     */
    private String timerTask = null;

    /**
     * The commands "ok" and "cancel" given here are the strings actionPerformed matches on.
     */
    public MObjectPropertiesDialog() {
        okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
    }

    @Override public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setMObjects")) {
            if (arg instanceof MObject) {
                mObjects = new MObject[1];
                mObjects[0] = (MObject) arg;
            } else {
                // Any other argument is cast directly, so a value that is neither an MObject nor
                // an MObject array throws ClassCastException.
                mObjects = (MObject[]) arg;
            }
        } else if (method.equals("show")) {
            // A new dialog is built on every "show", reading sketchPanel and mObjects, so both
            // setters must be called first.
            init();
            dialog.pack();

            // Any failure in this reflective setLocationRelativeTo call is swallowed, leaving the
            // dialog at its default position.
            try {
                java.lang.reflect.Method m =
                        JDialog.class.getMethod("setLocationRelativeTo",
                                                new Class[] {Component.class});
                m.invoke(dialog, new Object[] {sketchPanel});
            } catch (Exception ex) {}

            // Show the dialog after a short delay
            timerTask = "show";
            // Delays setVisible by 20 ms to a later event-dispatch turn.
            Timer tmr = new Timer(20, this);
            tmr.setRepeats(false);
            tmr.start();
        }

        return null;
    }


    private void init() {
        Component parent = sketchPanel;
        // Climbs the component tree to the enclosing Window, which becomes the dialog's owner.
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }
        // Only a Dialog or Frame owner creates a new dialog; otherwise dialog keeps its previous
        // value.
        if (parent instanceof java.awt.Dialog) {
            dialog = new JDialog((java.awt.Dialog) parent);
        } else if (parent instanceof java.awt.Frame) {
            dialog = new JDialog((java.awt.Frame) parent);
        }
        dialog.addWindowListener(new WindowHandler());
        dialog.setTitle(MObjectPropertiesPanel.TITLE);
        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        //MObject Properties panel
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        mObjPropsPanel = new MObjectPropertiesPanel(
                                    sketchPanel, mObjects, dialog);
        gbl.setConstraints(contentPane.add(mObjPropsPanel), gbc);

        //OK, Cancel buttons
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0.0;
        // Places the button row one grid row below the properties panel, stretched horizontally
        // and not taking extra height.
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(addOkCancelPanel(dialog), gbc);
    }


    /**
     * Adds the panel to the content pane itself and returns it so the caller can attach layout
     * constraints afterwards.
     */
    private JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        return panel;
    }


    //=========================== ACTION LISTENERING ============================
    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source instanceof Timer) {
            if (timerTask.equals("show")) {
                showDialog();
            }
        } else {
            String cmd = ev.getActionCommand();
            if (cmd.equals("ok")){
                apply();
            } else if (cmd.equals("cancel")) {
                cancel();
            }
        }
    }


    private void showDialog() {
        dialog.setVisible(true);
    }


    private void apply() {
        // While any field holds a bad value, OK does nothing and the dialog stays open for
        // correction.
        if (!mObjPropsPanel.hasBadValue()) {
            dialog.setVisible(false);
            mObjPropsPanel.performChanges();
            sketchPanel.getEditor().historize();
            sketchPanel.repaintMolComponent(0);
        }
    }


    private void cancel() {
        dialog.setVisible(false);
    }
    //=======================================================================


    private class WindowHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent ignored) {
            // Only fires when the user closes the window; the OK and Cancel paths hide it with
            // setVisible(false), which does not raise windowClosing.
            sketchPanel.requestKeyboardFocus();
        }
    }

}
